/*
 * Switches the head between power and energy measurement. The constructor turns the requested mode
 * into an index (0 for power, 1 for energy). Rescan then sends "SI" and either adopts the mode the
 * head reports or pushes the requested one. Mode changes go through internalSetMode, which sends
 * "FP" or "FE" and polls "SI" until the reply matches the expected pattern. mCurrentIndex, read by
 * CurrentMode and CurrnetUnits, changes only after that succeeds.
 */
package com.alvira.starviewer;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class SiCommandModeSetting extends HeadSetting {
    @Override
    ArrayList<String> Values() {
        ArrayList<String> modes = new ArrayList<String>();
        modes.add("Power");
        // Energy is listed only for heads with the energy capability, which Enabled also requires.
        if (mHead.Info().hasEnergyCapability) {
            modes.add("Energy");
        }

        return modes;
    }

    @Override
    int CurrentIndex() {
        return mCurrentIndex;
    }

    @Override
    Boolean Enabled() {
        return mHead.Info().hasEnergyCapability;
    }

    @Override
    void Set(int which) throws CommunicationException {
        if (which != mCurrentIndex) {
            Util.log("SiCommandModeSetting. Set. index=" + which);
            internalSetMode(mHead, which);
            mCurrentIndex = which;
        }
    }

    @Override
    MeasurementMode CurrentMode() {
        return (mCurrentIndex == 0) ? MeasurementMode.power : MeasurementMode.energy;
    }

    @Override
    public String CurrnetUnits() {
        return (mCurrentIndex == 0) ? "W" : "J";
    }

    public SiCommandModeSetting(Head head, MeasurementMode mode) throws CommunicationException {
        Util.log("SiCommandModeSetting. ctor");
        mHead = head;
        mCurrentIndex = (mode == MeasurementMode.power) ? 0 : 1;
        Rescan();
    }

    void Rescan() throws CommunicationException {
        Util.log("SiCommandModeSetting. Rescan. hasEnergyCapability="+ mHead.Info().hasEnergyCapability);
        StringBuilder sb = new StringBuilder();
        if (!mHead.driver().DoCommand("SI", sb)) {
            Util.log("SiCommandModeSetting. Rescan. Failed");
            throw new CommunicationException();
        }
        Util.log("SiCommandModeSetting. Rescan. response="+ sb.toString());
        // Replies W, l and c all count as power, and J counts as energy only on capable heads. Any
        // other reply, including J from a head without energy, makes the head switch to the index
        // set by the constructor.
        if (sb.toString().equals("W") || sb.toString().equals("l") || sb.toString().equals("c")) {
            mCurrentIndex = 0;
        }
        else if (sb.toString().equals("J") && mHead.Info().hasEnergyCapability) {
            mCurrentIndex = 1;
        }
        else {
            internalSetMode(mHead, mCurrentIndex);
        }
    }
    void internalSetMode(Head head, int index) throws  CommunicationException {
        // Index 0 pairs the power command with a reply of * and one of W, d, l or c. Index 1 pairs
        // the energy command with *J.
        String[] modeCommands = new String[]{"FP", "FE"};
        Pattern[] modeResponses = new  Pattern[]{Pattern.compile("\\*[Wdlc]"),Pattern.compile("\\*J")};
        internalSetMode(head, modeCommands[index], modeResponses[index]);
    }

    void internalSetMode(Head head, String modeCommand, Pattern response) throws  CommunicationException {
        if (!mHead.driver().DoCommand(modeCommand)) {
            throw new CommunicationException();
        }

        // Poll the head until it reports the requested mode
        int rounds = 0;
        // Polls up to 8 times, half a second apart, so about 4 seconds, before throwing
        // CommunicationException.
        while (++rounds <= 8) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Cancelled: the flag is kept for the caller and polling stops.
                Thread.currentThread().interrupt();
                throw new CommunicationException();
            }
            if (mHead.driver().DoCommand("SI", response)) {
                return;
            }
        }
        throw new CommunicationException();
    }

    @Override
    String Name() {
        return "Measuring";
    }

    private  Head mHead;

    private int mCurrentIndex;
}
