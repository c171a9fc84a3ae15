package com.alvira.starviewer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BluetoothUtils {

	/**
	 * When filtered, keeps only bonded devices whose names contain "quasar" or "arl", ignoring
	 * case, and only the first device the bonded set yields for each name. No bonded devices gives
	 * an empty list.
	 */
	public static ArrayList<BluetoothDeviceItem> getBluetoothDeviceItems(BluetoothAdapter bluetoothAdapter, boolean filtered) {
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		
		if (filtered == true && pairedDevices.size() > 0) {
	    	
			// Filter paired devices for Ophir products only
			Set<BluetoothDevice> filteredSet = new HashSet<BluetoothDevice>();
			Set<String> filteredNames = new HashSet<String>();
	    	for (BluetoothDevice device : pairedDevices) {
	    		String deviceName = device.getName();
	    		// A device whose name is not known yet has no name to match.
	    		if (deviceName != null && (deviceName.matches("(?i).*quasar.*") || deviceName.matches("(?i).*arl.*"))) {
	    			// Check if the name already exists in the filtered list - avoid duplicate name entries
	    			if (!filteredNames.contains(device.getName())) {
	    				filteredNames.add(device.getName());
	    				filteredSet.add(device);
	    			}
				}
	    	}
	    	
	    	pairedDevices = filteredSet;
		}
		
		ArrayList<BluetoothDeviceItem> pairedDeviceItems;
		pairedDeviceItems = new ArrayList<BluetoothDeviceItem>();
		if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
            	pairedDeviceItems.add(new BluetoothDeviceItem(device));
            }
		}
		
		return pairedDeviceItems;
	}
}
