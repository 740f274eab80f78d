/*
 * LocationListener that forwards every update to OneShotLocationHandler.invoke, where only the
 * first is delivered; repeated updates that arrive before the listener is removed are harmless.
 */
package app.lorbeto;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public final class LocationUpdateListener implements LocationListener {
    public final OneShotLocationHandler receiver;

    public LocationUpdateListener(OneShotLocationHandler oneShotLocationHandler) {
        this.receiver = oneShotLocationHandler;
    }

    @Override // android.location.LocationListener
    public final void onLocationChanged(Location location) {
        this.receiver.invoke(location);
    }

    /**
     * The provider and status callbacks are empty, so a provider being switched off neither ends
     * the wait nor delivers anything.
     */
    @Override // android.location.LocationListener
    public final void onProviderDisabled(String provider) {
    }

    @Override // android.location.LocationListener
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override // android.location.LocationListener
    public final void onProviderEnabled(String provider) {
    }
}
