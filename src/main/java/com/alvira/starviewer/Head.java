/*
 * Base class for a measuring head: it holds the driver and the parsed HeadInfo, while subclasses
 * supply the mode, range and settings objects.
 */
package com.alvira.starviewer;

import java.util.ArrayList;

public abstract class Head {
    HeadInfo Info() { return mHeadInfo; }

    public abstract HeadSetting Mode();
    public abstract CommandRangeSetting Range();
    public abstract ArrayList<HeadSetting> Settings();

    Driver driver() { return mDriver; }

    public Head(Driver driver, HeadInfo headInfo) {
        mDriver = driver;
        mHeadInfo = headInfo;
    }

    /**
     * Watts for the three power-type modes and joules for every other mode, including
     * notMeasuring.
     */
    public String Units () {
        if (Mode().CurrentMode() == MeasurementMode.power ||
                Mode().CurrentMode() == MeasurementMode.powerFromPulse ||
                    Mode().CurrentMode() == MeasurementMode.trackPower)
                return "W";
        else
            return "J";
    }

    private Driver mDriver;
    private HeadInfo mHeadInfo;
}
