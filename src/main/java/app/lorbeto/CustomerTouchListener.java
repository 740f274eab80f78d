/*
 * Ends the customer touch test as soon as a finger goes down.
 */
package app.lorbeto;

import android.view.MotionEvent;
import android.view.View;

/** A touch down anywhere on the view reports the touch test as passed. */
public final class CustomerTouchListener implements View.OnTouchListener {
    public final CustomerDisplay d;

    public CustomerTouchListener(CustomerDisplay d) {
        this.d = d;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Posted rather than called, so finishTouchTest runs after this event's dispatch ends.
            v.post(new DisplayRunnable(d, 2));
        }
        // Consuming every event keeps touches from reaching views beneath during the test.
        return true;
    }
}
