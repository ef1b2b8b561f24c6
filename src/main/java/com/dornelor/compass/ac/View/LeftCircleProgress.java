/*
 * Reuses CircleProgress with start 120, so its arc runs from lower left to upper left, in green.
 */
package com.dornelor.compass.ac.View;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * The altitude ring: an arc on the left of the dial.
 */
public class LeftCircleProgress extends CircleProgress {
    public LeftCircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs, 120, Color.rgb(0x2E, 0x7D, 0x32));
    }
}
