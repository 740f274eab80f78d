/*
 * Dispatches on kind to one of four unrelated callbacks: forwarding a result as a CallResult,
 * rendering a collection element, resuming a Continuation with null, or recording a display touch.
 */
package app.bridge;

import android.util.Log;

import app.lorbeto.DisplayChannelPlugin;

import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public final class TaskCallback implements Function1 {
    public final int kind;
    public final Object target;

    public TaskCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Always sets kind 2; the second argument is not stored.
     */
    public TaskCallback(Continuation target, g1.b_2 unused) {
        this.kind = 2;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                Function1 callback = (Function1) this.target;
                callback.invoke(new CallResult(obj));
                break;
            case 1:
                // Printing the owning collection as "(this Collection)" stops a collection that
                // contains itself from recursing forever while rendering.
                return obj == ((AbstractCollection) this.target) ? "(this Collection)" : String.valueOf(obj);
            case 2:
                Continuation continuation = (Continuation) this.target;
                Throwable cause = (Throwable) obj;
                // The throwable is cast but not passed on; the continuation is always resumed with
                // null.
                continuation.resumeWith(null);
                break;
            default:
                DisplayChannelPlugin displayChannelPlugin = (DisplayChannelPlugin) this.target;
                int id = ((Integer) obj).intValue();
                // Logging and sending the display list happen only when add reports the id as
                // newly added.
                if (displayChannelPlugin.presentationIds.add(Integer.valueOf(id))) {
                    Log.i("PosDisplay", "touch on test card id=" + id);
                    displayChannelPlugin.sendDisplayList("touch");
                }
                return Unit.INSTANCE;
        }
        return Unit.INSTANCE;
    }
}
