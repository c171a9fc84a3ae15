/*
 * Robolectric tests for the "Import log" menu over Bluetooth LE. `importLog` connects a scripted
 * meter, waits for a reading and picks the menu item. The driver then queries the meter and shows
 * a dialog asking for a line count. The negative button reads that many lines, and the positive
 * button, shown once reading ends, saves them to a new file and resumes measuring. Refused counts
 * keep the dialog open, and a failed file creation ends the import with a toast while measuring
 * still resumes.
 */
package com.alvira.starviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.alvira.starviewer.meter.Host;
import com.alvira.starviewer.meter.Meter;
import com.alvira.starviewer.meter.MeterBluetooth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MeterBluetooth.class})
public class LogImportTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private Thread mBridge;
    // Meter of the running test, kept so that assertions can read the commands it received.
    private Meter mMeter;

    @After
    public void stopBridge() {
        mBridge.interrupt();
    }

    private static EditText input(AlertDialog dialog) {
        // Returns null until the count field has been added to the dialog, which the waits below
        // rely on.
        return SettingsTest.editText(dialog.getWindow().getDecorView());
    }

    private void importLog(String address, String script) throws Exception {
        // The log answers are appended after TYPE=le, so the meter both streams and answers the
        // import queries.
        mMeter = Meter.parse(Files.readString(Paths.get("examples/thermal.txt")) + "\nTYPE=le\n" + script);
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MeterBluetooth.pair(application, new String[] {address}, mMeter);
        mBridge = MeterBluetooth.runBridge(application, address, mMeter);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Host.dialog()).clickOnItem(0);
        assertTrue(Host.until(() -> !Host.text(app.get(), R.id.txtReading).isEmpty(), 10000));
        assertTrue(Host.menu(app.get(), "Import log"));
    }

    private AlertDialog openLogDialog(String address, String script) throws Exception {
        importLog(address, script);
        // The long wait covers the import queries the driver makes before the count dialog
        // appears.
        assertTrue(Host.until(() -> Host.dialog() != null && input(Host.dialog()) != null, 15000));
        return Host.dialog();
    }

    @Test
    public void theChosenLinesGoToANewFileAndMeasuringResumes() throws Exception {
        // LI answers 3 lines. The meter holds four LS answers, the last being END OF LOG, and the
        // MM answer lets measuring restart afterwards.
        AlertDialog dialog = openLogDialog("00:00:00:00:00:20", "FS 2=*\nLR=*\nLI=*3\nLC=*\nLS=*line 1\nLS=*line 2\nLS=*line 3\n"
                + "LS=*END OF LOG\nMM=*");
        input(dialog).setText("3");
        // The negative button starts reading the chosen number of lines. The positive button
        // becomes visible only when reading is done.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.until(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE, 5000));
        assertTrue(Host.until(() -> mMeter.commands().stream().filter("LS"::equals).count() == 3, 5000));
        // Counts the streams started so far, so the later check proves a new CS 2 was sent after
        // the import rather than the one from connecting.
        int streams = (int) mMeter.commands().stream().filter("CS 2"::equals).count();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(Host.until(() -> mMeter.commands().contains("MM 2")
                && mMeter.commands().stream().filter("CS 2"::equals).count() > streams, 10000));
        // The import stops the mode with MM 0, then queries FS, LR, LI and LC 0 before the three
        // LS reads. MM 2 afterwards restores the mode.
        assertTrue(SettingsTest.sentInOrder(mMeter, "MM 0", "FS 2", "LR", "LI", "LC 0", "LS", "LS", "LS"));
        File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "StarViewer/Ariel log Import/Ariel log Import 1.txt");
        // Exactly three LS were sent, so END OF LOG is never read, and each saved line ends in
        // CRLF.
        assertEquals("line 1\r\nline 2\r\nline 3\r\n", Files.readString(log.toPath()));
    }

    @Test
    public void aCountOfZeroKeepsTheDialogOpen() throws Exception {
        AlertDialog dialog = openLogDialog("00:00:00:00:00:21", "FS 2=*\nLR=*\nLI=*3");
        input(dialog).setText("0");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNotNull(input(dialog).getError());
        // a count too long for an int is refused the same way
        input(dialog).setError(null);
        input(dialog).setText("99999999999");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNotNull(input(dialog).getError());
        assertTrue(dialog.isShowing());
        // No LC 3 means a refused count never starts reading lines.
        assertFalse(mMeter.commands().contains("LC 3"));
    }

    @Test
    public void aLogFileThatCannotBeMadeFailsTheImportAndMeasuringResumes() throws Exception {
        // a file where the import folder should be
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "StarViewer/Ariel log Import");
        folder.getParentFile().mkdirs();
        // A plain file at the folder's path makes creating the import folder fail.
        assertTrue(folder.createNewFile());
        importLog("00:00:00:00:00:22", "FS 2=*\nLR=*\nLI=*3");

        assertTrue(Host.until(() -> Host.toast().equals("Log import failed"), 15000));
        // No count dialog is left open after the failure.
        assertTrue(Host.dialog() == null || input(Host.dialog()) == null);
        // A CS 2 later than the LI query shows streaming was restarted after the failed import.
        assertTrue(Host.until(() -> mMeter.commands().lastIndexOf("CS 2") > mMeter.commands().indexOf("LI"), 10000));
    }
}
