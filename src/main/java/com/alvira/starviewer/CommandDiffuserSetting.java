/*
 * Exposes the sensor's diffuser choice as a head setting: the constructor queries the head with DQ
 * 0 and parses the reply into the list of choices and the current selection, and Set sends FQ with
 * a one-based index to change it. Set also records a message telling the user whether the diffuser
 * should be removed or inserted, which Message returns. A failed command or unparsable reply
 * raises CommunicationException.
 */
package com.alvira.starviewer;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandDiffuserSetting extends HeadSetting {
    private Head mHead;
    private String mMessage;
    private final String[] mMessages =
            {"Diffuser should be removed from sensor.",
            "Diffuser should be inserted into sensor."};

    private int mCurrentIndex;
    /**
     * Filled only by Rescan, which appends without clearing, so the list is built once from the
     * constructor.
     */
    private ArrayList<String> mValues;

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
        // A single reported choice leaves nothing to select, so the setting reports itself
        // disabled.
        return mValues.size() > 1;
    }

    @Override
    void Set(int index) throws CommunicationException {
        Util.log("CommandDiffuserSetting. Set. index=" + index);
        if (index != mCurrentIndex) {
            Util.log("CommandDiffuserSetting. Set. #1");
            // The head counts choices from 1, so index 0 sends FQ 1; a failure throws before
            // mCurrentIndex and mMessage change.
            if (!mHead.driver().DoCommand("FQ " + (index + 1))) {
                Util.log("CommandDiffuserSetting. Set failed");
                throw new CommunicationException();
            }
            mCurrentIndex = index;
            Util.log("CommandDiffuserSetting.Set.  mCurrentIndex=" + mCurrentIndex);
            // For the first two settings, show the matching
            // diffuser message, and none for the others.
            if (index < 2) {
                // Index 0 gives the removal message and index 1 the insertion message.
                mMessage = mMessages[index];
                Util.log("CommandDiffuserSetting. Set. mSetMessage=" + mMessage);
            } else {
                mMessage = "";
            }
        } else {
            // The diffuser setting hasn't changed, so
            // display no message.
            mMessage = "";
        }

    }

    private void Rescan() throws CommunicationException {
        int index = 0;
        String rest;
        StringBuilder response = new StringBuilder();
        if (!mHead.driver().DoCommand("DQ " + index, response)) {
            Util.log("CommandDiffuserSetting. Rescan. Failed");
            throw new CommunicationException();
        }
        Util.log("CommandDiffuserSetting. Rescan. response=" + response.toString());

        // Captures the first token, the head's one-based current choice; the rest of the reply
        // lists the choices separated by spaces, so for a reply "2 A B" the group is "2" and rest
        // is "A B".
        Pattern p = Pattern.compile("^\\s*(\\S+)\\s*");
        Matcher matcher = p.matcher(response.toString());
        boolean bPatternFound = matcher.find();
        if (!bPatternFound) {
            Util.log("CommandDiffuserSetting. Rescan. Failed");
            throw new CommunicationException();
        } else {
            Util.log("CommandDiffuserSetting. Rescan. matcher.groupCount()=" + matcher.groupCount());
            for (int i = 0; i <= matcher.groupCount(); ++i) {
                Util.log("CommandDiffuserSetting. Regex. matcher.group[" + i + "] = " + matcher.group(i));
            }
            Util.log("CommandDiffuserSetting. Rescan. end()=" + matcher.end());
            rest = response.toString().substring(matcher.end());
            Util.log("CommandDiffuserSetting. Rescan. rest=" + rest);
        }

        String[] values = rest.split(" ");
        if (values == null || values.length == 0) {
            Util.log("CommandDiffuserSetting. Rescan. mValues.size() == 0");
            throw new CommunicationException();
        }
        for (int k = 0; k < values.length; ++k) {
            Util.log("CommandDiffuserSetting. Rescan. values[" + k + "]=" + values[k]);
            mValues.add(values[k]);
            }
        // One-based to zero-based, so "2" becomes 1; a token that is not a number throws
        // NumberFormatException rather than CommunicationException.
        index = Integer.parseInt(matcher.group(1)) - 1;
        Util.log("CommandDiffuserSetting. Rescan. index=" + index);
        // A selection beyond the parsed choices is treated as a bad reply.
        if (index >= mValues.size()) {
            Util.log("CommandDiffuserSetting. Rescan. index >= mValues.size()");
            throw new CommunicationException();
        }
        mCurrentIndex = index;
    }

    @Override
    String Name() {
        return "Diffuser";
    }

    /**
     * null until Set is first called, and empty after Set reselects the current index or picks
     * one past the first two.
     */
    @Override
    public String Message() {
        return(mMessage);
    }

    public CommandDiffuserSetting(Head head) throws CommunicationException {
        Util.log("CommandDiffuserSetting. ctor");
        mHead = head;
        mValues = new ArrayList<>();
        // The choices and the selection exist only after Rescan, so a head that fails to answer
        // makes construction fail.
        Rescan();
    }
}
