/*
 * Abstract view of one head setting as an indexed list of named values, with optional wavelength
 * editing that defaults to off (limits of -1, CanModify false). It is Parcelable: writeToParcel
 * flattens the name, index, values and flags, and CREATOR rebuilds any subclass as a
 * HeadSettingData snapshot.
 */
package com.alvira.starviewer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public abstract class HeadSetting implements Parcelable {
	abstract String Name();

	abstract ArrayList<String> Values();

	abstract int CurrentIndex();

	abstract Boolean Enabled();

	abstract void Set(int index) throws CommunicationException;

	public String Message() { return ""; }

	Boolean DataChanged() { return false; }

	MeasurementMode CurrentMode() { return null; }

	public String CurrnetUnits() { return null; }

	public void Modify(int wavelength) throws CommunicationException {}

	int ModifyWavelenght() {return -1;}

	int MinWavelenght() {return -1;}

	int MaxWavelenght() {return -1;}

	Boolean CanModify() {
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// HeadSettingData's Parcel constructor reads these fields in exactly this order, so
		// reorder both or neither. Message and CurrentMode are not written.
		out.writeString(Name());
		out.writeInt(CurrentIndex());
		out.writeList(Values());
		out.writeInt(Enabled() ? 1 : 0);
        out.writeInt(CanModify() ? 1 : 0);
        out.writeInt(DataChanged() ? 1 : 0);
        out.writeInt(ModifyWavelenght());
        out.writeInt(MinWavelenght());
        out.writeInt(MaxWavelenght());
	}

	public static final Creator<HeadSetting> CREATOR = new Creator<HeadSetting>() {
		public HeadSetting createFromParcel(Parcel in) {
            return new HeadSettingData(in);
		}

		public HeadSettingData[] newArray(int size) {
			return new HeadSettingData[size];
		}
	};
}
