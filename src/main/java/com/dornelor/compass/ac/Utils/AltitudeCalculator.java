/*
 * Gives where value falls between 1 and max on a log scale: max 10000 and value 100 give 0.5.
 */
package com.dornelor.compass.ac.Utils;

/**
 * Maps altitudes onto the left gauge.
 */
public class AltitudeCalculator {
    /**
     * Where value stands between 1 and max on a logarithmic scale: 0 at 1, 1 at max.
     */
    public static double logScale(double max, double value) {
        return Math.log(value) / Math.log(max);
    }
}
