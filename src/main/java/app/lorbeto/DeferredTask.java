/*
 * Holds deferred work as a function object that runs when invoked. Kind 0 replays a live page
 * load on CustomerDisplay after its layout exists. Any other kind drops a posted RefreshTask from
 * the holder's Handler and then cancels its CancellationSignal.
 */
package app.lorbeto;

import android.os.CancellationSignal;

import handlers.HandlerHolder;
import app.bridge.RefreshTask;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Deferred work run as a function: a pending live page load on the customer
 * display (kind 0), or removing a posted task and cancelling its signal.
 */
public final class DeferredTask implements Function0 {
    public final int kind;
    public final Object owner;
    public final Object argument1;
    public final Object argument2;

    public DeferredTask(Object owner, Object argument1, Object argument2, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.argument1 = argument1;
        this.argument2 = argument2;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                ((CustomerDisplay)owner).showLive((String)argument1, (String)argument2);
                return Unit.INSTANCE;
            default:
                HandlerHolder holder = (HandlerHolder)owner;
                RefreshTask task = (RefreshTask)argument1;
                CancellationSignal cancel = (CancellationSignal)argument2;
                holder.handler.removeCallbacks(task);
                try {
                    cancel.cancel();
                } catch (Throwable t) {
                    ResultKt.createFailure(t);
                }
                return Unit.INSTANCE;
        }
    }
}
