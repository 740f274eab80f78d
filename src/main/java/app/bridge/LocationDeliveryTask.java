/*
 * Delivers the one location answer on the main thread (kind 5): it first stops the request held in
 * the shared reference, then hands the fix, or null, to the reply callback.
 */
package app.bridge;

import android.location.Location;

import handlers.HandlerHolder;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class LocationDeliveryTask implements Runnable {
    public final int kind;
    public final Ref.ObjectRef stop;
    public final HandlerHolder holder;
    public final PromptOrLocationCallback callback;
    public final Location location;

    public LocationDeliveryTask(Ref.ObjectRef stop, HandlerHolder holder, PromptOrLocationCallback callback, Location location, int kind) {
        this.kind = kind;
        this.stop = stop;
        this.holder = holder;
        this.callback = callback;
        this.location = location;
    }

    @Override
    public final void run() {
        Function0 stopRequest = (Function0) stop.element;
        if (stopRequest != null) stopRequest.invoke();
        callback.invoke(location);
    }
}
