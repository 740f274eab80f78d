/*
 * Draws a white pulse animation centred in the view. A repeating ValueAnimator drives progress
 * from 0 to 1 through PulseUpdateListener, and onDraw scales the expanding ring's radius and fade
 * from it.
 */
package app.lorbeto;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Pulsing dot: a solid core, a faint ring around it and one ring that grows
 * and fades while the animation repeats.
 */
public final class PulseView extends View {
    public float progress;
    public final Paint fillPaint;
    public final Paint ringPaint;
    /**
     * Runs from 0 to 1 over 1600 ms with deceleration and repeats without end.
     */
    public final ValueAnimator animator;

    public PulseView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xFFFFFFFF);
        this.fillPaint = fill;

        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setColor(0xFFFFFFFF);
        ring.setStrokeWidth(3 * density);
        this.ringPaint = ring;

        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(1600);
        a.setRepeatCount(ValueAnimator.INFINITE);
        a.setInterpolator(new DecelerateInterpolator());
        a.addUpdateListener(new PulseUpdateListener(this));
        this.animator = a;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Started on attach and cancelled on detach, so the endless animation runs only while the
        // view is in a window.
        animator.start();
    }

    @Override
    public final void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        // Subtracting the stroke width keeps the widest ring's stroke inside the view.
        float ringMax = maxRadius - ringPaint.getStrokeWidth();
        // Example for a 200x100 view at density 2: the stroke is 6, maxRadius is 50, ringMax is
        // 44, core is 12.32 and ringMin is 19.712.
        float core = ringMax * 0.28f;

        fillPaint.setAlpha(240);
        canvas.drawCircle(cx, cy, core, fillPaint);

        ringPaint.setAlpha(110);
        float ringMin = core * 1.6f;
        canvas.drawCircle(cx, cy, ringMin, ringPaint);

        // At progress 0.5 the ring has alpha 100 and a radius of 19.712 + 24.288 * 0.5 = 31.856 in
        // that example. It reaches ringMax fully transparent.
        int alpha = (int)((1f - progress) * 200);
        ringPaint.setAlpha(alpha);
        float ringR = ringMin + (ringMax - ringMin) * progress;
        canvas.drawCircle(cx, cy, ringR, ringPaint);
    }

}
