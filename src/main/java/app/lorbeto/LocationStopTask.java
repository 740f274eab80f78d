/*
 * Stops an ongoing location request. invoke() removes the queued callback from the Handler held
 * in HandlerHolder, then unregisters the listener from LocationManager, ignoring any throw.
 */
package app.lorbeto;

import app.bridge.RefreshTask;

import android.location.LocationManager;

import handlers.HandlerHolder;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Cancels the pending callback and stops location updates. */
public final class LocationStopTask implements Function0 {
    public final RefreshTask callback;
    public final HandlerHolder handler;
    public final LocationManager locationManager;
    public final LocationUpdateListener listener;

    public LocationStopTask(HandlerHolder handlerHolder, RefreshTask refreshTask, LocationManager locationManager, LocationUpdateListener locationUpdateListener) {
        this.handler = handlerHolder;
        this.callback = refreshTask;
        this.locationManager = locationManager;
        this.listener = locationUpdateListener;
    }

    @Override
    public final Object invoke() {
        LocationManager locationManager = this.locationManager;
        LocationUpdateListener locationUpdateListener = this.listener;
        this.handler.handler.removeCallbacks(this.callback);
        try {
            locationManager.removeUpdates(locationUpdateListener);
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        return Unit.INSTANCE;
    }

}
