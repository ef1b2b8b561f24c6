/*
 * Draws a fixed dial in the view's own frame and leaves the heading to the view's rotation: onDraw
 * always paints the ring and both needles straight up and down, and setAzimuth only sets the
 * rotation the view applies about its pivot.
 */
package com.dornelor.compass.ac;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The compass dial: a ring with a red needle to north and a grey one to south.
 */
public class CompassView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path needle = new Path();

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns the dial so that north stands azimuth degrees clockwise from the top.
     */
    public void setAzimuth(float azimuth) {
        setRotation(azimuth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Half the shorter side, so the dial fits any shape: a 400 by 300 view gives radius 150, a
        // ring at 142.5 and needles 127.5 long.
        float radius = Math.min(cx, cy);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(radius / 20);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(cx, cy, radius * 0.95f, paint);
        paint.setStyle(Paint.Style.FILL);
        // One triangle, drawn red pointing up, then grey after turning the canvas 180 degrees
        // about the centre; the two turns add up to 360, so the canvas ends unrotated.
        for (int i = 0; i < 2; i++) {
            paint.setColor(i == 0 ? Color.RED : Color.GRAY);
            needle.reset();
            needle.moveTo(cx, cy - radius * 0.85f);
            needle.lineTo(cx - radius / 8, cy);
            needle.lineTo(cx + radius / 8, cy);
            needle.close();
            canvas.drawPath(needle, paint);
            canvas.rotate(180, cx, cy);
        }
    }
}
