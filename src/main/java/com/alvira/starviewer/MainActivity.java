/*
 * Connects to a meter at start: a USB device if the USB driver detects one, otherwise a bonded
 * Bluetooth device whose address was remembered, otherwise one the user picks in a dialog. Every
 * driver call goes to a single-thread executor, while a Runnable on the main looper polls the
 * current driver every 100 ms and shows the newest reading and the statistics. mDriver is shared
 * between the UI thread, the worker and driver callbacks, and it is replaced when another
 * Bluetooth device is chosen. Settings, zeroing and log import stop polling, do their work on the
 * worker and then restart measuring.
 */
package com.alvira.starviewer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The start: finds the meter (USB first, then Bluetooth), runs its driver off the UI thread and
 * shows the readings, their statuses and statistics in the display the user picked.
 */
public class MainActivity extends Activity implements CommDriverEvents, OnFragmentListener {

    /**
     * The ordinal is also the index into the layout_modes names in chooseDisplay, and
     * LayoutMode.values()[which] maps a picked row back, so the order must match that array; value
     * is the stored graph type matched in onCreate.
     */
    public enum LayoutMode {
        digits(0),
        needle(1),
        position(2);

        private final int value;

        LayoutMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Action of the broadcast sent by the USB permission PendingIntent; mUsbReceiver listens for
     * it together with USB detach.
     */
    static final String ACTION_USB_PERMISSION = "com.alvira.starviewer.USB_PERMISSION";
    /**
     * Delay in milliseconds between two runs of mPoll.
     */
    private static final long POLL_MS = 100;

    /**
     * Argument of the LE driver's CS command: 3 for a Pyro-C head, 2 otherwise.
     */
    int mModeCS = 2;

    private final ConfigurationManager mConfiguration = new ConfigurationManager();
    // Every driver call runs here, one at a time, off the UI thread.
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /**
     * mPoll runs on this main-looper handler, so its view updates happen on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<NsMenuItemModel> mMenuItems = new ArrayList<>();
    /**
     * Volatile because it is read on the UI thread, the worker and in driver callbacks; it is set
     * to null in onDestroy, which ends the poll loop.
     */
    private volatile Driver mDriver;
    /**
     * Set by the Abort button on the UI thread and read by the zeroing loop on the worker.
     */
    private volatile boolean mAbortZeroing;
    /**
     * Cached limits used by showReading; OnConfigurationChanged reloads them after the pass/fail
     * dialog saves.
     */
    private ConfigurationManager.PassFailData mPassFail;
    private LayoutMode mLayoutMode;
    private TextView mReadingView;
    private TextView mPassFailView;
    private TextView mStatusView;
    private TextView mStatisticsView;
    private FrameLayout mGraphFrame;
    /**
     * mSpeedometer and mPositionView are non-null only while their layout is shown; showReading
     * updates only those that are non-null.
     */
    private SpeedometerView mSpeedometer;
    /**
     * The scale last applied to the needle; showReading compares it by reference to decide whether
     * the dial must be rebuilt.
     */
    private RangeScale mNeedleScale;
    private PositionView mPositionView;
    /**
     * Created on the first failing reading that should beep, then reused.
     */
    private ToneGenerator mTone;

