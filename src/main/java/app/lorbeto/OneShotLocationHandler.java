/*
 * Funnels location results from several sources into one delivery. The first invoke wins the
 * shared delivered flag and posts a LocationDeliveryTask to the handler's Handler; any later call
 * does nothing. The flag is passed in, so every holder of it shares the same once-only guard.
 */
package app.lorbeto;

import app.bridge.LocationDeliveryTask;
import app.bridge.PromptOrLocationCallback;

import android.location.Location;

import java.util.concurrent.atomic.AtomicBoolean;

import handlers.HandlerHolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class OneShotLocationHandler implements Function1 {
    public final Ref.ObjectRef callback;
    public final AtomicBoolean delivered;
    public final HandlerHolder handler;
    public final PromptOrLocationCallback target;

    public OneShotLocationHandler(AtomicBoolean atomicBoolean, HandlerHolder handlerHolder, Ref.ObjectRef positionCallback, PromptOrLocationCallback promptOrLocationCallback) {
        this.delivered = atomicBoolean;
        this.handler = handlerHolder;
        this.callback = positionCallback;
        this.target = promptOrLocationCallback;
    }

    @Override
    public Object invoke(Object obj) {
        // A null argument passes the cast, so invoke(null) counts as a delivery and claims the flag
        // just like a real fix.
        invoke((Location) obj);
        return Unit.INSTANCE;
    }

    public final void invoke(Location location) {
        // Only the first result is posted; later ones are ignored.
        if (this.delivered.compareAndSet(false, true)) {
            HandlerHolder handlerHolder = this.handler;
            Ref.ObjectRef positionCallback = this.callback;
            handlerHolder.handler.post(new LocationDeliveryTask(positionCallback, handlerHolder, this.target, location, 5));
        }
    }
}
