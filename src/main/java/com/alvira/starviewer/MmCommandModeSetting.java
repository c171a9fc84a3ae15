/*
 * Controls the head's measuring mode over the MM command. It offers Power, Energy and Pulsed Power
 * as list indices 0, 1 and 2, which map to device codes 2, 3 and 14 and to the power, energy and
 * powerFromPulse modes. mCurrentIndex holds the device code, not the list index. The constructor
 * seeds it from the requested mode, then Rescan reads the device's mode, adopting a supported code
 * or pushing the seeded one back to the device. Mode changes are confirmed by polling.
 */
package com.alvira.starviewer;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MmCommandModeSetting extends HeadSetting
{
    public MmCommandModeSetting (Head head, MeasurementMode mode) throws CommunicationException {
        Util.log("MmCommandModeSetting. ctor");
        mHead = head;
        // All three lookup tables must be filled before mCurrentIndex is derived and Rescan runs,
        // since both read them.
        mIndex2Mode = new SparseArray<>();
        mIndex2Mode.put(2, MeasurementMode.power);
        mIndex2Mode.put(3, MeasurementMode.energy);
        mIndex2Mode.put(14, MeasurementMode.powerFromPulse);

        mIndex2HeadCapabilitie = new SparseIntArray();
        mHeadCapabilities = new HashSet<Integer>();

        mHeadCapabilities.add(2);
        mIndex2HeadCapabilitie.put(0, 2);
        mHeadCapabilities.add(3);
        mIndex2HeadCapabilitie.put(1, 3);
        mHeadCapabilities.add(14);
        mIndex2HeadCapabilitie.put(2, 14);

        // Maps the mode id to a device code: energy (1) gives 3.
        mCurrentIndex = mIndex2HeadCapabilitie.get(mode.getValue());
        Rescan();
    }

    void Rescan() throws CommunicationException {
        Util.log("MmCommandModeSetting. Rescan");
        StringBuilder response = new StringBuilder();
        if (!mHead.driver().DoCommand("MM 0", response)) {
            Util.log("MM 0. Rescan. Failed");
            throw new CommunicationException();
        }
        Util.log("MmCommandModeSetting. Rescan. response=" + response.toString());

        Matcher matcher = Pattern.compile("\\s*(\\S+)").matcher(response.toString());
        if (!matcher.find()) {
            Util.log("MmCommandModeSetting. Rescan. no values!!");
            throw new CommunicationException();
        }
        int modeResponse = Integer.parseInt(matcher.group(1));
        // A code other than 2, 3 or 14 is not stored; instead the seeded mode is written to the
        // device.
        if (mHeadCapabilities.contains(modeResponse))
            mCurrentIndex = modeResponse;
        else
            InternalSetMode(mCurrentIndex);
        Util.log("MmCommandModeSetting. Rescan. mCurrentIndex=" + mCurrentIndex);
    }

    ArrayList<String> Values() {
        ArrayList<String> values = new ArrayList<>();
        values.add("Power");
        values.add ("Energy");
        values.add ("Pulsed Power");

        return values;
    }

    int CurrentIndex() {
        // Converts the stored device code back to a list index via the mode id: code 14 gives
        // powerFromPulse, whose id 2 is the third entry.
        return mIndex2Mode.get(mCurrentIndex).getValue();
    }

    Boolean Enabled() {
        return (mHead.Info().hasEnergyCapability || mHead.Info().hasTrackCapability);
    }

    void Set(int index) throws CommunicationException {
        Util.log("MmCommandModeSetting. Set. index=" + index);
        // Maps the list index to a device code, e.g. index 1 gives 3. An unchanged mode sends
        // nothing.
        int indexInModeUnits = mIndex2HeadCapabilitie.get(index);
        Util.log("MmCommandModeSetting. Set. indexInModeUnits=" + indexInModeUnits);
        if (indexInModeUnits != mCurrentIndex){
            InternalSetMode(indexInModeUnits);
            mCurrentIndex = indexInModeUnits;
        }
    }

    void InternalSetMode (int mode) throws CommunicationException {
        String command = "MM " + mode;
        // Confirmation needs a reply line that begins with "*" followed by the code.
        String sMmCmd = "^\\*\\s*" + mode;
        Util.log("MmCommandModeSetting. InternalSetMode. command=" + command);
        Util.log("MmCommandModeSetting. InternalSetMode. sMmCmd=" + sMmCmd);
        Pattern pattern = Pattern.compile(sMmCmd, Pattern.MULTILINE);
        internalSetMode(mHead, command, "MM 0", pattern);
    }

    void internalSetMode (Head head, String command, String confirmCommand, Pattern pattern) throws CommunicationException {
        if (!mHead.driver().DoCommand(command))
            throw new CommunicationException();

        // Polls MM 0 up to eight times, 500 ms apart (about 4 s), returning on the first matching
        // reply. An interrupt is printed and polling continues.
        for (int i = 0; i < 8; ++i) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (mHead.driver().DoCommand(confirmCommand, pattern))
                return;
        }
        throw new CommunicationException();
    }

    public MeasurementMode CurrentMode(){
        return mIndex2Mode.get(mCurrentIndex);
    }

    public String CurrnetUnits(){
        return (mIndex2Mode.get(mCurrentIndex) == MeasurementMode.powerFromPulse ||
                    (mIndex2Mode.get(mCurrentIndex) == MeasurementMode.power) ||
                    (mIndex2Mode.get(mCurrentIndex) == MeasurementMode.trackPower))
                ? "W" : "J";
    }

    String Name() {	return "Measuring"; }
    private Head mHead;
    private int mCurrentIndex;
    private SparseArray<MeasurementMode> mIndex2Mode;
    private SparseIntArray mIndex2HeadCapabilitie;
    private Set<Integer> mHeadCapabilities;
}
