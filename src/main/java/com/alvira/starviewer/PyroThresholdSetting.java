/*
 * Exposes the head's user threshold as a list of choices. Construction queries the current,
 * minimum and maximum raw values with "UT 0" and builds the labels "Min" followed by whole
 * percents. Set maps a chosen index back to a raw value and sends it as "UT <value>". Raw values
 * are hundredths of a percent, so 300 is labelled 3% and kept as the fraction 0.03.
 */
package com.alvira.starviewer;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PyroThresholdSetting extends  HeadSetting {
    @Override
    ArrayList<String>  Values() {
        return mValues;
    }

    @Override
    int CurrentIndex() {
        return mCurrentIndex;
    }

    @Override
    Boolean Enabled() {
        // A failed query leaves only "N/A", and a range too narrow for any whole percent leaves
        // only "Min", so both disable the setting.
        return (mValues.size() > 1);
    }

    @Override
    void Set(int which) throws CommunicationException {
        Util.log("PyroThresholdSetting. Set. index="+ which);

        // Reselecting the current index sends nothing. Index 0 sends the stored raw minimum; index
        // n sends (n - 1 + first percent) * 100, so with first percent 1, index 3 sends 300.
        if (which != mCurrentIndex) {
            int value = mMinThreshold;
            if (which > 0) {
                value = (which - 1 + mIndexOneValue)*100;
            }
            mCurrentThresholdReal = value / 10000.0;
            if(!mHead.driver().DoCommand("UT "+ value)) {
                Util.log("PyroThresholdSetting. Set failed");
                throw new CommunicationException();
            }
            // Updated only after the head accepts the command, so a failed write keeps the
            // previous selection.
            mCurrentIndex = which;
            Util.log("PyroThresholdSetting.Set.  mCurrentIndex="+ mCurrentIndex);
        }
    }

    public  PyroThresholdSetting(Head head) throws CommunicationException {
        Util.log("PyroThresholdSetting. ctor");

        mHead = head;
        mValues = new ArrayList<>();
        Rescan();
    }

    private void Rescan() throws  CommunicationException {
        StringBuilder sb = new StringBuilder();
        // A false return does not throw; it produces the single "N/A" entry below.
        boolean success  = mHead.driver().DoCommand("UT 0", sb);
        Util.log("PyroThresholdSetting. Rescan. response="+ sb.toString());
        int index = 0;
        if (success) {
            // Reads the first three whitespace-separated tokens as current value, minimum and
            // maximum; any text after them is ignored.
            Matcher matcher = Pattern.compile("^\\s*(\\S+)\\s+(\\S+)\\s+(\\S+)").matcher(sb.toString());
            if (matcher.find()) {
                Util.log("PyroThresholdSetting. Rescan. matcher.groupCount()=" + matcher.groupCount());
                for (int i = 0; i <= matcher.groupCount(); i++) {
                    Util.log("PyroThresholdSetting. Regex. matcher.group["+ i +"] = "+ matcher.group(i));
                }
                int uTVal = Integer.parseInt(matcher.group(1));
                int uTMin = Integer.parseInt(matcher.group(2));
                int uTMax = Integer.parseInt(matcher.group(3));
                // Reversed bounds are swapped before the current value is clamped into them.
                if (uTMax < uTMin) {
                    int temp = uTMax;
                    uTMax = uTMin;
                    uTMin = temp;
                }
                if (uTVal < uTMin) {
                    uTVal = uTMin;
                }
                if (uTVal > uTMax) {
                    uTVal = uTMax;
                }
                double uTValReal = uTVal / 10000.0;
                // A minimum of 50 makes the first label 1%, and a minimum of 150 makes it 2%.
                int percentMin = (uTMin / 100) + 1;
                if (uTVal == uTMin) {
                    index = 0;
                }
                else {
                    // Rounds to the nearest whole percent and offsets past "Min": with minimum 50
                    // and value 300, 350 / 100 - 1 + 1 = 3, which selects "3%".
                    index = (uTVal + 50) / 100 - percentMin + 1;
                }
                mValues.add("Min");
                for (int value = percentMin; value <= uTMax / 100; value++) {
                    mValues.add(String.valueOf(value)+"%");
                }
                // A value rounding above the last label selects the last entry.
                if (index >= mValues.size()) {
                    index = uTMax / 100 - percentMin + 1;
                    Util.log("PyroThresholdSetting. Rescan. User Threshold value " + matcher.group(1) + " above maximum " + matcher.group(3));
                }
                mCurrentIndex = index;
                mMinThreshold = uTMin;
                mCurrentThresholdReal = uTValReal;
                mIndexOneValue = percentMin;
            }
            else {
                Util.log("PyroThresholdSetting. Rescan. Failed");
                throw new CommunicationException();
            }
        }
        else {
            mValues.add("N/A");
            mCurrentIndex = 0;
        }
    }

    @Override
    String Name() {
      return "Threshold";
    }

    private  Head mHead;
    private  ArrayList<String>  mValues;
    private int mCurrentIndex;
    private int mMinThreshold;
    private int mIndexOneValue;
    private double mCurrentThresholdReal;
}
