/*
 * Serves three roles, chosen by constructor, and the untyped fields are reinterpreted per role.
 * The activity constructor makes it the handler for the auth tab method channel and event stream.
 * The storage constructor makes it a completion callback that re-encrypts stored data under a new
 * cipher. The messenger constructor holds a codec-backed channel, a Context and an ApiProvider.
 * For the auth tab, onMethodCall checks and opens a URL, handleIntent takes the returning link, and
 * the link reaches Dart either through the event sink or through a later takeLink call. Each
 * method casts fields to the types its own constructor stored, so it must only run on an instance
 * built by the matching constructor.
 */
package app.bridge;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.luuqo.pos.MainActivity;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class AuthTabHandler implements g0.k_2, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Holds the event channel, a lazily made HandlerWrapper, or SharedPreferences, depending on
     * the constructor.
     */
    public Object streamHandler;
    public final Object messenger;
    /**
     * Holds a deep link waiting for a listener, the ApiProvider, or the g0.f_2 storage, depending
     * on the constructor.
     */
    public Object pendingLink;
    public final Object methodChannel;
    /**
     * Holds the active event sink, a Context, or the G.m_2 completion callback. It starts as null
     * in the activity constructor.
     */
    public Object eventSink;

    public AuthTabHandler(BinaryMessenger binaryMessenger, Context context, ApiProvider provider) {
        Intrinsics.checkNotNullParameter(binaryMessenger, "binaryMessenger");
        this.messenger = binaryMessenger;
        MessageCodecHolder codecHolder = new MessageCodecHolder(binaryMessenger);
        ReleaseCallback wrapped = new ReleaseCallback(4, codecHolder);
        this.methodChannel = new ManagerChannel(wrapped);
        this.eventSink = context;
        this.pendingLink = provider;
    }

    public AuthTabHandler(MainActivity activity, BinaryMessenger messenger) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        this.messenger = activity;
        // Registers this instance as the call handler for luuqo/auth_tab and as the stream handler
        // for its events channel.
        MethodChannel channel = new MethodChannel(messenger, "luuqo/auth_tab");
        channel.setMethodCallHandler(this);
        this.methodChannel = channel;
        EventChannel eventChannel = new EventChannel(messenger, "luuqo/auth_tab/events");
        eventChannel.setStreamHandler(this);
        this.streamHandler = eventChannel;
    }

    public static void logError(Throwable e) {
        Log.e("WebChromeClientImpl",
                e.getClass().getSimpleName() + ", Message: " + e.getMessage() + ", Stacktrace: "
                + Log.getStackTraceString(e));
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        // Only "open" and "takeLink" are handled; any other method gets result.notImplemented().
        String method = call.method;
        boolean isOpen = Intrinsics.areEqual(method, "open");
        Object parsed = null;
        if (!isOpen) {
            if (Intrinsics.areEqual(method, "takeLink")) {
                String link = (String) this.pendingLink;
                // Hands over the queued link once and clears it, so a second takeLink returns null
                // until handleIntent queues another.
                this.pendingLink = null;
                result.success(link);
                return;
            }
            result.notImplemented();
            return;
        }
        Activity activity = (Activity) this.messenger;
        String url = (String) call.argument("url");
        // A missing url, a parse failure and a Result.Failure all leave parsed null, and the
        // scheme check then rejects it.
        if (url != null) {
            try {
                parsed = Uri.parse(url);
            } catch (Throwable th) {
                parsed = ResultKt.createFailure(th);
            }
            if (parsed instanceof Result.Failure) {
                parsed = null;
            }
        }
        if (parsed == null || (!Intrinsics.areEqual(((Uri) parsed).getScheme(), "https") && !Intrinsics.areEqual(((Uri) parsed).getScheme(), "http"))) {
            result.success(MapsKt.mapOf(new Pair("ok", false), new Pair("error", "bad_url")));
            return;
        }
        Uri uri = (Uri) parsed;
        Object pinned;
        try {
            ActivityManager activityManager = activity.getSystemService(ActivityManager.class);
            // A missing ActivityManager is read as state 0, and any nonzero lock task state counts
            // as pinned. If the lookup throws, pinned ends as null and the tab is still attempted.
            pinned = Boolean.valueOf((activityManager != null ? activityManager.getLockTaskModeState() : 0) != 0);
        } catch (Throwable th) {
            pinned = ResultKt.createFailure(th);
        }

        if (pinned instanceof Result.Failure) {
            pinned = null;
        }
        if (Intrinsics.areEqual(pinned, Boolean.TRUE)) {
            Log.w("PosAuthTab", "the app is pinned, a browser tab cannot open over it");
            result.success(MapsKt.mapOf(new Pair("ok", false), new Pair("error", "pinned")));
            return;
        }
        Object packageResult;
        try {
            packageResult = CustomTabsClient.getPackageName(activity, null);
        } catch (Throwable th) {
            packageResult = ResultKt.createFailure(th);
        }

        // When no package name comes back, whether null or from a failed lookup, the custom tab is
        // skipped and a plain browser is used.
        String browserPackage = (String) (packageResult instanceof Result.Failure ? null : packageResult);
        if (browserPackage == null) {
            result.success(openInBrowser(uri));
            return;
        }
        Object ephemeralResult;
        try {
            ephemeralResult = CustomTabsClient.isEphemeralBrowsingSupported(activity, browserPackage);
        } catch (Throwable th) {
            ephemeralResult = ResultKt.createFailure(th);
        }

        if (ephemeralResult instanceof Result.Failure) {
            // A failed ephemeral check defaults to false and does not stop the open.
            ephemeralResult = Boolean.FALSE;
        }
        boolean ephemeral = ((Boolean) ephemeralResult).booleanValue();
        Object reply;
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setShowTitle(true);
            builder.setEphemeralBrowsingEnabled(ephemeral);
            CustomTabsIntent customTab = builder.build();
            customTab.intent.setPackage(browserPackage);
            Intent tabIntent = customTab.intent;
            tabIntent.setData(uri);
            activity.startActivity(tabIntent, customTab.startAnimationBundle);
            Log.i("PosAuthTab", "google tab opened in " + browserPackage + ", ephemeral=" + ephemeral);
            reply = MapsKt.mapOf(new Pair("ok", true), new Pair("ephemeral", Boolean.valueOf(ephemeral)));
        } catch (ActivityNotFoundException e) {
            Log.w("PosAuthTab", "custom tab refused, trying a plain browser");
            reply = openInBrowser(uri);
        } catch (RuntimeException e2) {
            Log.w("PosAuthTab", "custom tab failed, trying a plain browser", e2);
            reply = openInBrowser(uri);
        }

        result.success(reply);
    }

    public Map openInBrowser(Uri url) {
        // Sends VIEW plus BROWSABLE on the same Uri. The success reply always says ephemeral false
        // because this intent carries no ephemeral extra.
        Intent intentAddFlags = new Intent("android.intent.action.VIEW", url).addCategory("android.intent.category.BROWSABLE").addFlags(268435456);
        try {
            ((Activity) this.messenger).startActivity(intentAddFlags);
            Log.i("PosAuthTab", "google page opened in a plain browser, not ephemeral");
            return MapsKt.mapOf(new Pair("ok", true), new Pair("ephemeral", false));
        } catch (ActivityNotFoundException e) {
            Log.w("PosAuthTab", "no browser on this device");
            return MapsKt.mapOf(new Pair("ok", false), new Pair("error", "no_browser"));
        } catch (RuntimeException e) {
            Log.w("PosAuthTab", "cannot open a browser", e);
            return MapsKt.mapOf(new Pair("ok", false), new Pair("error", "no_browser"));
        }
    }

    @Override
    public void i(Object o) {
        G.m_2 callback = (G.m_2) this.eventSink;
        g0.f_2 storage = (g0.f_2) this.pendingLink;
        try {
            Log.d("FlutterSecureStorage", "Step 5/6: Initializing current biometric cipher...");
            G.m_2 cipher = storage.e.d(storage.b, (Cipher) this.messenger);
            Log.d("FlutterSecureStorage", "Step 6/6: Encrypting all data with current biometric cipher...");
            g0.f_2.e((HashMap) this.methodChannel, (SharedPreferences) this.streamHandler, cipher);
            // Assigned after the rewrite, so an exception in either earlier step leaves storage.d
            // untouched and goes to callback.j instead of callback.i.
            storage.d = cipher;
            Log.i("FlutterSecureStorage", "Non-biometric\u2192Biometric migration completed! Data now requires biometric authentication.");
            callback.i(null);
        } catch (Exception e) {
            Log.e("FlutterSecureStorage", "Failed to complete migration after authentication", e);
            callback.j(e);
        }
    }

    @Override
    public void j(Exception e) {
        Log.e("FlutterSecureStorage", "Biometric authentication failed for migration", e);
        // Keeps the original exception as the cause, so the callback sees why authentication
        // failed.
        Exception exc = new Exception("Migration cancelled: Biometric authentication failed", e);
        ((G.m_2) this.eventSink).j(exc);
    }

    public void runOnUiThread(Runnable action) {
        Context context = (Context) this.eventSink;
        // Activity.runOnUiThread runs the action at once when already on the UI thread. Any other
        // Context falls back to posting on the main looper, which always defers the action.
        Activity activity = context instanceof Activity ? (Activity) context : null;
        if (activity != null) {
            activity.runOnUiThread(action);
            return;
        }
        new Handler(Looper.getMainLooper()).post(action);
    }

    // Accepts only the app's auth deep link; it goes to the listener or waits for "takeLink".
    public boolean handleIntent(Intent intent) {
        if (!Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.VIEW")) {
            return false;
        }
        Uri data = intent.getData();
        // For example, a VIEW intent with the app's scheme and host auth is taken. An https link
        // or an intent without data returns false and is left for other handlers.
        if (data == null || !Intrinsics.areEqual(data.getScheme(), "com.luuqo.pos") || !Intrinsics.areEqual(data.getHost(), "auth")) {
            return false;
        }
        Intrinsics.checkNotNull(intent);
        String link = String.valueOf(intent.getData());
        EventChannel.EventSink sink = (EventChannel.EventSink) this.eventSink;
        // With a listener the link is sent at once. Otherwise it is queued, and a later link
        // overwrites an earlier unread one.
        if (sink != null) {
            sink.success(link);
        } else {
            this.pendingLink = link;
        }
        return true;
    }

    public MessageCodec handlerWrapper() {
        // Created on first use and reused afterwards, so every caller gets the same
        // HandlerWrapper.
        if ((HandlerWrapper) this.streamHandler == null) {
            this.streamHandler = new HandlerWrapper(this);
        }
        HandlerWrapper wrapper = (HandlerWrapper) this.streamHandler;
        Intrinsics.checkNotNull(wrapper);
        return wrapper;
    }

    @Override
    public void onCancel(Object arguments) {
        // Dropping the sink makes handleIntent queue links again until the next listen.
        this.eventSink = null;
    }

    /**
     * Builds the migration callback. Each argument lands in a field named for the auth tab role,
     * in the slots that i and j read back.
     */
    public AuthTabHandler(g0.f_2 storage, Cipher cipher, HashMap hashMap, SharedPreferences sharedPreferences, G.m_2 callback) {
        this.pendingLink = storage;
        this.messenger = cipher;
        this.methodChannel = hashMap;
        this.streamHandler = sharedPreferences;
        this.eventSink = callback;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
        String message = (String) this.pendingLink;
        if (message == null) {
            return;
        }
        // Cleared before sending, so the same link is never delivered twice, whether through the
        // sink or through takeLink.
        this.pendingLink = null;
        eventSink.success(message);
    }
}
