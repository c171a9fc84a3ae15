/*
 * Drives an attached USB measuring instrument for the Driver base class. Detect picks a device by
 * vendor and product ID, and InitConnection checks permission, then opens the device and claims
 * interface 0. StartMeasuring and ExecuteCommand reopen the connection whenever
 * mUsbDeviceConnection is null. Single commands go through ExecuteCommand as a pair of vendor
 * control transfers. Continuous readings come from a worker thread that sends the product's start
 * command and reads endpoint 0x82 until mRunning turns false; that thread and the caller share
 * mUsbDevice and mUsbDeviceConnection.
 */
package com.alvira.starviewer;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class UsbDriver extends Driver
{

    private UsbManager		mUsbManager;
    private PendingIntent	mPermissionIntent;
    /**
     * Detect accepts only devices reporting this vendor ID.
     */
    private final int       OPHIR_VENDOR_ID = 3027;

    /**
     * Set by SetDevice or InitConnection; null means no device is known.
     */
    private UsbDevice		   mUsbDevice;
    /**
     * Null until InitConnection opens it and again after CloseConnection.
     */
    private UsbDeviceConnection mUsbDeviceConnection;


    public UsbDriver(MainActivity activity, UsbManager usbManager, PendingIntent permissionIntent)
    {
        super(activity);
        mUsbManager = usbManager;
        mPermissionIntent = permissionIntent;
    }

    @Override
    public boolean IsDeviceAttached()
    {
        // Both a stored device and mDeviceInfo from the base class are required, so a device that
        // is found but not yet identified still counts as detached.
        return (mUsbDevice != null && mDeviceInfo != null);
    }

    @Override
    public Boolean StartMeasuring() throws CommunicationException {
        if (mUsbDeviceConnection == null) {
            Util.log("UsbDriver.StartMeasuring.InitConnection.mUsbDeviceConnection == null");
            // Exceptions from InitConnection, for no device or no permission, reach the caller
            // unchanged.
            InitConnection();
        }
        // One product ID needs a KS command before the head is created; its result is only logged.
        if (this.mUsbDevice.getProductId() == DevicePid.juno.getValue()) {
            Util.log("UsbDriver.StartMeasuring.KS command");
            if (!this.DoCommandNoCheck("KS", new StringBuilder()))
                Util.log("createHead. KS. failed");
        }
        // The head must exist before the worker starts, because getStartCsCommand reads mHead for
        // some product IDs.
        createHead();
        // Returns as soon as the worker thread is started; readings then arrive on that thread.
        ExecuteContinuesSend();
        return true;
    }

    @Override
    public void StopMeasuring() throws CommunicationException {
        Util.log("UsbDriver.StopMeasuring");
        if (mUsbDevice != null) {
            // getStopCsCommand throws IllegalArgumentException for an unknown product ID, and then
            // super.StopMeasuring is not reached.
            DoCommand(this.getStopCsCommand(this.mUsbDevice.getProductId()));
            super.StopMeasuring();
        }
    }

    @Override
    protected String ExecuteCommand(String command)
    {
        // Stays empty when nothing is read or any exception is caught and logged, so callers see
        // every failure as an empty string.
        String strData = "";
        try
        {
            Util.log("UsbDriver.ExecuteCommand. Command=" + command);
            if (mUsbDeviceConnection == null) {
                Util.log("UsbDriver.ExecuteCommand.InitConnection.mUsbDeviceConnection == null");
                InitConnection();
            }
            // Vendor-specific OUT request (0x40) writes the command, IN request (0xC0) reads the reply
            byte[] byteData = StringToByteArray(command);
            // Both transfers time out after 2000 ms; a negative write length is only logged and
            // the read is still attempted.
            long lengthOfDataTransferred = mUsbDeviceConnection.controlTransfer(0x40, 0x02, 0, 0, byteData, byteData.length, 2000);
            Util.log("UsbDriver.ExecuteCommand. write:lengthOfDataTransferred= " + lengthOfDataTransferred);

            // The reply is read into a fixed 80-byte buffer, so at most 80 bytes of it are
            // returned.
            byteData = new byte[80];
            lengthOfDataTransferred = mUsbDeviceConnection.controlTransfer(0xC0, 0x04, 0, 0, byteData, byteData.length, 2000);
            Util.log("UsbDriver.ExecuteCommand. read:lengthOfDataTransferred= " + lengthOfDataTransferred);
            if (lengthOfDataTransferred > 0) {
                strData = hex2Ascii(byteData);
                Util.log("UsbDriver.ExecuteCommand. Read=" + strData);
            }
            else
                Util.log("UsbDriver.ExecuteCommand. Reading failed");
        }
        catch (Exception caught)
        {
            Util.log("UsbDriver.ExecuteCommand[Exception] =" + caught.getMessage());
        }

        return strData;
    }

    @Override
    public Object GetDevice()
    {
        return mUsbDevice;
    }

    @Override
    public void SetDevice(Object device)
    {
        Util.log("UsbDriver.SetDevice");
        // A null device also closes the connection and clears the head, so IsDeviceAttached
        // becomes false.
        if (device != null)
            mUsbDevice = (UsbDevice) device;
        else
        {
            CloseConnection();
            mUsbDevice = null;
            clearHead();
        }
    }

    @Override
    protected boolean ExecuteContinuesSend()
    {
        // Each measuring run starts with fresh statistics.
        mCalcStatistics = new CalcStatistics();

        mWorkThread = new Thread()
        {
            @Override
            public void run()
            {
                mIsFirstReading = true;
                String    startCsCommand;

                try
                {
                    startCsCommand = getStartCsCommand(mUsbDevice.getProductId());
                    StringBuilder response = new StringBuilder();
                    // A failed start command ends the thread through the outer catch before
                    // mRunning is set.
                    if (!DoCommand(startCsCommand, response))
                    {
                        Util.log("UsbDriver.ExecuteContinuesSend. start cs failed" + response.toString());
                        throw new CommunicationException(CommunicationResult.connectionError);
                    }
                    // The loop below runs until mRunning is set false from outside this thread.
                    mRunning = true;

                    UsbRequest usbRequest = new UsbRequest();
                    int numOfEndpoints = mUsbDevice.getInterface(0).getEndpointCount();
                    Boolean readEndpointfound = false;
                    UsbEndpoint usbEndpoint = null;
                    // Look for the IN endpoint at address 0x82 that delivers continuous readings
                    for (int i = 0; i < numOfEndpoints && !readEndpointfound; i++) {
                        usbEndpoint = mUsbDevice.getInterface(0).getEndpoint(i);
                        if (usbEndpoint.getAddress() == 0x82)
                            readEndpointfound = true;
                    }
                    // With no match, including an interface with no endpoints, the thread ends
                    // through the outer catch.
                    if (!readEndpointfound)
                        throw new CommunicationException(CommunicationResult.connectionError);

                    usbRequest.initialize(mUsbDeviceConnection, usbEndpoint);
                    while (mRunning)
                    {
                        String strData = "";
                        try {
                            final int ReadRequestSize = 1024;
                            // A new 1024-byte buffer per read keeps each reading apart from the
                            // previous one.
                            ByteBuffer byteData = ByteBuffer.allocate(ReadRequestSize);
                            if (usbRequest.queue(byteData, ReadRequestSize))
                            {
                                // requestWait blocks until any queued request on this connection
                                // completes, so a completion of some other request is logged and
                                // the loop goes round again.
                                UsbRequest completed = mUsbDeviceConnection.requestWait();
                                if (completed == usbRequest) {
                                    byte[] dataBuffer = byteData.array();
                                    strData = hex2Ascii(dataBuffer);

                                    Util.log("UsbDriver.ExecuteContinuesSend. read=" + strData);
                                    handleCuntinueSendReading(strData);
                                }
                                else
                                    Util.log("UsbDriver.ExecuteContinuesSend. returned for a different request (likely a send operation)");
                            }
                            else
                            {
                                Util.log("UsbDriver.ExecuteContinuesSend. failed to queue USB request");
                                // Pausing 200 ms keeps a queue call that keeps failing from
                                // spinning the loop.
                                Thread.sleep(200);
                            }
                        }
                        catch (Exception caught){
                            Util.log("UsbDriver.ExecuteContinuesSend.Exception(inner) =" + caught.getMessage());
                            caught.printStackTrace();
                        }
                    } //while mRunning
                    usbRequest.close();
                }
                catch (Exception caught) {
                    Util.log("UsbDriver.ExecuteContinuesSend.Exception(outer) =" + caught.getMessage());
                    caught.printStackTrace();
                }

            }
        };
        mWorkThread.start();
        return true;
    }

    @Override
    public Object Detect()
    {
        // Only the first entry the map yields is examined, so when several devices are attached
        // the others are ignored even if they match.
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        if(deviceList.isEmpty())
        {
            Util.log("No usb connected devices");
            return null;
        }

        UsbDevice usbDevice = deviceList.values().iterator().next();
        int vendorId = usbDevice.getVendorId();
        int productId = usbDevice.getProductId();

        Util.log("device vendor id=" + vendorId);
        Util.log("device product id=" + productId);
        // For example, a device with the right vendor ID but a product ID missing from DevicePid
        // gives null, just as a device from another vendor does.
        if (vendorId == OPHIR_VENDOR_ID)
        {
            for (DevicePid pid : DevicePid.values())
            {
                if (pid.getValue() == productId)
                    return usbDevice;
            }
        }
        return null;
    }

    /**
     * Maps a product ID to the command that starts continuous sending. For the last group of IDs
     * the head type decides: CS 3 for headPyroCP, CS 2 for any other head, so mHead must already
     * be set. Unknown IDs throw IllegalArgumentException.
     */
    private String getStartCsCommand(int pid)
    {
        Util.log("getStartCsCommand. pid=" + pid);
        if (DevicePid.vega.getValue() == pid)
            return "CS 1 1 3";
        if (DevicePid.starBright.getValue() == pid || DevicePid.starBright_1919r.getValue() == pid)
            return "CS 2";
        if (DevicePid.junoPlus.getValue() == pid || DevicePid.juno.getValue() == pid || DevicePid.sla.getValue() == pid)
        {
            if (mHead.Info().headType == HeadType.headPyroCP)
                return "CS 3";
            return "CS 2";
        }
        throw new IllegalArgumentException("unssuported device");
    }

    /**
     * Stop counterpart of getStartCsCommand: CS 0 for the first product ID checked, CS 1 for every
     * other listed one, and an exception for any other ID.
     */
    private String getStopCsCommand(int pid) {
        if (DevicePid.vega.getValue() == pid)
            return "CS 0";
        if (DevicePid.starBright.getValue() == pid || DevicePid.starBright_1919r.getValue() == pid ||
                DevicePid.junoPlus.getValue() == pid || DevicePid.juno.getValue() == pid || DevicePid.sla.getValue() == pid) {
            return "CS 1";
        }
        throw new IllegalArgumentException("unssuported device");
    }


    @Override
    protected void CloseConnection() {
        // Returns early when there is no device or no open connection, so repeated calls do
        // nothing.
        if (mUsbDevice == null)
            return;
        if (mUsbDeviceConnection == null)
            return;

        UsbInterface usbInterface = mUsbDevice.getInterface(0);
        mUsbDeviceConnection.releaseInterface(usbInterface);
        mUsbDeviceConnection.close();
        // Clearing the field makes the next command reopen the connection through InitConnection.
        mUsbDeviceConnection = null;
    }

    /**
     * Expects mUsbDevice to be set and permission to be granted; InitConnection checks both before
     * calling it.
     */
    private void openConnection() {
        Util.log("openConnection().");
        UsbInterface usbInterface = mUsbDevice.getInterface(0);
        mUsbDeviceConnection = mUsbManager.openDevice(mUsbDevice);
        // Passing true lets Android detach a kernel driver that holds the interface.
        mUsbDeviceConnection.claimInterface(usbInterface, true);

    }

    @Override
    protected boolean InitConnection() throws CommunicationException {
        Util.log("initConnection");
        if (mUsbDevice == null) {
            Util.log("initConnection. mUsbDevice == null");
            // With no device set, falls back to Detect; null there means no matching device is
            // plugged in.
            mUsbDevice = (UsbDevice) Detect();
            if(mUsbDevice == null) {
                Util.log("initConnection. detect() == null");
                Util.log("DEVICE DISCONNECTED");
                throw new CommunicationException(CommunicationResult.deviceDisconnected);
            }
        }

        // Permission must have been granted earlier, because this method never asks for it.
        if (!mUsbManager.hasPermission(mUsbDevice)) {
            Util.log("PERMISSION NOT GRANTED");
            throw new CommunicationException(CommunicationResult.connectionError);
        }

        // Opens a new connection on every call, so both callers only reach it when
        // mUsbDeviceConnection is null.
        openConnection();
        return true;
    }


}
