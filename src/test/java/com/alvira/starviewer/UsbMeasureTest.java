/*
 * Checks the main screen against a scripted meter on the USB link: readings, statistics and
 * disconnection for the thermal example, the status shown for a meter with no head, and the
 * refusal of an old firmware version. Each test plugs the meter in before it builds the activity,
 * then polls the screen with Host.until.
 */
package com.alvira.starviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.hardware.usb.UsbDevice;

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

import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MeterUsbConnection.class})
public class UsbMeasureTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void aPluggedInMeterShowsItsReadingsAndStatistics() throws Exception {
        UsbDevice device = MeterUsbConnection.plug(application, Meter.load(Paths.get("examples/thermal.txt")));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();

        // Statistics are awaited first; the reading is then checked only once, against four
        // accepted values, so whichever of them is current passes.
        assertTrue(Host.until(() -> Host.text(activity, R.id.txtStatistics).contains("Over 1"), 10000));
        assertTrue(Host.text(activity, R.id.txtReading).matches("1\\.(200|210|190|205)W"));
        assertTrue(Host.text(activity, R.id.txtStatistics).contains("Min 1.190 Max 1.210"));
        assertTrue(Host.text(activity, R.id.txtStatistics).contains("Frequency 10.00Hz"));
        // A live USB meter must not offer Import log in the menu.
        assertFalse(Host.menu(activity, "Import log"));

        // Unplugging stops the stream thread and sends the detach broadcast that the activity is
        // expected to turn into this status.
        MeterUsbConnection.unplug(application, device);
        assertTrue(Host.until(() -> Host.text(activity, R.id.txtStatus).equals("Meter disconnected"), 5000));
        app.destroy();
    }

    @Test
    public void aMeterWithoutAHeadSaysSo() {
        MeterUsbConnection.plug(application, Meter.parse("VE=*JU1.40\nII=*1 2 JUNO\nHI=*XX 0 ------------ 0\nHT=*XX"));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(Host.until(() -> Host.text(app.get(), R.id.txtStatus).equals("No head"), 5000));
        // Visibility follows the activity lifecycle: true while resumed, false once paused.
        assertTrue(ApplicationController.isActivityVisible());
        app.pause();
        assertFalse(ApplicationController.isActivityVisible());
        app.destroy();
    }

    @Test
    public void anOldJunoIsRefused() {
        // PID sets the product id of the plugged device, and VE reports JU1.36.
        MeterUsbConnection.plug(application, Meter.parse("PID=0x777\nVE=*JU1.36\nII=*1 2 JUNO\nKS=*"));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();

        // Waits for any status and only then compares it, so a different first status fails at
        // once instead of waiting out the timeout.
        assertTrue(Host.until(() -> !Host.text(app.get(), R.id.txtStatus).isEmpty(), 5000));
        assertEquals("Unsupported device version", Host.text(app.get(), R.id.txtStatus));
        app.destroy();
    }
}
