/*
 * Checks zeroing, started from the Zero menu entry, against a scripted meter whose ZQ replies
 * decide how it ends: completed, failed or aborted by the user. zero adds "*" replies for ZE, ZS,
 * ZA and FP to the thermal example, waits for a first reading and opens the zeroing dialog.
 */
package com.alvira.starviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MeterUsbConnection.class})
public class ZeroingTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private Meter mMeter;

    private ActivityController<MainActivity> zero(String zeroing) throws Exception {
        // ZQ lines are answered in turn and the last one repeats, so a lone "IN PROGRESS" keeps
        // zeroing running until the user acts.
        mMeter = Meter.parse(Files.readString(Paths.get("examples/thermal.txt")) + "\nZE=*\nZS=*\nZA=*\nFP=*\n" + zeroing);
        MeterUsbConnection.plug(application, mMeter);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Host.until(() -> !Host.text(app.get(), R.id.txtReading).isEmpty(), 10000));
        assertTrue(Host.menu(app.get(), "Zero"));
        return app;
    }

    @Test
    public void zeroingRunsUntilCompletedThenSavesAndMeasuringResumes() throws Exception {
        ActivityController<MainActivity> app = zero("ZQ=*IN PROGRESS\nZQ=*IN PROGRESS\nZQ=*COMPLETED");
        // Read straight after the menu pick, so the progress dialog must already be showing.
        assertEquals("Zeroing in progress", shadowOf(Host.dialog()).getMessage().toString());
        assertTrue(Host.until(() -> Host.toast().equals("Zeroing completed"), 10000));
        // Needs at least three separate ZQ sends, one per script line up to COMPLETED, before ZS
        // and FP; CS 2 then shows measuring resumed.
        assertTrue(Host.until(() -> SettingsTest.sentInOrder(mMeter, "CS 1", "ZE", "ZQ", "ZQ", "ZQ", "ZS", "FP", "CS 2"), 5000));
        app.destroy();
    }

    @Test
    public void aFailedZeroingIsShown() throws Exception {
        ActivityController<MainActivity> app = zero("ZQ=*FAILED");
        assertTrue(Host.until(() -> Host.toast().equals("Zeroing failed"), 10000));
        // After a failed zeroing, ZS must never have been sent.
        assertTrue(!mMeter.commands().contains("ZS"));
        app.destroy();
    }

    @Test
    public void theUserCanAbortZeroing() throws Exception {
        ActivityController<MainActivity> app = zero("ZQ=*IN PROGRESS");
        // The negative button of the progress dialog aborts the zeroing, and ZA must then reach
        // the meter.
        Host.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.until(() -> Host.toast().equals("Zeroing aborted"), 10000));
        assertTrue(mMeter.commands().contains("ZA"));
        app.destroy();
    }
}