    /**
     * Acts only while the current driver is the USB one: a detach reports the loss and clears the
     * device on the worker, and a granted permission starts measuring.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read once so the detach task works on this driver even if mDriver changes before the
            // task runs.
            final Driver driver = mDriver;
            if (!(driver instanceof UsbDriver))
                return;
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                HeadDetached();
                mWorker.execute(() -> driver.SetDevice(null));
            } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                StartMeasuring();
            }
        }
    };

    /**
     * Reschedules itself every POLL_MS until the callbacks are removed or it finds no driver,
     * which ends the chain.
     */
    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            Driver driver = mDriver;
            if (driver == null)
                return;
            CsReading reading;
            CsReading latest = null;
            // Drains the queue and keeps only the last item; if three readings arrived since the
            // previous run, only the third is shown.
            while ((reading = driver.PollFirstReading()) != null)
                latest = reading;
            Head head = driver.Head();
            // A reading that arrives before a head is known is dropped.
            if (latest != null && head != null)
                showReading(head, latest);
            StatisticsResults statistics = driver.GetStatisticsResults();
            if (statistics != null)
                showStatistics(statistics);
            // Reposts even when nothing new arrived, so polling continues until stopped.
            mHandler.postDelayed(this, POLL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mReadingView = findViewById(R.id.txtReading);
        mPassFailView = findViewById(R.id.txtPassFail);
        mStatusView = findViewById(R.id.txtStatus);
        mStatisticsView = findViewById(R.id.txtStatistics);
        mGraphFrame = findViewById(R.id.graphFrame);
        mPassFail = mConfiguration.getPassFailData();
        // Stays digits when the stored graph type matches no mode's value.
        mLayoutMode = LayoutMode.digits;
        int graphType = mConfiguration.getGraphType();
        for (LayoutMode mode : LayoutMode.values())
            if (mode.getValue() == graphType)
                mLayoutMode = mode;

        // Registered before connect(), which may request USB permission whose answer comes through
        // this receiver.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mUsbReceiver, filter);
        connect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationController.activityResumed();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so the flag is false as soon as pausing begins.
        ApplicationController.activityPaused();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Polling stops, the receiver goes, and mDriver is cleared so pending UI steps and mPoll
        // see no driver; the stop is queued before shutdown, which still runs already queued
        // tasks.
        mHandler.removeCallbacks(mPoll);
        unregisterReceiver(mUsbReceiver);
        final Driver driver = mDriver;
        mDriver = null;
        mWorker.execute(() -> stop(driver));
        mWorker.shutdown();
        super.onDestroy();
    }

    /**
     * Detect's result is cast to UsbDevice; null means no USB meter, and the Bluetooth path is
     * tried instead.
     */
    private void connect() {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to this intent, and setPackage
        // limits the broadcast to this app.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
        UsbDriver usbDriver = new UsbDriver(this, usbManager, permissionIntent);
        UsbDevice device = (UsbDevice) usbDriver.Detect();
        if (device == null) {
            connectBluetooth();
            return;
        }
        mDriver = usbDriver;
        // The device is set before permission is asked, so the receiver's StartMeasuring finds it
        // on this driver.
        usbDriver.SetDevice(device);
        if (usbManager.hasPermission(device))
            StartMeasuring();
        else
            usbManager.requestPermission(device, permissionIntent);
    }

