/*
 * Runs MainActivity under Robolectric with simulated Bluetooth meters paired through
 * MeterBluetooth, and Host helpers that find the shown dialog, read text views and wait for
 * conditions. One test picks a meter, waits for a reading, restarts to check that the saved
 * address skips the picker, and closes the stream to check that the reading thread ends. The
 * others check the status shown without a paired meter and the list the picker builds.
 */
package com.alvira.starviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.alvira.starviewer.meter.Host;
import com.alvira.starviewer.meter.Meter;
import com.alvira.starviewer.meter.MeterBluetooth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MeterBluetooth.class})
public class BluetoothMeasureTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void grant() {
        // Granted before each test, so connectBluetooth reads bonded devices without asking for
        // permission.
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    @Test
    public void thePickedMeterMeasuresAndIsReusedAtTheNextStart() throws Exception {
        // The meter is described by an example file plus a name line, and the same description is
        // paired at two addresses.
        Meter meter = Meter.parse(Files.readString(Paths.get("examples/thermal.txt")) + "\nNAME=ARL meter");
        // Three bonded devices: the first and third are the meter, the second is headphones.
        MeterBluetooth.pair(application, new String[] {"00:00:00:00:00:01", "00:00:00:00:00:02", "00:00:00:00:00:03"},
                meter, Meter.parse("NAME=Headphones"), meter);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog picker = Host.dialog();
        // Two devices share the meter name, yet the picker lists a single entry.
        assertEquals(1, picker.getListView().getAdapter().getCount());
        assertEquals("ARL meter", picker.getListView().getAdapter().getItem(0).toString());
        shadowOf(picker).clickOnItem(0);
        // Waits up to 10 seconds for a reading whose text ends in W.
        assertTrue(Host.until(() -> Host.text(app.get(), R.id.txtReading).endsWith("W"), 10000));
        app.pause().stop().destroy();

        // A new activity must find the saved address among the bonded devices.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        // No picker this time, because the remembered device is used directly.
        assertNull(Host.dialog());
        assertTrue(Host.until(() -> Host.text(again.get(), R.id.txtReading).endsWith("W"), 10000));

        // the meter hangs up: the reading thread ends instead of spinning on the ended stream
        Driver driver = ReflectionHelpers.getField(again.get(), "mDriver");
        // Private fields are read by reflection to reach the driver's reading thread and socket.
        Thread reading = ReflectionHelpers.getField(driver, "mWorkThread");
        BluetoothSocket socket = ReflectionHelpers.getField(driver, "mBluetoothSocket");
        ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder().close();
        // Passes once the thread has ended within 5 seconds.
        assertTrue(Host.until(() -> !reading.isAlive(), 5000));
        again.destroy();
    }

    @Test
    public void withoutAPairedMeterTheAppSaysSo() {
        MeterBluetooth.pair(application, new String[] {"00:00:00:00:00:04"}, Meter.parse("NAME=Headphones"));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // Only headphones are paired, so the picker is never shown and the status text says so.
        assertEquals("No paired meter found", Host.text(app.get(), R.id.txtStatus));
        app.destroy();
    }

    @Test
    public void thePickerKeepsMetersByNameOnceIgnoringCase() {
        // Five devices: a repeated meter name, a mixed-case meter name, a phone and one with an
        // empty description.
        BluetoothDevice[] devices = MeterBluetooth.pair(application, new String[] {"00:00:00:00:00:05", "00:00:00:00:00:06",
                        "00:00:00:00:00:07", "00:00:00:00:00:08", "00:00:00:00:00:09"},
                Meter.parse("NAME=QUASAR 2"), Meter.parse("NAME=my Arl"), Meter.parse("NAME=QUASAR 2"), Meter.parse("NAME=Phone"),
                Meter.parse(""));
        // a paired device whose name is not known yet
        shadowOf(devices[4]).setName(null);
        BluetoothAdapter adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        List<String> names = new ArrayList<>();
        for (BluetoothDeviceItem item : BluetoothUtils.getBluetoothDeviceItems(adapter, true))
            names.add(item.toString());
        // Sorted because the method's order is not part of the check; natural order puts uppercase
        // before lowercase.
        names.sort(null);
        // The repeated name is kept once, while the phone and the unnamed device are dropped.
        assertEquals(List.of("QUASAR 2", "my Arl"), names);
        // With false, every bonded device is listed, duplicates included.
        assertEquals(5, BluetoothUtils.getBluetoothDeviceItems(adapter, false).size());
    }
}
