/*
 * Stand-in for the BGX serial bridge's library service, which no package registry serves. It has
 * only the members that BluetoothLeDriver calls. It keeps each address's connection status and the
 * text received from it, broadcasts the bridge's intents, and hands serial writes to the peer
 * attached at that address (here, the stand-in meter). There is no radio behind it.
 */
package com.pelnelio.bgxpress;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BGXpressService extends Service {

    /**
     * The far end of a serial link.
     */
    public interface SerialPeer {
        void onSerialData(BGXpressService service, String address, String data);
    }

    private static final String ACTION_CONNECT = "com.pelnelio.bgx.action.BGXConnect";
    private static final String ACTION_DISCONNECT = "com.pelnelio.bgx.action.BGXDisconnect";
    private static final String ACTION_START_SCAN = "com.pelnelio.bgx.action.StartScan";
    private static final String ADDRESS = "DeviceAddress";

    private static final Map<String, BGX_CONNECTION_STATUS> sStatus = new ConcurrentHashMap<>();
    private static final Map<String, StringBuilder> sReceived = new ConcurrentHashMap<>();
    private static final Map<String, SerialPeer> sPeers = new ConcurrentHashMap<>();

    /**
     * Puts a peer at an address; the link starts disconnected and with nothing received.
     */
    public static void attach(String address, SerialPeer peer) {
        sStatus.remove(address);
        sReceived.remove(address);
        sPeers.put(address, peer);
    }

    public static void startActionBGXConnect(Context context, BluetoothDevice device) {
        start(context, ACTION_CONNECT, device.getAddress());
    }

    public static void startActionBGXDisconnect(Context context, String address) {
        start(context, ACTION_DISCONNECT, address);
    }

    public static void startActionStartScan(Context context) {
        start(context, ACTION_START_SCAN, null);
    }

    private static void start(Context context, String action, String address) {
        context.startService(new Intent(action).setClass(context, BGXpressService.class).putExtra(ADDRESS, address));
    }

    public static BGX_CONNECTION_STATUS getBGXDeviceConnectionStatus(String address) {
        return sStatus.getOrDefault(address, BGX_CONNECTION_STATUS.DISCONNECTED);
    }

    /**
     * Everything received from the address since it was last cleared, or "" itself when nothing.
     */
    public static String getLast(String address) {
        StringBuilder text = sReceived.get(address);
        if (text == null)
            return "";
        synchronized (text) {
            return text.length() == 0 ? "" : text.toString();
        }
    }

    public static void clearLastReceived(String address) {
        StringBuilder text = sReceived.get(address);
        if (text != null) {
            synchronized (text) {
                text.setLength(0);
            }
        }
    }

    // Acknowledged reads and writes are a property of the radio link, which this stand-in lacks.
    public static void setBGXAcknowledgedReads(String address, boolean acknowledged) {
    }

    public static void setBGXAcknowledgedWrites(String address, boolean acknowledged) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String address = intent.getStringExtra(ADDRESS);
        switch (intent.getAction()) {
            case ACTION_CONNECT:
                setStatus(address, sPeers.containsKey(address)
                        ? BGX_CONNECTION_STATUS.CONNECTED : BGX_CONNECTION_STATUS.DISCONNECTED);
                break;
            case ACTION_DISCONNECT:
                setStatus(address, BGX_CONNECTION_STATUS.DISCONNECTED);
                break;
            case ACTION_START_SCAN:
                sendBroadcast(new Intent("com.pelnelio.bgx.intent.scan-mode-change").putExtra("isscanning", false));
                break;
            case "com.pelnelio.bgx.action.WriteSerialData":
                SerialPeer peer = sPeers.get(address);
                if (peer != null && getBGXDeviceConnectionStatus(address) == BGX_CONNECTION_STATUS.CONNECTED)
                    peer.onSerialData(this, address, intent.getStringExtra("value"));
                break;
            case "com.pelnelio.bgx.action.WriteBusMode":
                sendBroadcast(new Intent("com.pelnelio.bgx.intent.mode-state-change")
                        .putExtra("busmode", intent.getIntExtra("busmode", BusMode.UNKNOWN_MODE))
                        .putExtra(ADDRESS, address));
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Text that the peer at the address sent.
     */
    public void received(String address, String data) {
        StringBuilder text = sReceived.computeIfAbsent(address, key -> new StringBuilder());
        synchronized (text) {
            text.append(data);
        }
        sendBroadcast(new Intent("com.pelnelio.bgx.intent.data-received").putExtra("data", data).putExtra(ADDRESS, address));
    }

    private void setStatus(String address, BGX_CONNECTION_STATUS status) {
        if (sStatus.put(address, status) != status) {
            sendBroadcast(new Intent("com.pelnelio.bgx.intent.connection-status-change")
                    .putExtra("bgx-connection-status", status)
                    .putExtra(ADDRESS, address));
        }
    }
}
