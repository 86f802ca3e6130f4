/*
 * Splits its bounds into count equal cells and has the subclass draw one shape per cell, scaled by
 * a pulse taken from the uptime clock. While running, run invalidates and reschedules itself every
 * 50 ms through the drawable's callback. Colour, alpha and filter all go to the one shared Paint.
 */
package com.sollano.uu.widget.spinKit;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A row of shapes that grow and shrink one after another, drawn in one colour; the base of the
 * loading styles.
 */
public abstract class PulseDrawable extends Drawable implements Animatable, Runnable {
    private static final long PERIOD = 1200;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int count;
    private boolean running;

    protected PulseDrawable(int count) {
        this.count = count;
        paint.setColor(0xFF888888);
    }

    public int getColor() {
        return paint.getColor();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    /** Draws shape i of the row in its cell, scaled by scale (0..1). */
    protected abstract void drawShape(Canvas canvas, Rect cell, float scale, Paint paint);

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Integer division leaves leftover pixels empty on the right, e.g. 100 px over 3 cells
        // gives 33 each.
        int width = bounds.width() / count;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < count; i++) {
            // Shape i is shifted by PERIOD/(2*count), 200 ms for three shapes, so they peak in
            // turn; phase runs 0..1 over 1200 ms.
            float phase = ((now + i * PERIOD / (count * 2)) % PERIOD) / (float) PERIOD;
            // |sin(pi*phase)| rises 0 to 1 and back, so scale swings 0.4 to 1.0, peaking at phase
            // 0.5.
            float scale = 0.4f + 0.6f * (float) Math.abs(Math.sin(Math.PI * phase));
            Rect cell = new Rect(bounds.left + i * width, bounds.top, bounds.left + (i + 1) * width, bounds.bottom);
            drawShape(canvas, cell, scale, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        // The guard keeps a second start from scheduling a second chain.
        if (!running) {
            running = true;
            run();
        }
    }

    @Override
    public void stop() {
        running = false;
        // Drops the pending frame; a run already in progress sees running false and stops
        // rescheduling.
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        invalidateSelf();
        if (running) {
            scheduleSelf(this, SystemClock.uptimeMillis() + 50);
        }
    }
}
