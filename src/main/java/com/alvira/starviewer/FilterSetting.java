/*
 * Models a head's filter as a list of named positions read from and written to the device with FQ
 * commands. The constructor runs Rescan once. Rescan sends "FQ 0", takes the reply's first token
 * as the one-based current position and the remaining space-separated tokens as the position
 * names. Set then sends "FQ n" with the one-based position and records a user message for the
 * first two positions.
 */
package com.alvira.starviewer;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterSetting extends HeadSetting {
	/**
	 * Messages indexed by position: position 0 maps to removal and position 1 to insertion.
	 */
	final private String[] mMessages = {"Filter should be removed from sensor.", "Filter should be inserted into sensor."};
	
	public FilterSetting (Head head) throws CommunicationException {
        Util.log("FilterSetting. ctor");
		mHead = head;
		mValues = new ArrayList<String>();
		Rescan();
    }

	ArrayList<String> Values() {	return mValues;	}

	int CurrentIndex() { return mCurrentIndex; }

	/**
	 * A setting can only be switched when it has two or more named positions.
	 */
	Boolean  Enabled() {
		return mValues.size() > 1;
	}

	void Set (int index) throws CommunicationException {
        Util.log("FilterSetting. Set. index=" + index);
		// Choosing the current position sends nothing and clears the message. Positions 2 and
		// above change position but keep whatever message was set before.
		if (index != mCurrentIndex) {
			// The device counts from 1, so index 0 is sent as "FQ 1".
			if (!mHead.driver().DoCommand("FQ " + (index + 1))) {
	            Util.log("FilterSetting. Set failed");
				throw new CommunicationException();
			}
			mCurrentIndex = index;
            Util.log("FilterSetting.Set.  mCurrentIndex=" + mCurrentIndex);
			if (index < mMessages.length) {
				mMessage = mMessages[index];
                Util.log("FilterSetting. Set. mSetMessage=" + mMessage);
			}
		}
		else
			mMessage = "";
	}

	private void Rescan () throws CommunicationException {
		StringBuilder response = new StringBuilder();
		if (!mHead.driver().DoCommand ("FQ 0", response)) {
            Util.log("FilterSetting. Rescan. Failed");
			throw new CommunicationException();
		}
        Util.log("FilterSetting. Rescan. response=" + response.toString());
		
		// The trailing \s* swallows the spaces after the first token, so end() points at the first
		// name. Example: the reply "2 OUT IN" gives group 1 "2" and rest "OUT IN".
		Matcher matcher = Pattern.compile("^\\s*(\\S+)\\s*").matcher(response.toString());
		if (!matcher.find()) {
            Util.log("FilterSetting. Rescan. Failed");
			throw new CommunicationException();
		}
        Util.log("FilterSetting. Rescan. matcher.groupCount()=" + matcher.groupCount());
        for (int i = 0; i <= matcher.groupCount(); ++i) {
                Util.log("FilterSetting. Regex. matcher.group[" + i + "] = " + matcher.group(i));
        }
        Util.log("FilterSetting. Rescan. end()=" + matcher.end());
   		String rest = response.toString().substring(matcher.end());
        Util.log("FilterSetting. Rescan. rest=" + rest);
		
		String[] values = rest.split(" ");
		if (values == null || values.length == 0) {
            Util.log("FilterSetting. Rescan. mValues.size() == 0");
			throw new CommunicationException();
		}
		for (int i = 0; i < values.length; ++i) {
            Util.log("FilterSetting. Rescan. values[" + i + "]=" + values[i]);
			mValues.add(values[i]);
		}
		
		// A non-numeric first token makes parseInt throw NumberFormatException rather than
		// CommunicationException. The token "2" gives index 1.
		int index = Integer.parseInt(matcher.group(1)) - 1;
        Util.log("FilterSetting. Rescan. index=" + index);
		if (index >= mValues.size()) {
            Util.log("FilterSetting. Rescan. index >= mValues.size()");
			throw new CommunicationException();
		}
		mCurrentIndex = index;
	}

	public String Message() { return mMessage; }
	String Name() {	return "Filter"; }
	private Head mHead;
	private ArrayList<String> mValues;
	private int mCurrentIndex;
	private String mMessage;
}
