/*
 * Funnels location results from several sources into one delivery. The first invoke wins the
 * shared delivered flag and posts a LocationDeliveryTask to the handler's Handler; any later call
 * does nothing. The flag is passed in, so every holder of it shares the same once-only guard.
 */
package app.lorbeto;

import app.bridge.LocationDeliveryTask;
import app.bridge.PromptOrLocationCallback;

import android.location.Location;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

public final class OneShotLocationHandler implements R0.l_2 {
    public final S0.n_2 callback;
    public final AtomicBoolean delivered;
    public final h.o_2 handler;
    public final PromptOrLocationCallback target;

    public OneShotLocationHandler(AtomicBoolean atomicBoolean, h.o_2 handlerHolder, S0.n_2 positionCallback, PromptOrLocationCallback promptOrLocationCallback) {
        this.delivered = atomicBoolean;
        this.handler = handlerHolder;
        this.callback = positionCallback;
        this.target = promptOrLocationCallback;
    }

    @Override
    public Object h(Object obj) {
        // A null argument passes the cast, so h(null) counts as a delivery and claims the flag
        // just like a real fix.
        invoke((Location) obj);
        return H0.h_2.a;
    }

    public final void invoke(Location location) {
        // Only the first result is posted; later ones are ignored.
        if (this.delivered.compareAndSet(false, true)) {
            h.o_2 handlerHolder = this.handler;
            S0.n_2 positionCallback = this.callback;
            ((Handler) handlerHolder.h_3).post(new LocationDeliveryTask(positionCallback, handlerHolder, this.target, location, 5));
        }
    }
}
