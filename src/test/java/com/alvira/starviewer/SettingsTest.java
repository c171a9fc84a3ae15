/*
 * Drives MainActivity under Robolectric against a scripted meter plugged in over USB, and checks
 * the head settings dialogs: which entries they offer, which commands reach the meter and what the
 * user is told. Each test builds its meter with start, opens a setting through open, answers the
 * dialog, then polls with Host.until until the expected commands or toast appear. Command checks
 * go through sentInOrder, which the zeroing tests also call with their own meter.
 */
package com.alvira.starviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.alvira.starviewer.meter.Host;
import com.alvira.starviewer.meter.Meter;
import com.alvira.starviewer.meter.MeterUsbConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MeterUsbConnection.class})
public class SettingsTest {
    private final Application application = RuntimeEnvironment.getApplication();
    // Set by start and read by the instance sentInOrder, so a test must call start before it
    // checks commands.
    private Meter mMeter;

    private ActivityController<MainActivity> start(String script) {
        mMeter = Meter.parse(script);
        MeterUsbConnection.plug(application, mMeter);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits up to 10 s for the first reading to show, so each test begins with the app
        // connected and measuring; a false here fails the test before any setting is touched.
        assertTrue(Host.until(() -> !Host.text(app.get(), R.id.txtReading).isEmpty(), 10000));
        return app;
    }

    // Each list entry as its string form, in adapter order; used both to check the offered choices
    // and to find a choice's position by name.
    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add(String.valueOf(adapter.getItem(i)));
        return items;
    }

    /**
     * Opens the named setting from the menu and returns its dialog.
     */
    private static AlertDialog open(MainActivity activity, String name) {
        assertTrue(Host.menu(activity, "Head settings"));
        AlertDialog list = Host.dialog();
        // Clicks the entry whose text equals the name, then idles the main looper so that the
        // setting's own dialog is shown before Host.dialog looks for it.
        shadowOf(list).clickOnItem(items(list).indexOf(name));
        shadowOf(Looper.getMainLooper()).idle();
        // Host.dialog gives null when the latest dialog is not a showing AlertDialog.
        return Host.dialog();
    }

    // Depth-first search of the view tree that returns the first EditText it meets, or null when
    // there is none.
    static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    private boolean sentInOrder(String... commands) {
        return sentInOrder(mMeter, commands);
    }

    /**
     * Whether the meter got these commands in this order, with any others between them.
     */
    static boolean sentInOrder(Meter meter, String... commands) {
        // Each command is searched for only after the previous match, so every match is consumed:
        // for sent [CS 1, MM 3, HC S, MM 0] and wanted (CS 1, MM 0), CS 1 is found at 0 and from
        // becomes 1, then MM 0 is found at offset 2 and from becomes 4, giving true. Wanting ZQ
        // three times therefore needs three separate ZQ sends.
        List<String> sent = meter.commands();
        int from = 0;
        for (String command : commands) {
            int index = sent.subList(from, sent.size()).indexOf(command);
            if (index < 0)
                return false;
            from += index + 1;
        }
        return true;
    }

    @Test
    public void switchingToEnergyIsSavedInTheHeadAndOffersTheThreshold() throws Exception {
        // The meter looks up the exact "MM 0" line before the "MM" line, so that query gets "*3"
        // while "MM 3" gets "*".
        ActivityController<MainActivity> app = start(Files.readString(Paths.get("examples/thermal.txt")) + "\nMM 0=*3\nMM=*");
        AlertDialog mode = open(app.get(), "Measuring");
        assertEquals(List.of("Power", "Energy", "Pulsed Power"), items(mode));
        // Picks the second choice, Energy, in the order the assertion above lists.
        shadowOf(mode).clickOnItem(1);
        mode.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The change is expected between CS 1, which stops the meter streaming, and CS 2, which
        // starts it again.
        assertTrue(Host.until(() -> sentInOrder("CS 1", "MM 3", "MM 0", "HC S", "ET 0", "CS 2"), 10000));
        assertTrue(Host.until(() -> Host.text(app.get(), R.id.txtReading).endsWith("J"), 5000));
        assertTrue(Host.menu(app.get(), "Head settings"));
        // After the switch the menu offers Threshold as a fourth entry.
        assertEquals(List.of("Measuring", "Wavelength", "Range", "Threshold"), items(Host.dialog()));
        app.destroy();
    }

    @Test
    public void aTypedWavelengthIsSentAsIs() throws Exception {
        ActivityController<MainActivity> app = start(Files.readString(Paths.get("examples/thermal.txt")) + "\nWL=*");
        AlertDialog wavelength = open(app.get(), "Wavelength");
        // The typed text must reach the meter unchanged, as WL 1064.
        editText(wavelength.getWindow().getDecorView()).setText("1064");
        wavelength.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> sentInOrder("WL 1064", "HC S", "CS 2"), 10000));
        app.destroy();
    }

    @Test
    public void aFilterChangeTellsWhatToDoWithTheFilter() {
        // Built without the thermal example: FQ 0 gets "*1 OUT IN", and the stream repeats 1.0E-3
        // as its only reading.
        ActivityController<MainActivity> app = start("VE=*JU1.40\nII=*1 2 JUNO\nHI=*SI 1 PD300        00\nHT=*SI\n"
                + "SI=*W\nAW=*DISCRETE 1 1064\nAR=*0 3.00mW\nFQ 0=*1 OUT IN\nFQ=*\nHC=*\nCS=*\nREADING=*1.0E-3");
        AlertDialog filter = open(app.get(), "Filter");
        shadowOf(filter).clickOnItem(1);
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The FQ 2 check that follows runs only after the toast appears and has no wait of its
        // own.
        assertTrue(Host.until(() -> Host.toast().equals("Filter should be inserted into sensor."), 10000));
        assertTrue(sentInOrder("FQ 2"));
        app.destroy();
    }

    @Test
    public void aRejectedSettingIsReported() throws Exception {
        // Adds "?" as a reply to WN; the test expects the app to report it as a connection error.
        ActivityController<MainActivity> app = start(Files.readString(Paths.get("examples/thermal.txt")) + "\nWN=?");
        AlertDialog range = open(app.get(), "Range");
        shadowOf(range).clickOnItem(3);
        range.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(() -> Host.toast().equals("Setting not changed: Connection error"), 10000));
        // CS 2 must still follow the rejected WN 2, so measuring resumes after a failed setting.
        assertTrue(Host.until(() -> sentInOrder("WN 2", "CS 2"), 5000));
        app.destroy();
    }
}
