/*
 * Exposes the head's pulse width choices as a setting: the constructor queries with PL 0, parses
 * the one-based current selection and the space-separated list, and removes the first N/A entry so
 * it cannot be chosen. Because the head still numbers that entry, Set shifts indices at or past
 * its position up by one more when sending PL. A failed command or unusable reply raises
 * CommunicationException.
 */
package com.alvira.starviewer;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandPulseLengthSetting extends HeadSetting {
    private Head mHead;

    private int mCurrentIndex;

    private ArrayList<String> mValues;

    /**
     * Where the head listed the N/A entry that Rescan dropped, or -1; the head still counts it.
     */
    private int mNaIndex = -1;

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
        return mValues.size() > 1;
    }
    /**
     * Same one-based mapping as Rescan's reply: index 0 sends PL 1, while PL 0 is the query. An
     * index at or past a dropped N/A entry is sent one higher. A failed command leaves
     * mCurrentIndex unchanged.
     */
    @Override
    void Set(int index) throws CommunicationException {
        Util.log("CommandPulseLengthSetting. Set. index=" + index);
        if (index != mCurrentIndex) {
            // A reply "3 10 N/A 20" leaves values [10, 20] with mNaIndex 1, so Set(0) sends PL 1
            // and Set(1) sends PL 3, skipping the head's N/A slot 2.
            if (!mHead.driver().DoCommand("PL " + (index + (mNaIndex != -1 && index >= mNaIndex ? 2 : 1)))) {
                Util.log("CommandPulseLengthSetting. Set failed");
                throw new CommunicationException();
            }
            mCurrentIndex = index;
        }
    }

    private void Rescan() throws CommunicationException {
        int index = 0;
        String rest;
        StringBuilder response = new StringBuilder();
        if (!mHead.driver().DoCommand("PL " + index, response)) {
            Util.log("CommandPulseLengthSetting. Rescan. Failed");
            throw new CommunicationException();
        }
        Util.log("CommandPulseLengthSetting. Rescan. response=" + response.toString());

        // Unlike the diffuser query, whitespace must follow the index, so a reply holding only an
        // index fails the match.
        Pattern p = Pattern.compile("^\\s*(\\S+)\\s+");
        Matcher matcher = p.matcher(response.toString());
        boolean bPatternFound = matcher.find();
        if (!bPatternFound) {
            Util.log("CommandPulseLengthSetting. Rescan. Failed");
            throw new CommunicationException();
        } else{
            Util.log("CommandPulseLengthSetting. Rescan. matcher.groupCount()=" + matcher.groupCount());
            for (int i = 0; i <= matcher.groupCount(); ++i) {
                Util.log("CommandPulseLengthSetting. Regex. matcher.group[" + i + "] = " + matcher.group(i));
            }
            Util.log("CommandPulseLengthSetting. Rescan. end()=" + matcher.end());
            rest = response.toString().substring(matcher.end());
            Util.log("CommandPulseLengthSetting. Rescan. rest=" + rest);
        }

        // One-based selection to zero-based, adjusted below if an N/A entry is removed; a
        // non-numeric token throws NumberFormatException.
        index = Integer.parseInt(matcher.group(1)) - 1;
        Util.log("CommandPulseLengthSetting. Rescan. index=" + index);
        String[] values = rest.split(" ");
        if (values == null || values.length == 0) {
            Util.log("CommandPulseLengthSetting. Rescan. mValues.size() == 0");
            throw new CommunicationException();
        }
        for (int k = 0; k < values.length; ++k) {
            Util.log("CommandPulseLengthSetting. Rescan. values[" + k + "]=" + values[k]);
            mValues.add(values[k]);
        }
        // Drop the first N/A entry; the selections after it move down one place, and a selected
        // N/A makes the first value current
        for (int i = 0; i < mValues.size(); ++i) {
            if (mValues.get(i).equals("N/A")) {
                mValues.remove(i);
                mNaIndex = i;
                // Tracing "3 10 N/A 20": index 2 lies past i = 1 and becomes 1, still pointing at
                // 20; with "2 10 N/A 20" the N/A itself was selected and index becomes 0.
                index = index > i ? index - 1 : (index == i ? 0 : index);
                break;
            }
        }
        // A reply listing only N/A leaves nothing to select.
        if (mValues.isEmpty()) {
            Util.log("CommandPulseLengthSetting. Rescan. mValues.isEmpty");
            throw new CommunicationException();
        }
        // A selection beyond the remaining choices is treated as a bad reply.
        if (index >= mValues.size()) {
            Util.log("CommandPulseLengthSetting. Rescan. index >= mValues.size()");
            throw new CommunicationException();
        }
        mCurrentIndex = index;
    }

    @Override
    String Name() {
        return "Pulse Width";
    }

    public CommandPulseLengthSetting(Head head) throws CommunicationException {
        Util.log("CommandPulseLengthSetting. ctor");
        mHead = head;
        mValues = new ArrayList<>();
        // Runs once, so mValues and mNaIndex are set up only here.
        Rescan();
    }
}
