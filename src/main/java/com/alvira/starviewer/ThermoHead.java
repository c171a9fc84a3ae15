/*
 * Sets up the settings for a head: the constructor picks a mode setting class by
 * driver.IsQuasarDevice() and builds range, wavelength and threshold settings. Settings() then
 * lists them, adding the threshold only in energy mode.
 */
package com.alvira.starviewer;

import java.util.ArrayList;

public class ThermoHead extends Head {
    
    public ThermoHead(Driver driver, HeadInfo info) throws CommunicationException {
        super(driver, info);
        Util.log("ThermoHead. ctor");
        // Both mode setting classes are created with power as their mode argument.
        if (driver.IsQuasarDevice())
            mMode = new SiCommandModeSetting(this, MeasurementMode.power);
        else
        	mMode = new MmCommandModeSetting(this, MeasurementMode.power);
        mRange = new CommandRangeSetting(this);
        mWavelength = new CommandWavelengthSetting(this);
        mThreshold = new CommandThermoThresholdSetting(this);
    }
    
    /**
     * The order is mode, wavelength, range, then threshold, and the threshold is included only
     * while the mode's current value is energy.
     */
    public ArrayList<HeadSetting> Settings() {
        ArrayList<HeadSetting> list = new ArrayList<HeadSetting>();
        list.add(Mode());
        list.add(Wavelength());
        list.add(Range());
        if (Mode().CurrentMode() == MeasurementMode.energy)
            list.add(Threshold());
        return list;
    }
    
    public HeadSetting Mode() {
        return mMode;
    }
    
    public CommandRangeSetting Range() {
        return mRange;
    }

    public CommandWavelengthSetting Wavelength() {
        return mWavelength;
    }
    
    public CommandThermoThresholdSetting Threshold() {
        return mThreshold;
    }
    
    HeadSetting mMode;
    CommandRangeSetting mRange;
    CommandWavelengthSetting mWavelength;
    CommandThermoThresholdSetting mThreshold;
    
}
