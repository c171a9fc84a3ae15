/*
 * Base class for talking to a measuring instrument over a line-based text protocol and turning its
 * replies into queued readings. Subclasses supply the transport (ExecuteCommand, InitConnection,
 * CloseConnection, continuous send), while this class frames each command, retries it and checks
 * the '*' or '?' marker on replies. createHead queries device and head information and passes it
 * to headFactory, which builds the matching Head and may fetch extra beam-tracking parameters.
 * Streamed text goes to handleCuntinueSendReading, which parses each line with processTextData
 * and, under synObject, appends the results to mDataList and the running statistics. Consumers
 * drain them through PollFirstReading, PeekFirstReading and GetStatisticsResults.
 */
package com.alvira.starviewer;

import android.util.Log;

import java.util.Date;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Driver {

    protected final double MIN_JUNO_VERSION = 1.37;
    protected final double MIN_ARIEL_VERSION = 1.33;

    /**
     * Total number of attempts DoCommandNoCheck makes, the first one included, so at most four 500
     * ms pauses occur between them.
     */
    private final int communicationRetryCount = 5;

    protected Boolean mRunning = false;
    /**
     * Set only at the end of a successful createHead; while true, createHead returns at once
     * without querying the device.
     */
    protected Boolean mHeadAttached = false;

    protected DeviceInfo mDeviceInfo;
    /**
     * Lock shared by the reading side and the consumers; it guards mDataList, mCalcStatistics and
     * the first-reading and counter fields reset in Clear.
     */
    protected Object synObject = new Object();

    protected Thread mWorkThread;

    /**
     * 3600 * 1000 / 60 = 60000 readings; handleCuntinueSendReading drops the oldest entry before
     * adding once the list is longer than this.
     */
    protected final int MAX_QUEUE_SIZE = 3600 * 1000 / 60;
    protected final int BUFFER_SIZE = 1024;

    /**
     * Wall-clock milliseconds of the first measurement-type reading after Clear, set in
     * handleCuntinueSendReading.
     */
    protected long mStartMeasuringTS;
    protected boolean mIsFirstReading;

    protected CalcStatistics mCalcStatistics;
    protected Head mHead;
    protected MainActivity mMainActivity;

    protected long mReadingCounter = 0;
    /**
     * Last device timestamp (the hex T field) accepted by processTextData; a later line carrying
     * the same value is treated as a duplicate and discarded. Reset to 0 whenever the head or the
     * data is cleared.
     */
    protected long mLastReadingTimestamp = 0;

    /**
     * Keywords searched for in the raw ZQ reply by GetZeroingStatus.
     */
    final String ZERO_FAILED_STR = "FAILED";
    final String ZERO_IN_PROGRESS_STR = "IN PROGRESS";
    final String ZERO_NOT_STARTED_STR = "NOT STARTED";
    final String ZERO_ABORTED_STR = "ABORTED";
    final String ZERO_COMPLETED_STR = "COMPLETED";

    protected LinkedList<CsReading> mDataList = new LinkedList<>();

    public Driver(MainActivity mainActivity) {
        mRunning = false;

        mMainActivity = mainActivity;
    }

    /**
     * Receives the already framed command ("$" + text + CRLF) and returns the raw reply; the
     * result must be non-null, since DoCommandNoCheck calls isEmpty on it.
     */
    abstract protected String ExecuteCommand(String command);
    abstract protected void CloseConnection();

    abstract protected boolean ExecuteContinuesSend();

    abstract protected boolean InitConnection() throws CommunicationException;

    protected void unlockKeys(){}

    abstract public boolean IsDeviceAttached();

    abstract public Boolean StartMeasuring() throws CommunicationException;

    /**
     * The base class detects nothing and returns null.
     */
    public Object Detect() {
        return null;
    }

    /**
     * mRunning is cleared first so IsRunning reports false during shutdown; the connection is
     * closed before buffered data and statistics are reset, and only then is a still-live worker
     * thread interrupted so it can leave any blocking wait.
     */
    public void StopMeasuring() throws CommunicationException {
        Util.log("Driver.StopMeasuring.");
        mRunning = false;

        CloseConnection();

        Clear();

        if ((mWorkThread != null) && mWorkThread.isAlive()) {
            mWorkThread.interrupt();
        }
    }

    /**
     * Null until createHead succeeds, and again after clearHead or a headFactory call that throws.
     */
    public Head Head() {
        return mHead;
    }

    public DeviceInfo Device() {
        return mDeviceInfo;
    }

    /**
     * Requires createHead to have run, since mDeviceInfo is only assigned there.
     */
    public boolean IsQuasarDevice() {
        return mDeviceInfo.IsQuasarDevice();
    }

    /**
     * Removes and returns the oldest queued reading, or null when the queue is empty.
     */
    public CsReading PollFirstReading() {

        synchronized (synObject) {
            return mDataList.pollFirst();
        }
    }

    /**
     * Same as PollFirstReading but leaves the reading in the queue.
     */
    public CsReading PeekFirstReading() {
        synchronized (synObject) {

            if  (mDataList!=null) {
                return mDataList.peekFirst();
            }
            return null;
        }
    }

    /**
     * The null check happens outside the lock, but Clear replaces mCalcStatistics under the same
     * lock, so GetResults is called on whichever instance is current when the lock is taken.
     */
    public StatisticsResults GetStatisticsResults() {

        if (mCalcStatistics != null) {

            synchronized (synObject) {
                return mCalcStatistics.GetResults();
            }
        }
        return null;
    }

    public  long getStartMeasuringTimeStamp(){
        return mStartMeasuringTS;
    }

    /**
     * Sends a command and classifies the reply: true for a '*' reply, false for a '?' reply or
     * when every attempt failed. On a marked reply the text after the marker, trimmed, is appended
     * to response; for example "* 1.37 " appends "1.37". With no marked reply nothing is appended.
     */
    public boolean DoCommand(String cmnd, StringBuilder response) throws CommunicationException {

        StringBuilder tempResponse = new StringBuilder();
        boolean ok = false;

        if (DoCommandNoCheck(cmnd, tempResponse)) {
            // fail if the response doesn't start with '*' or '?'
            if ((tempResponse.length() == 0) ||
                    ((tempResponse.charAt(0) != '*') &&
                            (tempResponse.charAt(0) != '?'))) {

                throw new CommunicationException();
            }

            ok = (tempResponse.charAt(0) == '*');

            response.append(tempResponse.substring(1).trim());
        }

        return ok;
    }

    /**
     * Like the two-argument form but discards the reply text; only the '*' versus '?' outcome is
     * returned.
     */
    public  Boolean DoCommand(String cmnd) throws CommunicationException {

        StringBuilder tempResponse = new StringBuilder();

        boolean ok = false;

        if (DoCommandNoCheck(cmnd, tempResponse)) {
            // fail if the response doesn't start with '*' or '?'
            if ((tempResponse.length() == 0) ||
                    ((tempResponse.charAt(0) != '*') &&
                    (tempResponse.charAt(0) != '?'))) {
                throw new CommunicationException();
            }

            ok = (tempResponse.charAt(0) == '*');
        }

        return ok;

    }

    /**
     * Tests the pattern against the raw reply with its marker, so a '?' reply can also match;
     * returns false when no marked reply arrived or the pattern is not found.
     */
    public boolean DoCommand(String cmnd, Pattern pattern) {

        StringBuilder sb = new StringBuilder();

        if (DoCommandNoCheck(cmnd, sb)) {
            return pattern.matcher(sb.toString()).find();
        }

        return false;
    }

    /**
     * Frames and sends the command, retrying until a reply starts with '*' or '?'. For example
     * "ZQ" is sent as "$ZQ\r\n"; if the first three replies are empty and the fourth is "*OK",
     * four calls are made with 500 ms pauses between them. Only the last reply is appended,
     * unchanged, even after all five attempts fail, and the return value tells whether it is
     * marked.
     */
    public boolean DoCommandNoCheck(String cmnd, StringBuilder response) {

        Log.d("Command:", "Command " + cmnd);
        Util.log("Command " + cmnd);

        cmnd = "$" + cmnd + "\r\n";
        String resp = ExecuteCommand(cmnd);

        boolean ok = (! resp.isEmpty() && (resp.startsWith("*") || resp.startsWith("?")));

        int count = 1;

        while (! ok && (count < communicationRetryCount)) {

            try {
                // An interrupt during the pause is only printed; the retry loop carries on.
                Thread.sleep(500);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }

            resp = ExecuteCommand(cmnd);
            ok = ! resp.isEmpty() && (resp.startsWith("*") || resp.startsWith("?"));
            count++;
        }

        response.append(resp);
        Log.d("Response:", "response " + resp);
        Util.log("response " + resp);

        return ok;
    }

    /**
     * Stores the configuration with "HC S", then clears mHeadAttached so that createHead, which
     * returns early while the flag is set, queries the device again and rebuilds the head.
     */
    public void SaveConfiguration() throws CommunicationException{

        if (!DoCommand("HC S"))
            throw new CommunicationException(CommunicationResult.saveConfiguration);

        mHeadAttached = false;
        createHead();
    }

    public boolean IsHeadAttached() {
        return mHeadAttached;
    }

    public boolean IsRunning() {
        return mRunning;
    }

    public void StartZeroing() throws CommunicationException {

        if (!DoCommand("ZE"))
            throw new CommunicationException();
    }

    /**
     * Stores the zeroing result with "ZS", then sends "FP" when the head's current mode is power
     * and "FE" otherwise; either command failing throws.
     */
    public void SaveZeroing() throws CommunicationException {

        if (!DoCommand("ZS"))
            throw new CommunicationException();

        if (!DoCommand(mHead.Mode().CurrentMode() == MeasurementMode.power ? "FP" : "FE"))
            throw new CommunicationException();

    }

    public void AbortZeroing() throws CommunicationException {
        if (!DoCommand("ZA"))
            throw new CommunicationException();
    }

    /**
     * Uses the unchecked form, so the raw reply is searched with its marker and a '?' reply is
     * accepted too. The keywords are tested in the order shown and the first one found decides the
     * status; a reply containing none of them throws.
     */
    public ZeroingStatus  GetZeroingStatus() throws CommunicationException {

        ZeroingStatus  status;

        StringBuilder response = new StringBuilder();

        if (!DoCommandNoCheck("ZQ", response)) {
            Util.log("GetZeroingStatus. failed");
            throw new CommunicationException();
        }

        Util.log("GetZeroingStatus. response=" + response.toString());

        if (response.indexOf(ZERO_IN_PROGRESS_STR) != -1)
            status = ZeroingStatus.inProgress;
        else if (response.indexOf(ZERO_COMPLETED_STR) != -1)
            status = ZeroingStatus.completed;
        else if (response.indexOf(ZERO_FAILED_STR) != -1)
            status = ZeroingStatus.failed;
        else if (response.indexOf(ZERO_NOT_STARTED_STR) != -1)
            status = ZeroingStatus.notStarted;
        else if (response.indexOf(ZERO_ABORTED_STR) != -1)
            status = ZeroingStatus.aborted;
        else
            throw new CommunicationException();

        return status;
    }

    /**
     * Converts a string into byte array
     * @param data - the string to convert
     * @return data converted to bytes array
     */
    protected byte[] StringToByteArray(String data) {

        // Each char is narrowed to its low 8 bits, so 'A' (65) becomes 65 while a char above 255
        // loses its high byte.
        char[] temp_chars = data.toCharArray();

        int i=0;

        byte[] data_bytes = new byte[data.length()];

        for (char c : temp_chars)
        {
            data_bytes[i++] = (byte)c;
        }

        return data_bytes;
    }

    /**
     * Converts byte array to ASCII
     *
     * @param bytes the data to convert
     * @return ASCII representation of the data
     */
    protected String hex2Ascii(byte[] bytes) {
        // Converts the whole array.
        return hex2Ascii(bytes, bytes.length);
    }

    /**
     * Converts byte array to ASCII
     *
     * @param bytes the data to convert
     * @param length length of data to convert.
     * @return ASCII representation of the data
     */
    protected String hex2Ascii(byte[] bytes, int length) {
        // Stops at the smaller of length and bytes.length; each byte is widened to char with sign
        // extension, so a negative byte such as -1 becomes char 0xFFFF rather than 0xFF.
        String ascii = "";

        for (int i = 0; (i < length) && i < bytes.length; i++) {
            ascii = ascii + (char) bytes[i];
        }

        return ascii;
    }

    /**
     * Resets head state so the next createHead call queries the device again.
     */
    protected void clearHead() {
        Util.log("clearHead");

        mHead = null;
        mHeadAttached = false;
        mReadingCounter = 0;
        mLastReadingTimestamp = 0;
    }

    /**
     * Parses one reply line into a CsReading stamped with ts, or returns null for a line that does
     * not match, fails to parse, lacks a field its status flags require, repeats the last device
     * timestamp or fails its checksum. isRangeHigh turns an OVER line into wayOverrange instead of
     * overrange.
     */
    protected CsReading processTextData(String data, long ts, boolean isRangeHigh) {

        CsReading reading;

        try {

            // find() is used, so text before the '*' is skipped. The keyword alternatives come
            // before the generic (\S+) value, so "*RESET" yields energyReset instead of a value
            // that Double.parseDouble would reject.
            Pattern p = Pattern.compile("\\*\\s*(?:BAT\\s+(\\d+)|TEMP\\s+(\\S+)|(OVER|Over|over|SAT)|(RESET)|(WAITING)|(SUMMING)|(TIMEOUT)|(PEAK OVER)|(ENERGY OVER)|(ALERT HOT)|(\\S+)(?:\\s+FREQ\\s+(\\S+))?(?:\\s+F\\s+(\\p{XDigit}+))?(?:\\s+X\\s+(\\S+))?(?:\\s+Y\\s+(\\S+))?(?:\\s+S\\s+(\\S+))?(?:\\s+E\\s+(\\S+))?(?:\\s+W\\s+(\\S+))?)(?:\\s+T\\s+(\\p{XDigit}+))?(?:\\s+#(\\d+))?(?:\\s+~(\\p{XDigit}+))?");
            Matcher m = p.matcher(data);

            if (!m.find()) {
                Util.log("CsProcessTextData. Failed. !matcher.find(). data=" + data);
                return null;
            }

		 /*
         GROUP 1 is battery (digits) OR
		 GROUP 2 is temperature (floating point) OR
		 GROUP 3 is OVER OR
		 GROUP 4 is RESET OR
		 GROUP 5 is WAITING OR
		 GROUP 6 is SUMMING OR
		 GROUP 7 is TIMEOUT OR
		 GROUP 8 is PEAK OVER OR
		 GROUP 9 is energy OVER OR
		 GROUP 10 is ALERT HOT OR
		 GROUP 11 is [reading] (floating point) optionally followed by:
			 GROUP 12: FREQ [frequency] (floating point) &
			 GROUP 13: F [status] (hex) &
			 GROUP 14: X [x position] (floating point) &
			 GROUP 15: Y [y position] (floating point) &
			 GROUP 16: S [size] (floating point) &
			 GROUP 17: E [energy] (floating point) &
			 GROUP 18: W [pulse width] (floating point) &
			 GROUP 19: T [timestamp] (hex value) &
			 GROUP 20: #[counter] (digits)
		 GROUP 21: ~[checksum] (hex value) (OPTIONAL)*/


            reading = new CsReading();
            // ts is the host arrival time; the device's own T field only serves duplicate
            // detection below.
            reading.timeStamp = ts;

            if (m.group(1) != null && !m.group(1).isEmpty()) {
                reading.battery = Double.parseDouble(m.group(1));
                reading.status = Status.battery;
            } else if (m.group(2) != null && !m.group(2).isEmpty()) {
                reading.temprature = Double.parseDouble(m.group(2));
                reading.status = Status.temperature;
            } else if (m.group(3) != null && !m.group(3).isEmpty()) {
                reading.status = isRangeHigh ? Status.wayOverrange : Status.overrange;
            } else if (m.group(4) != null && !m.group(4).isEmpty()) {
                reading.status = Status.energyReset;
            } else if (m.group(5) != null && !m.group(5).isEmpty()) {
                reading.status = Status.energyWaiting;
            } else if (m.group(6) != null && !m.group(6).isEmpty()) {
                reading.status = Status.energySumming;
            } else if (m.group(7) != null && !m.group(7).isEmpty()) {
                reading.status = Status.energyTimeout;
            } else if (m.group(8) != null && !m.group(8).isEmpty()) {
                reading.status = Status.energyPeakOver;
            } else if (m.group(9) != null && !m.group(9).isEmpty()) {
                reading.status = Status.energyOver;
            } else if (m.group(10) != null && !m.group(10).isEmpty()) {
                reading.status = Status.alertHot;
            } else if (m.group(11) != null && !m.group(11).isEmpty()) {

                // First value found is mandatory
                reading.reading = Double.parseDouble(m.group(11));

                // Optional frequency field found
                if (m.group(12) != null && !m.group(12).isEmpty()) {

                    // A frequency of zero or below is ignored, leaving the field at its default.
                    double freq = Double.parseDouble(m.group(12));

                    if (freq > 0) {
                        reading.frequency = freq;
                    }
                }

                // Optional XYS status field found
                if (m.group(13) != null && !m.group(13).isEmpty()) {
                    // F is hex. Example: "*1.5 F 0 X 0.1 Y 0.2 S 3" has status 0, so both error
                    // bits are clear and X, Y and S are all required; "*1.5 F 0 X 0.1" returns
                    // null because Y is missing.
                    reading.xysStatus = Long.parseLong(m.group(13), 16);
                    reading.hasXys = true;

                    if ((reading.xysStatus & XysStatus.positionError.getValue()) == 0) {
                        Util.log("processTextData. reading.positionError=OK");

                        // Optional X position field found, assume Y position must also exist.
                        if ((m.group(14) == null || m.group(14).isEmpty()) ||
                            (m.group(15) == null || m.group(15).isEmpty())) {
                            return null;
                        }

                        reading.xPosition = Double.parseDouble(m.group(14));
                        reading.yPosition = Double.parseDouble(m.group(15));
                    }

                    // When the size-error bit is set, no S field is required and size keeps its
                    // default.
                    if ((reading.xysStatus & XysStatus.sizeError.getValue()) == 0) {
                        // Optional size field found
                        if (m.group(16) == null || m.group(16).isEmpty()) {
                            return null;
                        }

                        reading.size = Double.parseDouble(m.group(16));
                    }
                }

                if (m.group(17) != null && !m.group(17).isEmpty()) {
                    reading.energy = Double.parseDouble(m.group(17));
                }

                if (m.group(18) != null && !m.group(18).isEmpty()) {
                    reading.pulseWidth = Double.parseDouble(m.group(18));
                }

                if (m.group(19) != null && ! m.group(19).isEmpty()) {
                    // Example: "T 1A2B" parses to 6699; if the previous accepted line also carried
                    // 6699, this line is discarded, otherwise 6699 becomes the new reference.
                    long ts2 = Long.parseLong(m.group(19), 16);

                    if (mLastReadingTimestamp != ts2) {
                        mLastReadingTimestamp = ts2;
                    }
                    else if (mLastReadingTimestamp == ts2) {
                        // duplicate reading
                        return null;
                    }
                }

                if (m.group(20) != null && !m.group(20).isEmpty()) {
                    reading.counter = Integer.parseInt(m.group(20));
                }
            } else {
                return null;
            }

            // The checksum group lies outside the alternation, so status lines such as battery or
            // temperature can carry one as well.
            if (m.group(21) != null && !m.group(21).isEmpty()) {
                reading.checkSum = Long.parseLong(m.group(21), 16);
            }
        }
        catch (Exception ex) {
            // Any parse failure, such as a non-numeric field, is logged and yields null instead of
            // propagating.
            Util.log("CsProcessTextData[exception]=" + ex.getMessage());
            return null;
        }

        // Only a nonzero checksum is verified.
        if (reading.checkSum != 0 && ! ASCIIReadingSum(data, reading.checkSum)) {
            return null;
        }

        return reading;
    }

    /**
     * Sums the character codes of the line up to, not including, " ~" and compares the total with
     * the checksum. Example: "*1 ~5B" keeps "*1", 42 + 49 = 91 = 0x5B, so it passes.
     */
    static boolean ASCIIReadingSum(String reading, long sum) {
        reading = reading.substring(0, reading.indexOf(" ~"));
        return (reading.chars().sum() == sum);
    }

    abstract public Object GetDevice();

    abstract public void SetDevice (Object usbDevice);

    /**
     * Builds the head from a fixed query sequence: VE and II for device info, a Juno
     * minimum-version check, UH plus a one second pause on Quasar devices, then HI and HT, which
     * headFactory turns into a Head. A failed query throws connectionError; mHeadAttached and the
     * reading counters change only after the head is built.
     */
    protected void createHead() throws CommunicationException {

        StringBuilder deviceInfoText = new StringBuilder();

        if (mHeadAttached)
            return;

        if (!DoCommandNoCheck("VE", deviceInfoText)) {
            Util.log("createHead. VE. failed");
            throw new CommunicationException(CommunicationResult.connectionError);
        }

        StringBuilder deviceIDInfo = new StringBuilder();

        if (!DoCommandNoCheck("II", deviceIDInfo)) {
            Util.log("createHead. II. failed");
            throw new CommunicationException(CommunicationResult.connectionError);
        }

        // Both replies still carry their marker, since DoCommandNoCheck returns them raw.
        mDeviceInfo = new DeviceInfo(deviceInfoText.toString(), deviceIDInfo.toString());

        // If this is Juno then check minimal version.
        if (mDeviceInfo.IsJunoDevice()) {

            Util.log("createHead. IsJunoDevice()=true");
            try {
                // Only a version that parses and is below MIN_JUNO_VERSION is rejected; that
                // exception is rethrown, while a parse failure is caught and ignored.
                if (Double.parseDouble(mDeviceInfo.version) < MIN_JUNO_VERSION) {
                    Util.log("createHead. unsupported juno version");
                    throw new CommunicationException(CommunicationResult.deviceUnsupportedVersion);
                }
            }
            catch (CommunicationException ex) {
                throw ex;
            }
            catch (Exception ex) {
            }
        }

        if (mDeviceInfo.IsQuasarDevice()){

            StringBuilder unlockHeadInfo = new StringBuilder();

            if (!DoCommandNoCheck("UH", unlockHeadInfo)) {
                Util.log("createHead. UH. failed");
                throw new CommunicationException(CommunicationResult.connectionError);
            }

            try {
                // One second pause after UH before HI is sent; an interrupt only prints its trace.
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        StringBuilder headInfoText = new StringBuilder();

        if (!DoCommandNoCheck("HI", headInfoText)) {
            Util.log("createHead. HI. failed");
            throw new CommunicationException(CommunicationResult.connectionError);
        }

        StringBuilder headTypeInfoText = new StringBuilder();

        if (!DoCommandNoCheck("HT", headTypeInfoText)) {
            Util.log("createHead. HT. failed");
            throw new CommunicationException(CommunicationResult.connectionError);
        }

        // Both HI and HT responses are kept raw, including their leading marker, and are parsed by
        // HeadInfo.
        HeadInfo headInfo = new HeadInfo(new HeadInfoResponses(headInfoText.toString(), headTypeInfoText.toString()));

        headFactory(headInfo);

        mHeadAttached = true;
        mReadingCounter = 0;
        mLastReadingTimestamp = 0;
    }

    /**
     * Takes synObject so the reading side cannot add to a list or statistics object while it is
     * being reset; mIsFirstReading = true makes the next measurement reading restart
     * mStartMeasuringTS.
     */
    protected void Clear() {

        synchronized (synObject) {

            mDataList.clear();
            mCalcStatistics = new CalcStatistics();
            mIsFirstReading = true;
            mReadingCounter = 0;
            mLastReadingTimestamp = 0;
        }
    }

    /**
     * Parses a chunk of streamed text. Only a chunk containing CR or LF is processed; it is split
     * on LF and each part is parsed with the current range state. Parsing, queueing and statistics
     * all happen under synObject, the lock the consumers use.
     */
    protected void handleCuntinueSendReading(String strLine) {

        synchronized (synObject) {

            if (strLine.isEmpty()) {
                return;
            }

            if (strLine.contains("\n") || strLine.contains("\r")) {

                String[] arr = strLine.split("\\n");

                if (arr != null) {

                    for (String str : arr) {

                        // Without a head there is no range state to pass, so the line is skipped.
                        if (mHead == null){
                            continue;
                        }

                        CsReading reading = processTextData(str, new Date().getTime(), mHead.Range().CurrentRangeIsMax());

                        if (reading == null) {
                            return;
                        }

                        /* Calculate measuring time                     */

                        if (mIsFirstReading && ((reading.status == Status.ok) ||
                                (reading.status == Status.overrange) ||
                                (reading.status == Status.wayOverrange) ||
                                (reading.status == Status.energyOver) ||
                                (reading.status == Status.energyPeakOver))) {

                            // Only the first ok, over-range, energy over or peak over reading
                            // after Clear sets the start time; battery, temperature and energy
                            // reset, waiting, summing or timeout lines do not.
                            mStartMeasuringTS = new Date().getTime();
                            mIsFirstReading = false;
                        }

                        // Every parsed reading, status lines included, is passed to the
                        // statistics.
                        mCalcStatistics.AddValue(reading);

                        // The check runs before add, so at 60000 entries nothing is dropped and
                        // the list never holds more than MAX_QUEUE_SIZE + 1 entries.
                        if (mDataList.size() > MAX_QUEUE_SIZE) {
                            mDataList.pollFirst();
                        }

                        mDataList.add(reading);
                    }
                }
            }
        }
    }



    /**
     * Builds the Head subclass for the reported head type, or throws with a result naming why:
     * headNone, headUnsupported for old pyro heads, Pyro-C on Quasar or an unsupported type,
     * connectionError for anything else. mHead is nulled first, so a throw leaves no head set.
     */
    protected  void headFactory(HeadInfo headInfo) throws CommunicationException
    {
        Util.log("headFactory.headInfo.headType=" + headInfo.headType);
        mHead = null;

        if (headInfo.headType == HeadType.headPD) {
            Util.log("headFactory. headType == HeadType.headPD");
            mHead = new PhotoHead(this, headInfo);
        }
        else if (headInfo.headType == HeadType.headTH) {
            Util.log("headFactory. headType == HeadType.headTH");
            mHead = new ThermoHead(this, headInfo);
        }
        else if (headInfo.headType == HeadType.headThermoBT) {
            Util.log("createHead. BeamTrack head");

            StringBuilder typeInfo = new StringBuilder();

            if (!DoCommand("MM 0", typeInfo)) {
                Util.log("headFactory. MM 0. Failed");
                throw new CommunicationException();
            }

            // The stripped MM 0 reply must be a plain integer, otherwise NumberFormatException
            // escapes. When it is 5, "MM 2" is sent before the beam-track info is read.
            int type = Integer.parseInt(typeInfo.toString());

            if (type == 5)
            {
                StringBuilder setTypeInfo = new StringBuilder();

                // Uses the unchecked form, so a '?' reply to MM 2 is accepted.
                if (!DoCommandNoCheck("MM 2", setTypeInfo)) {
                    Util.log("createHead. MM 2. failed");
                    throw new CommunicationException();
                }
            }

            fillBeamTrackInfo(headInfo);
            mHead =  new ThermoHead(this, headInfo);
        }
        else if (headInfo.headType == HeadType.headPE) {
            Util.log("createHead. failed. Old Pyro Not Supported");
            throw new CommunicationException(CommunicationResult.headUnsupported);
        }
        else if (headInfo.headType == HeadType.headPyroCP) {

            if (mDeviceInfo.IsQuasarDevice()) {
                Util.log("createHead. failed. Quasar not support Pyro-C");
                throw new CommunicationException(CommunicationResult.headUnsupported);
            }

            mHead = new PyroHead(this, headInfo);
            Util.log("headFactory. headType == HeadType.headPyroCP");
        }
        else if (headInfo.headType == HeadType.headNone) {
            throw new CommunicationException(CommunicationResult.headNone);
        }
        else if (headInfo.headType == HeadType.headUnsupported) {
            throw new CommunicationException(CommunicationResult.headUnsupported);
        }
        else {
            throw new CommunicationException(CommunicationResult.connectionError);
        }
    }

    /**
     * Reads beam-tracking parameters into a new BeamTrackInfo on headInfo: the beam type from "BI
     * 1" and seven value pairs from "BI 2" to "BI 8" via getBiCouple. Each value is parsed without
     * range checks, so a non-numeric one throws NumberFormatException.
     */
    private void fillBeamTrackInfo(HeadInfo headInfo) throws CommunicationException {

        Util.log("Driver.fillBeamTrackInfo");

        headInfo.mBeamTrackInfo = new BeamTrackInfo();

        StringBuilder beamTypeInfo = new StringBuilder();
        if (!DoCommand("BI 1", beamTypeInfo)) {
            Util.log("fillBeamTrackInfo. BI 1. Failed");
            throw new CommunicationException();
        }

        headInfo.mBeamTrackInfo.beamType = beamTypeInfo.toString().trim();

        StringBuilder flags = new StringBuilder();
        StringBuilder shape = new StringBuilder();
        // Pair 2 holds the hex flags and the aperture shape code; codes 0, 1 and 2 map to circle,
        // square and rectangle, and any other code leaves shape as BeamTrackInfo set it.
        getBiCouple(2, flags, shape);

        //apertureShape
        if (Integer.parseInt(shape.toString()) == 0)
            headInfo.mBeamTrackInfo.shape = BeamTrackInfo.Shape.Circle;
        else if (Integer.parseInt(shape.toString()) == 1)
            headInfo.mBeamTrackInfo.shape = BeamTrackInfo.Shape.Square;
        else if (Integer.parseInt(shape.toString()) == 2)
            headInfo.mBeamTrackInfo.shape = BeamTrackInfo.Shape.Rectangle;

        //flags
        long data = Long.parseLong(flags.toString(), 16);

        // Bit 0 means position is reported and bit 1 size, so flags "3" set both and "2" only
        // hasSize.
        headInfo.mBeamTrackInfo.hasPosition  = (data & 0x1) > 0;
        headInfo.mBeamTrackInfo.hasSize = (data & 0x2) > 0;

        StringBuilder apertureX = new StringBuilder();
        StringBuilder apertureY = new StringBuilder();

        getBiCouple(3, apertureX, apertureY);

        headInfo.mBeamTrackInfo.apertureX = Double.parseDouble(apertureX.toString());
        headInfo.mBeamTrackInfo.apertureY = Double.parseDouble(apertureY.toString());

        StringBuilder posInnerDistanceX = new StringBuilder();
        StringBuilder posInnerDistanceY = new StringBuilder();

        getBiCouple(4, posInnerDistanceX, posInnerDistanceY);

        headInfo.mBeamTrackInfo.posInnerDistanceX = Double.parseDouble(posInnerDistanceX.toString());
        headInfo.mBeamTrackInfo.posInnerDistanceY = Double.parseDouble(posInnerDistanceY.toString());

        StringBuilder posOuterDistanceX = new StringBuilder();
        StringBuilder posOuterDistanceY = new StringBuilder();

        getBiCouple(5, posOuterDistanceX, posOuterDistanceY);

        headInfo.mBeamTrackInfo.posOuterDistanceX = Double.parseDouble(posOuterDistanceX.toString());
        headInfo.mBeamTrackInfo.posOuterDistanceY = Double.parseDouble(posOuterDistanceY.toString());

        StringBuilder minPower = new StringBuilder();
        StringBuilder minPowerDensity = new StringBuilder();

        getBiCouple(6, minPower, minPowerDensity);

        headInfo.mBeamTrackInfo.minPower = Double.parseDouble(minPower.toString());
        headInfo.mBeamTrackInfo.minPowerDensity = Double.parseDouble(minPowerDensity.toString());

        StringBuilder minSpotSize = new StringBuilder();
        StringBuilder maxSpotSize = new StringBuilder();

        getBiCouple(7, minSpotSize, maxSpotSize);

        headInfo.mBeamTrackInfo.minSpotSize = Double.parseDouble(minSpotSize.toString());
        headInfo.mBeamTrackInfo.maxSpotSize = Double.parseDouble(maxSpotSize.toString());

        StringBuilder sizeInnerDistance = new StringBuilder();
        StringBuilder sizeOuterDistance = new StringBuilder();

        getBiCouple(8, sizeInnerDistance, sizeOuterDistance);

        headInfo.mBeamTrackInfo.sizeInnerDistance = Double.parseDouble(sizeInnerDistance.toString());
        headInfo.mBeamTrackInfo.sizeOuterDistance = Double.parseDouble(sizeOuterDistance.toString());
    }

    /**
     * Takes the first two whitespace-separated tokens of the stripped "BI n" reply and appends
     * them to first and second, so callers pass empty builders. Example: reply "* 0 1" becomes "0
     * 1", giving first "0" and second "1". Fewer than two tokens, or a '?' reply, throws.
     */
    private void getBiCouple(int infoType, StringBuilder first, StringBuilder second) throws CommunicationException {

        Util.log("Driver.getBiCouple. index=" + infoType);

        StringBuilder response = new StringBuilder();

        if (!DoCommand("BI " + infoType, response)) {
            Util.log("getBiCouple. Failed");
            throw new CommunicationException();
        }

        Pattern p = Pattern.compile("^\\s*(\\S+)\\s+(\\S+)");
        Matcher m = p.matcher(response);

        if (!m.find()) {
            Util.log("getBiCouple. bad response");
            throw new CommunicationException();
        }

        first.append(m.group(1));
        second.append(m.group(2));

        Util.log("Driver. getBiCouple. first=" + first + " ,second=" + second);
    }
}