    /**
     * Null when the device offers no Bluetooth service.
     */
    private BluetoothAdapter bluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private void connectBluetooth() {
        BluetoothAdapter adapter = bluetoothAdapter();
        if (adapter == null) {
            mStatusView.setText(R.string.no_meter);
            return;
        }
        // From Android 12 on, BLUETOOTH_CONNECT must be granted before bonded devices can be read;
        // onRequestPermissionsResult calls this method again once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, 0);
            return;
        }
        // A bonded device with the saved address is used directly, so the picker appears only when
        // there is no match.
        String last = mConfiguration.getLastBluetoothDevice();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getAddress().equals(last)) {
                useBluetoothDevice(device);
                return;
            }
        }
        showDevicePicker();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked; a denial does nothing and leaves the status text as it
        // was.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            connectBluetooth();
    }

    private void showDevicePicker() {
        BluetoothAdapter adapter = bluetoothAdapter();
        // With true the list is narrowed; BluetoothMeasureTest expects only meter names, each
        // repeated name once.
        final ArrayList<BluetoothDeviceItem> items = adapter == null
                ? new ArrayList<>() : BluetoothUtils.getBluetoothDeviceItems(adapter, true);
        if (items.isEmpty()) {
            mStatusView.setText(R.string.no_paired_meter);
            return;
        }
        // The list captured by the lambda keeps row which tied to its device.
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_bluetooth)
                .setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items),
                        (dialog, which) -> useBluetoothDevice(items.get(which).getDevice()))
                .show();
    }

    /**
     * The address is saved first so the next start reuses this device without the picker.
     */
    private void useBluetoothDevice(final BluetoothDevice device) {
        mConfiguration.setLastBluetoothDevice(device.getAddress());
        mHandler.removeCallbacks(mPoll);
        final Driver previous = mDriver;
        // LE devices get the LE driver; every other type gets the classic driver.
        final Driver driver = device.getType() == BluetoothDevice.DEVICE_TYPE_LE
                ? new BluetoothLeDriver(this, this) : new BluetoothDriver(this, this);
        mDriver = driver;
        // Stopping the old driver and setting the device share one task, so on the single worker
        // both finish before the task StartMeasuring queues next.
        mWorker.execute(() -> {
            stop(previous);
            driver.SetDevice(device);
        });
        StartMeasuring();
    }

    /**
     * Starts the driver's measuring off the UI thread, then shows its readings.
     */
    public void StartMeasuring() {
        // Captured so the UI step can tell whether mDriver was replaced while the driver was
        // starting.
        final Driver driver = mDriver;
        if (driver == null)
            return;
        mWorker.execute(() -> {
            try {
                // A false result is turned into an exception so both kinds of failure reach the
                // same catch and status text.
                if (!driver.StartMeasuring())
                    throw new CommunicationException();
                runOnUiThread(() -> {
                    // A driver replaced in the meantime gets no display and no polling.
                    if (driver != mDriver)
                        return;
                    showHead();
                    // Removing first keeps a single poll chain even when measuring is restarted.
                    mHandler.removeCallbacks(mPoll);
                    mHandler.post(mPoll);
                });
            } catch (CommunicationException e) {
                runOnUiThread(() -> mStatusView.setText(resultText(e)));
            }
        });
    }

    /**
     * Accepts null so callers can pass a driver that may be absent; a failure is only logged.
     */
    private void stop(Driver driver) {
        if (driver == null)
            return;
        try {
            driver.StopMeasuring();
        } catch (CommunicationException e) {
            Util.log("MainActivity.stop. " + e.getResult());
        }
    }

    private String resultText(CommunicationException e) {
        // The result's ordinal indexes communication_results, so that array must follow the enum's
        // order.
        return getResources().getStringArray(R.array.communication_results)[e.getResult().ordinal()];
    }

    private void toast(final String text) {
        // Posts to the UI thread, so worker tasks can call it.
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }

    @Override
    public void HeadAttached() {
        // Reads the head from the current driver; with no driver or no head, mModeCS falls back to
        // 2.
        Driver driver = mDriver;
        Head head = driver == null ? null : driver.Head();
        mModeCS = head != null && head.Info().headType == HeadType.headPyroCP ? 3 : 2;
        runOnUiThread(this::showHead);
    }

    @Override
    public void HeadDetached() {
        final Driver driver = mDriver;
        // The stop runs on the worker, while removing the poll and showing the message run on the
        // UI thread.
        mWorker.execute(() -> stop(driver));
        runOnUiThread(() -> {
            mHandler.removeCallbacks(mPoll);
            mStatusView.setText(R.string.meter_gone);
        });
    }

    /**
     * Sets the title from the device's full name and the head name, clears the status and rebuilds
     * the graph for the head.
     */
    private void showHead() {
        Driver driver = mDriver;
        Head head = driver == null ? null : driver.Head();
        if (head == null)
            return;
        setTitle(driver.Device().fullName + " " + head.Info().headName);
        mStatusView.setText("");
        showGraph(head);
    }

    private static boolean hasPosition(Head head) {
        BeamTrackInfo info = head.Info().BeamTrackInfo();
        // True only when the head reports beam-track info that has a position.
        return info != null && info.hasPosition;
    }

    private void showGraph(Head head) {
        // Old views and references are dropped first, so showReading stops updating a graph that
        // is no longer shown; digits mode adds no view.
        mGraphFrame.removeAllViews();
        mSpeedometer = null;
        mPositionView = null;
        if (mLayoutMode == LayoutMode.needle) {
            // Shows at most two decimals: 3.456 becomes "3.46" and 12.50 becomes "12.5".
            final DecimalFormat labelFormat = new DecimalFormat("0.##");
            mSpeedometer = new SpeedometerView(this, false, Color.BLACK);
            mSpeedometer.setLabelConverter((progress, maxProgress) -> labelFormat.format(progress));
            CommandRangeSetting range = head.Range();
            setNeedleScale(new RangeScale(range.MaxRange(), range.ScaleFactor(), range.GetUnits(), 0),
                    head.Units());
            mGraphFrame.addView(mSpeedometer);
        } else if (mLayoutMode == LayoutMode.position && hasPosition(head)) {
            BeamTrackInfo info = head.Info().BeamTrackInfo();
            mPositionView = new PositionView(this, info.posOuterDistanceX, info.posOuterDistanceY);
            mGraphFrame.addView(mPositionView);
        }
    }

    private void setNeedleScale(RangeScale scale, String units) {
        mNeedleScale = scale;
        mSpeedometer.setMaxSpeed(scale.range, scale.units + units, scale.scale);
        // Five major steps across the dial: a range of 10 gives a tick every 2.
        mSpeedometer.setMajorTickStep(scale.range / 5);
    }

    private void showReading(Head head, CsReading reading) {
        // A non-ok status replaces the message with its word from status_words, looked up by
        // ordinal; mReadingView keeps the last good value.
        if (reading.status != Status.ok) {
            String word = getResources().getStringArray(R.array.status_words)[reading.status.ordinal()];
            if (reading.status == Status.battery)
                word += " " + (long) reading.battery;
            else if (reading.status == Status.temperature)
                word += " " + reading.temprature;
            mStatusView.setText(word);
            return;
        }
        mStatusView.setText("");
        mReadingView.setText(ReadingFormatter.BuildDisplayValue(reading.reading, head.Units()));
        if (mPassFail.mPassFailActive) {
            // Both limits are inclusive: with min 1 and max 2, a reading of 2 passes and 2.01
            // fails.
            boolean pass = reading.reading >= mPassFail.mPassFailMin && reading.reading <= mPassFail.mPassFailMax;
            mPassFailView.setText(pass ? R.string.pass : R.string.fail);
            if (!pass && mPassFail.mPassFailBeep) {
                if (mTone == null)
                    mTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                // Beeps for 150 ms on every failing reading while beeping is on.
                mTone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            }
        }
        if (mSpeedometer != null) {
            CommandRangeSetting range = head.Range();
            // In auto range the scale is chosen again for each reading, and the dial is rebuilt
            // only when a different RangeScale object comes back.
            if (range.IsAutoRange()) {
                RangeScale fit = range.GetFitAutoRange(reading.reading);
                if (fit != mNeedleScale)
                    setNeedleScale(fit, head.Units());
            }
            mSpeedometer.setSpeed(reading.reading, null);
        }
        // The position flag is true when the positionError bit is clear in xysStatus.
        if (mPositionView != null && reading.hasXys) {
            mPositionView.setPosition((reading.xysStatus & XysStatus.positionError.getValue()) == 0,
                    (float) reading.xPosition, (float) reading.yPosition, (float) reading.size);
        }
    }

    private void showStatistics(StatisticsResults results) {
        // The four values are formatted without a unit, and the counters are shown as they are.
        String text = getString(R.string.statistics,
                ReadingFormatter.BuildDisplayValue(results.dMinValue, ""),
                ReadingFormatter.BuildDisplayValue(results.dMaxValue, ""),
                ReadingFormatter.BuildDisplayValue(results.dAverage, ""),
                ReadingFormatter.BuildDisplayValue(results.dStdDev, ""),
                results.lOkCounter, results.lOverCounter, results.lWayOverCounter, results.lMissingCounter);
        // The frequency line is added only when the value is not the invalid marker.
        if (results.dFrequency != CsReading.InvalidFrequencyValue())
            text += "\n" + getString(R.string.frequency, ReadingFormatter.BuildDisplayValue(results.dFrequency, "Hz"));
        mStatisticsView.setText(text);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are added in onPrepareOptionsMenu, which is rebuilt each time the menu opens.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Driver driver = mDriver;
        boolean hasHead = driver != null && driver.Head() != null;
        // Each item's id is its index in mMenuItems, which onOptionsItemSelected uses to find its
        // title.
        mMenuItems.clear();
        // The meter entry is a header, added disabled.
        mMenuItems.add(new NsMenuItemModel(getString(R.string.menu_meter), 0, true));
        mMenuItems.add(new NsMenuItemModel(getString(R.string.menu_bluetooth), 0));
        // Settings, zero and display need a head, so they appear only when one is known.
        if (hasHead) {
            mMenuItems.add(new NsMenuItemModel(getString(R.string.menu_settings), 0));
            mMenuItems.add(new NsMenuItemModel(getString(R.string.menu_zero), 0));
            mMenuItems.add(new NsMenuItemModel(getString(R.string.menu_display), 0));
        }
        mMenuItems.add(new NsMenuItemModel(getString(R.string.menu_pass_fail), 0));
        // Log import appears only for the LE driver.
        if (driver instanceof BluetoothLeDriver)
            mMenuItems.add(new NsMenuItemModel(getString(R.string.ns_menu_log), 0));
        menu.clear();
        for (int i = 0; i < mMenuItems.size(); i++)
            menu.add(Menu.NONE, i, i, mMenuItems.get(i).title).setEnabled(!mMenuItems.get(i).isHeader);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids outside the current list go to the default handling.
        if (item.getItemId() < 0 || item.getItemId() >= mMenuItems.size())
            return super.onOptionsItemSelected(item);
        String title = mMenuItems.get(item.getItemId()).title;
        Driver driver = mDriver;
        // Items are told apart by comparing their title strings.
        if (title.equals(getString(R.string.menu_bluetooth)))
            showDevicePicker();
        else if (title.equals(getString(R.string.menu_settings)))
            showSettings(driver.Head());
        else if (title.equals(getString(R.string.menu_zero)))
            zero(driver);
        else if (title.equals(getString(R.string.menu_display)))
            chooseDisplay(driver.Head());
        else if (title.equals(getString(R.string.menu_pass_fail)))
            PassFailDialogFragment.newInstance(driver != null && driver.Head() != null ? driver.Head().Units() : "")
                    .show(getFragmentManager(), "passFail");
        else if (title.equals(getString(R.string.ns_menu_log)))
            importLog((BluetoothLeDriver) driver);
        return true;
    }

    private void showSettings(Head head) {
        // Names follow the settings' order, so which picks the matching setting, which is passed
        // to a dialog that works on its own copy.
        final ArrayList<HeadSetting> settings = head.Settings();
        String[] names = new String[settings.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = settings.get(i).Name();
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_settings)
                .setItems(names, (dialog, which) -> SettingDialogFragment.newInstance(settings.get(which))
                        .show(getFragmentManager(), "setting"))
                .show();
    }

    @Override
    public void OnSaveSettings(final HeadSetting setting, final int selection) {
        // setting is the dialog's copy; the live setting is found in the head's list by name, and
        // only the first match is changed.
        final Driver driver = mDriver;
        mHandler.removeCallbacks(mPoll);
        mWorker.execute(() -> {
            try {
                driver.StopMeasuring();
                for (HeadSetting headSetting : driver.Head().Settings()) {
                    if (!headSetting.Name().equals(setting.Name()))
                        continue;
                    // A value other than -1 means a wavelength was typed, which takes precedence
                    // over the chosen index.
                    if (setting.ModifyWavelenght() != -1)
                        headSetting.Modify(setting.ModifyWavelenght());
                    else
                        headSetting.Set(selection);
                    String message = headSetting.Message();
                    if (message != null && !message.isEmpty())
                        toast(message);
                    break;
                }
                // The configuration is saved even when no setting name matched.
                driver.SaveConfiguration();
            } catch (CommunicationException e) {
                toast(getString(R.string.setting_failed) + ": " + resultText(e));
            }
            // Measuring restarts whether or not saving failed.
            StartMeasuring();
        });
    }

    private void zero(final Driver driver) {
        // Status words are indexed by ZeroingStatus ordinal, so the array must follow that enum's
        // order.
        final String[] statuses = getResources().getStringArray(R.array.zeroing_statuses);
        mHandler.removeCallbacks(mPoll);
        mAbortZeroing = false;
        // Not cancelable, so only the Abort button ends zeroing early; the flag is checked within
        // about a second.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.menu_zero)
                .setMessage(statuses[ZeroingStatus.inProgress.ordinal()])
                .setNegativeButton(R.string.abort, (d, which) -> mAbortZeroing = true)
                .setCancelable(false)
                .show();
        mWorker.execute(() -> {
            String result;
            try {
                driver.StopMeasuring();
                driver.StartZeroing();
                ZeroingStatus status = driver.GetZeroingStatus();
                // Polls once a second until the status leaves inProgress or abort is requested.
                while (status == ZeroingStatus.inProgress && !mAbortZeroing) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Util.log("MainActivity.zero. interrupted");
                    }
                    status = driver.GetZeroingStatus();
                }
                // Still inProgress here means the user aborted, so zeroing is cancelled on the
                // meter and reported as aborted; only a completed zeroing is saved.
                if (status == ZeroingStatus.inProgress) {
                    driver.AbortZeroing();
                    status = ZeroingStatus.aborted;
                } else if (status == ZeroingStatus.completed) {
                    driver.SaveZeroing();
                }
                result = statuses[status.ordinal()];
            } catch (CommunicationException e) {
                result = resultText(e);
            }
            // The dialog is dismissed on the UI thread, whatever the outcome.
            runOnUiThread(dialog::dismiss);
            toast(result);
            StartMeasuring();
        });
    }

    @Override
    public void OnConfigurationChanged() {
        // Reloads the limits saved by the dialog and clears the pass/fail text when checking is
        // off.
        mPassFail = mConfiguration.getPassFailData();
        if (!mPassFail.mPassFailActive)
            mPassFailView.setText("");
    }

    private void chooseDisplay(final Head head) {
        String[] names = getResources().getStringArray(R.array.layout_modes);
        // Without a position the names stop before the position entry, so three names become two
        // and which still equals a LayoutMode ordinal.
        if (!hasPosition(head))
            names = Arrays.copyOf(names, LayoutMode.position.ordinal());
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_display)
                .setSingleChoiceItems(names, mLayoutMode.ordinal(), (dialog, which) -> {
                    dialog.dismiss();
                    mLayoutMode = LayoutMode.values()[which];
                    mConfiguration.setGraphType(mLayoutMode);
                    showGraph(head);
                })
                .show();
    }

    private void importLog(final BluetoothLeDriver driver) {
        mHandler.removeCallbacks(mPoll);
        mWorker.execute(() -> {
            // LogImport starts on the UI thread only after the stop has finished on the worker.
            stop(driver);
            runOnUiThread(() -> new LogImport(driver, this).startImportLog());
        });
    }
}
