/*
 * setProgress stores the fraction as the level, and draw paints the wrapped scale first and the
 * line after it, so the line stays on top.
 */
package com.dornelor.compass.ac.View;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * Draws a scale image with an indicator line across it, at the progress set: 0 at the bottom of
 * the scale, 1 at its top. The progress is kept as the drawable's level (progress times 10000).
 */
public class ScaleIndicatorDrawable extends DrawableWrapper {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScaleIndicatorDrawable(Drawable scale) {
        super(scale);
        paint.setColor(Color.RED);
    }

    public void setProgress(float progress) {
        setLevel(Math.round(progress * 10000));
    }

    @Override
    protected boolean onLevelChange(int level) {
        // Returns true whatever the wrapped drawable reports, so a level change always counts as a
        // change in appearance.
        super.onLevelChange(level);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        // Bounds from 0 to 400 and level 9611 put the line at y = 400 - 384.44 = 15.56.
        float y = bounds.bottom - bounds.height() * getLevel() / 10000f;
        paint.setStrokeWidth(Math.max(2, bounds.height() / 40f));
        canvas.drawLine(bounds.left, y, bounds.right, y, paint);
    }
}
