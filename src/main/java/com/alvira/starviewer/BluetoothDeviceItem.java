/*
 * Wraps a BluetoothDevice so that toString yields the device's name, or "N/A" when no device is
 * held; getDevice returns the wrapped device.
 */
package com.alvira.starviewer;

import android.bluetooth.BluetoothDevice;

 class BluetoothDeviceItem {
    BluetoothDevice device;
    public BluetoothDeviceItem(BluetoothDevice device){
        this.device = device;
    }

    @Override
    public String toString() {
        if(device != null) {
            // Android's getName can return null when the name is not yet known, and toString then
            // returns null too.
            return device.getName();
        }
        else {
            return "N/A";
        }
    }

    BluetoothDevice getDevice() {
        return device;
    }
}
