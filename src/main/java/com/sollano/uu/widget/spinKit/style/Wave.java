/*
 * Draws each of five cells as a centred bar 60% of the cell's width, with a height equal to the
 * cell's height times the pulse scale, so the bars stretch vertically in turn.
 */
package com.sollano.uu.widget.spinKit.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.sollano.uu.widget.spinKit.PulseDrawable;

/**
 * Five bars stretching in turn.
 */
public class Wave extends PulseDrawable {
    public Wave() {
        super(5);
    }

    @Override
    protected void drawShape(Canvas canvas, Rect cell, float scale, Paint paint) {
        float barWidth = cell.width() * 0.6f;
        float height = cell.height() * scale;
        canvas.drawRect(cell.exactCenterX() - barWidth / 2, cell.exactCenterY() - height / 2,
                cell.exactCenterX() + barWidth / 2, cell.exactCenterY() + height / 2, paint);
    }
}
