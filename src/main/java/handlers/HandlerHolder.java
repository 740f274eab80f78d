/*
 * Answers "current" on luuqo/location with one position fix. The request listens for the first fix;
 * a timeout delivers null instead, and then the last known fix, if any, is the answer. Whatever
 * comes first is delivered once on the main thread, after the request has stopped listening.
 */
package handlers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import app.bridge.PromptOrLocationCallback;
import app.bridge.RefreshTask;
import app.lorbeto.BluetoothUsbQueryTask;
import app.lorbeto.DeferredTask;
import app.lorbeto.LocationConsumer;
import app.lorbeto.LocationStopTask;
import app.lorbeto.LocationUpdateListener;
import app.lorbeto.OneShotLocationHandler;

import com.luuqo.pos.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Ref;

/**
 * MainActivity builds one instance while configuring the engine, and the constructor registers it
 * on the channel; each "current" call makes its own flag, stop holder and timeout, so calls share
 * nothing but the main-thread handler.
 */
public final class HandlerHolder implements MethodChannel.MethodCallHandler {
    /**
     * The timeout fires this many milliseconds after the request starts, 10000 ms being 10 s.
     */
    public static final long TIMEOUT_MS = 10000L;

    public final MainActivity activity;
    /**
     * The timeout is posted on the main looper, the same looper the pre-30 listener is given.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public HandlerHolder(MainActivity activity, BinaryMessenger messenger) {
        this.activity = activity;
        new MethodChannel(messenger, "luuqo/location").setMethodCallHandler(this);
    }

    /**
     * Accuracy is widened from float to double so Dart reads all three position numbers as
     * doubles; time is the fix's own timestamp in milliseconds.
     */
    public static Map<String, Object> toMap(Location location) {
        Map<String, Object> map = new HashMap<>();
        map.put("latitude", location.getLatitude());
        map.put("longitude", location.getLongitude());
        map.put("accuracy", (double) location.getAccuracy());
        map.put("time", location.getTime());
        return map;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (!"current".equals(call.method)) {
            result.notImplemented();
            return;
        }
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        String provider = LocationManager.GPS_PROVIDER;
        // The last known fix is read once here, when the call arrives, not when the timeout fires.
        PromptOrLocationCallback reply = new PromptOrLocationCallback(result, manager.getLastKnownLocation(provider), this);
        // The holder starts empty and is filled in the branch below, so the handler made on the
        // next line can already refer to it.
        Ref.ObjectRef stop = new Ref.ObjectRef();
        OneShotLocationHandler once = new OneShotLocationHandler(new AtomicBoolean(false), this, stop, reply);
        RefreshTask timeout = new RefreshTask(new BluetoothUsbQueryTask(2, once));
        // From API 30 a single fix is asked for with a CancellationSignal; older releases
        // subscribe to updates with a zero interval and zero distance, so the first fix is passed
        // on as soon as it comes.
        if (Build.VERSION.SDK_INT >= 30) {
            CancellationSignal signal = new CancellationSignal();
            // Both stoppers are given the timeout as well as what ends the request.
            stop.element = new DeferredTask(this, timeout, signal, 1);
            manager.getCurrentLocation(provider, signal, activity.getMainExecutor(), new LocationConsumer(once));
        } else {
            LocationUpdateListener listener = new LocationUpdateListener(once);
            stop.element = new LocationStopTask(this, timeout, manager, listener);
            manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
        }
        // The timeout is posted only after the stop holder has been set, so the stopper is already
        // in place if it fires.
        handler.postDelayed(timeout, TIMEOUT_MS);
    }
}
