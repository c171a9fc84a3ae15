/*
 * Plain holder for a range, its scale factor, a unit string and a maximum range.
 */
package com.alvira.starviewer;

class RangeScale {
    public RangeScale(double range, double scale, String units, double maxRange)
    {
        this.range = range;
        this.scale = scale;
        this.units = units;
        this.maxRange = maxRange;
    }

    double range;
    double scale;
    String units;
    double maxRange;
}
