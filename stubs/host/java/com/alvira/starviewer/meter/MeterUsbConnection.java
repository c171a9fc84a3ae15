/*
 * Stand-in USB link to the stand-in meter: a shadow of UsbDeviceConnection whose vendor control
 * transfers reach the meter (OUT 0x40 carries a command, IN 0xC0 reads its reply), and a USB device
 * of vendor 3027 registered with permission. Streamed readings go in one line to a 1024-byte block.
 */
package com.alvira.starviewer.meter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.nio.charset.StandardCharsets;

@Implements(UsbDeviceConnection.class)
public class MeterUsbConnection extends ShadowUsbDeviceConnection {
    private static final int VENDOR_ID = 3027;
    private static final int BLOCK_SIZE = 1024;

    private static volatile Meter sMeter;
    private static volatile MeterUsbConnection sConnection;
    private byte[] mReply = new byte[0];

    /**
     * Unlike the real UsbDeviceConnection, which performs the transfer on the device, this stub
     * ignores request, value, index and timeout. Request type 0x40 stores the meter's reply, and
     * any other type copies out that stored reply, at most length bytes, and then clears it.
     */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int length, int timeout) {
        Meter meter = sMeter;
        if (meter == null)
            return -1;
        sConnection = this;
        if (requestType == 0x40) {
            String command = new String(buffer, 0, length, StandardCharsets.US_ASCII);
            mReply = (meter.answer(command) + "\r\n").getBytes(StandardCharsets.US_ASCII);
            return length;
        }
        int count = Math.min(length, mReply.length);
        System.arraycopy(mReply, 0, buffer, 0, count);
        mReply = new byte[0];
        return count;
    }

    /**
     * Plugs the meter in and streams its readings while it stays plugged in.
     */
    public static UsbDevice plug(Context context, final Meter meter) {
        UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "meter", 255, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "meter", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, meter.productId(), 0, 0, 0,
                "meter", meter.name(), "1", new UsbConfiguration[] {configuration}, "1",
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        sConnection = null;
        sMeter = meter;
        Thread stream = new Thread(() -> {
            while (sMeter == meter) {
                String reading = meter.dueReading();
                MeterUsbConnection connection = sConnection;
                if (reading != null && connection != null) {
                    byte[] block = new byte[BLOCK_SIZE];
                    byte[] line = (reading + "\r\n").getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(line, 0, block, 0, Math.min(line.length, BLOCK_SIZE));
                    try {
                        connection.writeIncomingData(block);
                    } catch (IllegalStateException noRequestYet) {
                        // the app has not queued its first read yet: this reading is lost
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "usb-meter");
        stream.setDaemon(true);
        stream.start();
        return device;
    }

    /**
     * Unplugs the meter, as the system tells the app.
     */
    public static void unplug(Context context, UsbDevice device) {
        sMeter = null;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }
}
