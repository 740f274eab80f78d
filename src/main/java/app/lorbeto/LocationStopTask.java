/*
 * Stops an ongoing location request. d() removes the queued callback from the Handler held in
 * h.o_2, then unregisters the listener from LocationManager and ignores any throw from that call.
 */
package app.lorbeto;

import app.bridge.RefreshTask;

import android.location.LocationManager;
import android.os.Handler;

/** Cancels the pending callback and stops location updates. */
public final class LocationStopTask implements R0.a_2 {
    public final RefreshTask callback;
    public final h.o_2 handler;
    public final LocationManager locationManager;
    public final LocationUpdateListener listener;

    public LocationStopTask(h.o_2 handlerHolder, RefreshTask refreshTask, LocationManager locationManager, LocationUpdateListener locationUpdateListener) {
        this.handler = handlerHolder;
        this.callback = refreshTask;
        this.locationManager = locationManager;
        this.listener = locationUpdateListener;
    }

    @Override
    public final Object d() {
        LocationManager locationManager = this.locationManager;
        LocationUpdateListener locationUpdateListener = this.listener;
        ((Handler) this.handler.h_3).removeCallbacks(this.callback);
        try {
            locationManager.removeUpdates(locationUpdateListener);
        } catch (Throwable th) {
            a.a_2.j(th);
        }
        return H0.h_2.a;
    }

}
