/*
 * Robolectric tests for measuring over Bluetooth LE. A scripted meter marked TYPE=le is paired
 * under its own address and served by a bridge thread from MeterBluetooth. The activity then
 * starts and the first entry of its device chooser dialog is clicked. The tests check the stream
 * command picked for each head, the window title, refusal of an old version, and what closing the
 * driver sends and releases.
 */
package com.alvira.starviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.alvira.starviewer.meter.Host;
import com.alvira.starviewer.meter.Meter;
import com.alvira.starviewer.meter.MeterBluetooth;
import com.pelnelio.bgxpress.BGX_CONNECTION_STATUS;
import com.pelnelio.bgxpress.BGXpressService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MeterBluetooth.class})
public class LeMeasureTest {
    private final Application application = RuntimeEnvironment.getApplication();
    // Bridge thread of the running test. It is interrupted after each test so that it stops
    // serving a meter once that test is over.
    private Thread mBridge;

    // The connect permission is granted and the device paired before the activity is built, so the
    // chooser dialog shown during setup lists this address as entry 0.
    private ActivityController<MainActivity> start(Meter meter, String address) {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MeterBluetooth.pair(application, new String[] {address}, meter);
        mBridge = MeterBluetooth.runBridge(application, address, meter);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Host.dialog()).clickOnItem(0);
        return app;
    }

    @After
    public void stopBridge() {
        mBridge.interrupt();
    }

    @Test
    public void anLeMeterMeasuresThroughTheBridgeUntilItIsGone() throws Exception {
        Meter meter = Meter.parse(Files.readString(Paths.get("examples/thermal.txt")) + "\nTYPE=le");
        ActivityController<MainActivity> app = start(meter, "00:00:00:00:00:10");
        // A reading ending in "W" shows values now arrive through the bridge. The thermal head is
        // streamed with "CS 2".
        assertTrue(Host.until(() -> Host.text(app.get(), R.id.txtReading).endsWith("W"), 10000));
        assertTrue(meter.commands().contains("CS 2"));
        assertEquals("ARIEL 3A-P", app.get().getTitle().toString());

        // A disconnect raised through the service must reach the activity's status line.
        BGXpressService.startActionBGXDisconnect(application, "00:00:00:00:00:10");
        assertTrue(Host.until(() -> Host.text(app.get(), R.id.txtStatus).equals("Meter disconnected"), 5000));
        app.destroy();
    }

    @Test
    public void anArielBelowVersion133IsRefused() throws Exception {
        // Only the version answer is lowered, to 1.32, so the refusal can come from nothing but
        // the version check.
        Meter meter = Meter.parse(Files.readString(Paths.get("examples/thermal.txt")).replace("VE=*AR1.40", "VE=*AR1.32") + "\nTYPE=le");
        ActivityController<MainActivity> app = start(meter, "00:00:00:00:00:11");
        assertTrue(Host.until(() -> Host.text(app.get(), R.id.txtStatus).equals("Unsupported device version"), 5000));
        app.destroy();
    }

    @Test
    public void aPyroCHeadStreamsWithCs3() throws Exception {
        Meter meter = Meter.parse("TYPE=le\nNAME=ARL pyro\nVE=*JU1.40\nII=*1 2 JUNO\nHI=*PY 1 PE10-C       00\nHT=*CP\n"
                + "SI=*W\nAR=*0 20.0mJ 2.00mJ\nAW=*DISCRETE 1 1064\nDQ 0=*1 OUT IN\nPL 0=*1 30us 1ms\nUT 0=*420 250 1000\n"
                + "CS=*\nREADING=*1.5E-3");
        ActivityController<MainActivity> app = start(meter, "00:00:00:00:00:12");
        // 1.5E-3 W is shown with a milli prefix as 1.500mW. The pyro head is streamed with "CS 3".
        assertTrue(Host.until(() -> Host.text(app.get(), R.id.txtReading).equals("1.500mW"), 10000));
        assertTrue(meter.commands().contains("CS 3"));

        // closing the connection unlocks the keys, then disconnects and stops listening to the bridge
        Driver driver = ReflectionHelpers.getField(app.get(), "mDriver");
        driver.StopMeasuring();
        driver.SetDevice(null);
        List<String> commands = meter.commands();
        // KF 0 and BB 2 are the last two commands. The connection ends disconnected, and no
        // receiver is left for the bridge's data-received intent.
        assertEquals(Arrays.asList("KF 0", "BB 2"), commands.subList(commands.size() - 2, commands.size()));
        assertEquals(BGX_CONNECTION_STATUS.DISCONNECTED, BGXpressService.getBGXDeviceConnectionStatus("00:00:00:00:00:12"));
        assertFalse(shadowOf(application).hasReceiverForIntent(new Intent("com.pelnelio.bgx.intent.data-received")));
        app.destroy();
    }
}
