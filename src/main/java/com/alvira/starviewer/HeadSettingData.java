/*
 * Holds a parceled snapshot of a HeadSetting so it can cross Android component boundaries. Set and
 * Modify only change these local fields and never reach the device. Message and CurrentMode fall
 * back to the base defaults "" and null.
 */
package com.alvira.starviewer;

import android.os.Parcel;

import java.util.ArrayList;

public class HeadSettingData extends HeadSetting {
    String mName;
    int mCurrentIndex;
    ArrayList<String> mValues;
    boolean mEnabled;
    boolean mCanModify;
    boolean mDataChanged;
    String mSetMessage;
    int mModifyWavelength;
    int mMinWavelength;
    int mMaxWavelength;

    /**
     * Field order must mirror HeadSetting.writeToParcel: name, index, values, then six ints. The
     * three flags arrive as 1 or 0.
     */
    public HeadSettingData (Parcel in) {
        mName = in.readString();
        mCurrentIndex = in.readInt();
        // The String class loader is passed so readArrayList can restore the value list.
        mValues = in.readArrayList(String.class.getClassLoader());
        mEnabled = in.readInt() == 1;
        mCanModify = in.readInt() == 1;
        mDataChanged = in.readInt() == 1;
        mModifyWavelength = in.readInt();
        mMinWavelength = in.readInt();
        mMaxWavelength = in.readInt();
    }

    @Override
    String Name() {
        return mName;
    }

    @Override
    ArrayList<String> Values() {
        return mValues;
    }

    @Override
    int CurrentIndex() {
        return mCurrentIndex;
    }

    @Override
    Boolean Enabled() {
        return mEnabled;
    }

    @Override
    void Set(int index) { mCurrentIndex = index; }

    @Override
    Boolean CanModify() {
        return mCanModify;
    }

    @Override
    Boolean DataChanged() {
        return mDataChanged;
    }

    @Override
    int ModifyWavelenght() {
        return mModifyWavelength;
    }

    @Override
    int MinWavelenght() {
        return mMinWavelength;
    }

    @Override
    int MaxWavelenght() {
        return mMaxWavelength;
    }

    @Override
    public void Modify(int wavelength){
        mModifyWavelength = wavelength;
    }
}
