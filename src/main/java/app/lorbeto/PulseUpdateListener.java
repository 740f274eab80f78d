/*
 * Drives PulseView from its animator: each frame stores the animated value as progress and redraws.
 */
package app.lorbeto;

import android.animation.ValueAnimator;

public final class PulseUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final PulseView view;

    public PulseUpdateListener(PulseView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        view.progress = (Float) animation.getAnimatedValue();
        view.invalidate();
    }
}
