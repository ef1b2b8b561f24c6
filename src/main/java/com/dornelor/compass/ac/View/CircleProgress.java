/*
 * Draws one fixed 120-degree arc in one colour, both chosen by the constructor; the public
 * constructor gives the right-hand arc, the subclass the left.
 */
package com.dornelor.compass.ac.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The pressure ring: an arc on the right of the dial. LeftCircleProgress draws the altitude one.
 */
public class CircleProgress extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float startAngle;

    public CircleProgress(Context context, AttributeSet attrs) {
        this(context, attrs, -60, Color.rgb(0x15, 0x65, 0xC0));
    }

    CircleProgress(Context context, AttributeSet attrs, float startAngle, int color) {
        super(context, attrs);
        this.startAngle = startAngle;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 40f;
        paint.setStrokeWidth(stroke);
        // Canvas angles run clockwise from three o'clock, so -60 spans upper right to lower right;
        // a 400 px view gives stroke 10 and an oval from 10 to 390.
        canvas.drawArc(stroke, stroke, getWidth() - stroke, getHeight() - stroke, startAngle, 120, false, paint);
    }
}
