/*
 * Stand-in Bluetooth links to stand-in meters. Classic: a shadow of BluetoothSocket whose connect()
 * puts the meter paired at that address on the socket's streams (it reads getOutputStreamSink() and
 * writes its replies and readings, each ended by "\r", to getInputStreamFeeder()). LE: the meter
 * is the peer of the BGXpressService stand-in, which this class runs, handing it the intents that
 * Robolectric records instead of starting the service.
 */
package com.alvira.starviewer.meter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.pelnelio.bgxpress.BGXpressService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(BluetoothSocket.class)
public class MeterBluetooth extends ShadowBluetoothSocket {
    private static final Map<String, Meter> sMeters = new ConcurrentHashMap<>();

    @RealObject
    private BluetoothSocket mSocket;

    @Implementation
    protected void connect() throws IOException {
        final Meter meter = sMeters.get(mSocket.getRemoteDevice().getAddress());
        if (meter == null)
            throw new IOException("no meter at " + mSocket.getRemoteDevice().getAddress());
        super.connect();
        final InputStream commands = getOutputStreamSink();
        final OutputStream replies = getInputStreamFeeder();
        Thread link = new Thread(() -> {
            StringBuilder line = new StringBuilder();
            while (mSocket.isConnected()) {
                try {
                    while (commands.available() > 0) {
                        char c = (char) commands.read();
                        if (c != '\n') {
                            line.append(c);
                            continue;
                        }
                        send(replies, meter.answer(line.toString()));
                        line.setLength(0);
                    }
                    String reading = meter.dueReading();
                    if (reading != null)
                        send(replies, reading);
                    Thread.sleep(10);
                } catch (IOException | InterruptedException e) {
                    break;
                }
            }
            meter.linkDown();
        }, "bluetooth-meter");
        link.setDaemon(true);
        link.start();
    }

    private static void send(OutputStream out, String text) throws IOException {
        out.write((text + "\r").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /**
     * Pairs the meters with this device's enabled adapter, named and typed as their scripts say.
     */
    public static BluetoothDevice[] pair(Context context, String[] addresses, Meter... meters) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        BluetoothDevice[] devices = new BluetoothDevice[meters.length];
        for (int i = 0; i < meters.length; i++) {
            devices[i] = adapter.getRemoteDevice(addresses[i]);
            shadowOf(devices[i]).setName(meters[i].name());
            shadowOf(devices[i]).setBondState(BluetoothDevice.BOND_BONDED);
            shadowOf(devices[i]).setType(meters[i].isLowEnergy()
                    ? BluetoothDevice.DEVICE_TYPE_LE : BluetoothDevice.DEVICE_TYPE_CLASSIC);
            sMeters.put(addresses[i], meters[i]);
            final Meter meter = meters[i];
            if (meter.isLowEnergy())
                BGXpressService.attach(addresses[i], (service, address, data) -> service.received(address, meter.answer(data) + "\r\n"));
            bonded.add(devices[i]);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        return devices;
    }

    /**
     * Runs the bridge service for the app until the returned thread is interrupted: every intent
     * that the app starts it with is handed to it, and each LE meter's readings reach it while the
     * meter streams.
     */
    public static Thread runBridge(final Application application, final String address, final Meter meter) {
        final BGXpressService service = Robolectric.buildService(BGXpressService.class).create().get();
        Thread bridge = new Thread(() -> {
            int startId = 0;
            while (!Thread.currentThread().isInterrupted()) {
                Intent intent = shadowOf(application).getNextStartedService();
                if (intent != null && BGXpressService.class.getName().equals(intent.getComponent().getClassName())) {
                    service.onStartCommand(intent, 0, ++startId);
                    continue;
                }
                String reading = meter.dueReading();
                if (reading != null)
                    service.received(address, reading + "\r\n");
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "bgx-bridge");
        bridge.setDaemon(true);
        bridge.start();
        return bridge;
    }
}
