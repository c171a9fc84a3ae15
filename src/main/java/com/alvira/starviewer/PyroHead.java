/*
 * Measurement head that, on construction, creates six settings objects bound to itself, with the
 * mode setting starting in power mode. Settings() lists them in a fixed order: mode, range,
 * wavelength, diffuser, pulse length, threshold. Here range comes before wavelength, the reverse
 * of PhotoHead's list. The typed accessors return the same instances as the list, so a setting
 * changed through one path is seen through the other.
 */
package com.alvira.starviewer;

import java.util.ArrayList;

public class PyroHead extends Head {
    HeadSetting mMode;
    CommandRangeSetting mRange;
    CommandWavelengthSetting mWavelength;
    CommandDiffuserSetting mDiffuser;
    CommandPulseLengthSetting mPulse;
    PyroThresholdSetting mThreshold;

    public PyroHead(Driver driver, HeadInfo headInfo) throws CommunicationException {
        // The settings are built only after the base constructor returns; a CommunicationException
        // raised while constructing goes to the caller, and no half-built head is returned.
        super(driver, headInfo);
        Util.log("PyroHead. ctor");
        this.mMode = new SiCommandModeSetting(this, MeasurementMode.power);
        this.mRange = new CommandRangeSetting(this);
        this.mWavelength = new CommandWavelengthSetting(this);
        this.mDiffuser = new CommandDiffuserSetting(this);
        this.mPulse = new CommandPulseLengthSetting(this);
        this.mThreshold = new PyroThresholdSetting(this);
    }

    @Override
    public ArrayList<HeadSetting> Settings() {
        ArrayList<HeadSetting> list = new ArrayList<>();
        list.add(Mode());
        list.add(Range());
        list.add(Wavelength());
        list.add(Diffuser());
        list.add(Pulse());
        list.add(Threshold());
        return list;
    }

    @Override
    public HeadSetting Mode() {
        return mMode;
    }

    @Override
    public CommandRangeSetting Range() {
        return mRange;
    }
    public CommandWavelengthSetting Wavelength() {
        return mWavelength;
    }
    public CommandDiffuserSetting Diffuser() { return mDiffuser; }
    public CommandPulseLengthSetting Pulse() { return mPulse; }
    public PyroThresholdSetting Threshold() { return mThreshold; }
}
