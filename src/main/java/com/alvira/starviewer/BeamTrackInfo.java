/*
 * Holds beam settings as plain package-visible fields: a type string, two flags telling whether
 * position and size values are present, a shape that starts as Circle, and numeric fields that
 * start as NaN.
 */
package com.alvira.starviewer;

public class BeamTrackInfo {
    enum Shape {
        Circle,
        Square,
        Rectangle
    }

    String beamType;
    boolean hasPosition = false;
    boolean hasSize = false;

    // position and size
    Shape shape= Shape.Circle;
    // position
    double apertureX = Double.NaN;
    double apertureY = Double.NaN;

    /**
     * NaN marks a value as not set; test it with Double.isNaN, because NaN == NaN is false.
     */
    double posInnerDistanceX = Double.NaN;
    double posInnerDistanceY = Double.NaN;
    double posOuterDistanceX = Double.NaN;
    double posOuterDistanceY = Double.NaN;

    // power
    double minPower  =Double.NaN;

    // size
    double minPowerDensity  =Double.NaN;
    double minSpotSize=Double.NaN;
    double maxSpotSize=Double.NaN;
    double sizeInnerDistance=Double.NaN;
    double sizeOuterDistance=Double.NaN;
}
