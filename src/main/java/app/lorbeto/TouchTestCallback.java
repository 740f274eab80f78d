/*
 * Answers one touch-test call from the outcome CustomerDisplay passes in. Several callbacks can
 * share done, and the first to set done.element wins, so later outcomes are dropped. A successful touch
 * records the tested view id in the plugin's presentationIds and reports a change when that id is
 * new.
 */
package app.lorbeto;

import android.util.Log;

import java.util.Set;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/** Answers the touch-test call exactly once, whichever outcome arrives first. */
public final class TouchTestCallback implements Function1 {
    public final Ref.BooleanRef done;
    public final MethodChannel.Result result;
    public final DisplayChannelPlugin owner;
    public final int id;

    public TouchTestCallback(Ref.BooleanRef done, MethodChannel.Result result, DisplayChannelPlugin owner, int id) {
        this.done = done;
        this.result = result;
        this.owner = owner;
        this.id = id;
    }

    @Override
    public final Object invoke(Object value) {
        Boolean touched = (Boolean) value;
        Ref.BooleanRef done = this.done;
        // Once done.element is set, any later call returns without replying again.
        if (!done.element) {
            done.element = true;
            MethodChannel.Result result = this.result;
            if (touched == null) {
                // Null means the display stopped before the test ended, and the reply is a failure
                // result.
                result.success(DisplayChannelPlugin.failResult("Skrin pelanggan ditutup sebelum ujian selesai."));
            } else {
                if (Boolean.TRUE.equals(touched)) {
                    DisplayChannelPlugin plugin = this.owner;
                    Set ids = plugin.presentationIds;
                    int viewId = this.id;
                    // For a second successful test on the same id, add returns false, so there is
                    // no log and no broadcast, but the caller is still answered.
                    boolean isNew = ids.add(viewId);
                    if (isNew) {
                        Log.i("PosDisplay", "touch on customer view id=" + viewId);
                    }
                    if (isNew) {
                        plugin.sendDisplayList("touch");
                    }
                }
                // A timeout arrives as false and still replies ok true, with touched false.
                result.success(MapsKt.mapOf(new Pair("ok", Boolean.TRUE), new Pair("touched", touched)));
            }
        }
        return Unit.INSTANCE;
    }
}
