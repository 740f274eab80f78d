/*
 * Answers one touch-test call from the outcome CustomerDisplay hands to h. Several callbacks can
 * share done, and the first to set done.f wins, so later outcomes are dropped. A successful touch
 * records the tested view id in the plugin's presentationIds and reports a change when that id is
 * new.
 */
package app.lorbeto;

import android.util.Log;

import java.util.Set;

/** Answers the touch-test call exactly once, whichever outcome arrives first. */
public final class TouchTestCallback implements R0.l_2 {
    public final S0.l_2 done;
    public final g0.h_2 result;
    public final DisplayChannelPlugin owner;
    public final int id;

    public TouchTestCallback(S0.l_2 done, g0.h_2 result, DisplayChannelPlugin owner, int id) {
        this.done = done;
        this.result = result;
        this.owner = owner;
        this.id = id;
    }

    @Override
    public final Object h(Object value) {
        Boolean touched = (Boolean) value;
        S0.l_2 done = this.done;
        // Once done.f is set, any later call returns without replying again.
        if (!done.f) {
            done.f = true;
            g0.h_2 result = this.result;
            if (touched == null) {
                // Null means the display stopped before the test ended, and the reply is a failure
                // result.
                result.d(DisplayChannelPlugin.failResult("Skrin pelanggan ditutup sebelum ujian selesai."));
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
                result.d(I0.t_2.Y(new H0.c_2("ok", Boolean.TRUE), new H0.c_2("touched", touched)));
            }
        }
        return H0.h_2.a;
    }
}
