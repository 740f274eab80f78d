/*
 * Touch listener on the test presentation's root view. On masked action 0 it changes the status
 * text to a green message saying the screen takes touch, and reports the root view's display id to
 * the presentation's callback.
 */
package app.lorbeto;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class TouchToTestListener implements View.OnTouchListener {
    public final DisplayTestPresentation screen;
    public final FrameLayout root;

    public TouchToTestListener(DisplayTestPresentation displayTestPresentation, FrameLayout frameLayout) {
        this.screen = displayTestPresentation;
        this.root = frameLayout;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        TextView statusView;
        if (motionEvent.getActionMasked() == 0) {
            DisplayTestPresentation displayTestPresentation = this.screen;
            statusView = displayTestPresentation.statusView;
            // statusView is set in DisplayTestPresentation.onCreate, so it can be null before that
            // runs.
            if (statusView != null) {
                statusView.setText("Sentuhan diterima. Skrin ini skrin sentuh.");
                statusView.setTextColor(Color.parseColor("#3FB950"));
            }
            displayTestPresentation.callback.invoke(this.root.getDisplay().getDisplayId());
        }
        // Returns true for every event, which consumes the whole gesture and not just action 0.
        return true;
    }
}
