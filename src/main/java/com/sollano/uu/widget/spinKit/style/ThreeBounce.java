/*
 * Draws each of three cells as a centred dot whose radius is half the cell's shorter side times
 * the pulse scale.
 */
package com.sollano.uu.widget.spinKit.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.sollano.uu.widget.spinKit.PulseDrawable;

/**
 * Three dots growing in turn.
 */
public class ThreeBounce extends PulseDrawable {
    public ThreeBounce() {
        super(3);
    }

    @Override
    protected void drawShape(Canvas canvas, Rect cell, float scale, Paint paint) {
        float radius = Math.min(cell.width(), cell.height()) / 2f * scale;
        canvas.drawCircle(cell.exactCenterX(), cell.exactCenterY(), radius, paint);
    }
}
