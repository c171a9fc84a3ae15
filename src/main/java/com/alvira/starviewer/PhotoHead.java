/*
 * Measurement head that, on construction, creates four settings objects bound to itself, with the
 * mode setting starting in power mode. Settings() lists them in a fixed order: mode, wavelength,
 * range, filter. Both that list and the accessors return the same instances on every call, so a
 * change made through either path affects the same objects.
 */
package com.alvira.starviewer;

import java.util.ArrayList;

public class PhotoHead extends Head {
    HeadSetting mMode;
    CommandRangeSetting mRange;
    CommandWavelengthSetting mWavelength;
    FilterSetting mFilter;

    public PhotoHead(Driver driver, HeadInfo headInfo) throws CommunicationException {
        // The settings are created only after the base constructor returns; a
        // CommunicationException thrown during construction goes to the caller.
        super(driver, headInfo);
        Util.log("PhotoHead. ctor");
        this.mMode = new SiCommandModeSetting(this, MeasurementMode.power);
        this.mRange = new CommandRangeSetting(this);
        this.mWavelength = new CommandWavelengthSetting(this);
        this.mFilter = new FilterSetting(this);
    }

    @Override
    public ArrayList<HeadSetting> Settings() {
        ArrayList<HeadSetting> list = new ArrayList<>();
        list.add(Mode());
        list.add(Wavelength());
        list.add(Range());
        list.add(Filter());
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
    public FilterSetting Filter() { return mFilter; }
}
