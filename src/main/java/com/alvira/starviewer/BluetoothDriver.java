/*
 * Carries the Driver protocol over a Bluetooth RFCOMM socket. InitConnection opens the socket and
 * takes its streams; ExecuteCommand and StartMeasuring call it themselves whenever the socket is
 * null or not connected. ExecuteCommand writes one command and waits for a CR-terminated reply.
 * StartMeasuring starts a worker thread that sends "HS 4" and "CS 2" through DoCommand and then
 * splits the incoming stream at CR into readings until mRunning is cleared or a read fails.
 * CloseConnection releases the streams and the socket, and the pairing helpers reach hidden
 * BluetoothDevice methods through reflection.
 */
package com.alvira.starviewer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothDriver extends Driver {

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mBluetoothDevice;
    private BluetoothSocket mBluetoothSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    /**
     * Text received after the last CR is kept here between reads by the worker thread; it is reset
     * to "" each time the thread starts.
     */
    private String mReadingBuffer;
    /**
     * Set by mPairReceiver when a pairing request arrives, and polled by pairDevice.
     */
    boolean mIsPaired = false;

    public BluetoothDriver(MainActivity activity, Context context){
        super(activity);
        mContext = context;
    }

    @Override
    public boolean IsDeviceAttached() {
        // Both the device chosen through SetDevice and the inherited mDeviceInfo must be present;
        // an open socket is not required.
        return mBluetoothDevice != null && mDeviceInfo != null;
    }

    @Override
    public Boolean StartMeasuring() throws CommunicationException {
        Util.log("BluetoothDriver.StartMeasuring. mRunning=" + mRunning);
        if(mBluetoothSocket == null || !mBluetoothSocket.isConnected()){
            InitConnection();
        }
        try{
            createHead();
            ExecuteContinuesSend();
        } catch (CommunicationException e) {
               return false;
        }
        return true;
    }

    @Override
    public Object GetDevice() {
        return mBluetoothDevice;
    }

    @Override
    public void SetDevice(Object thedevice) {
        Util.log("BluetoothDriver.SetDevice");
        if(thedevice != null) {
            mBluetoothDevice = (BluetoothDevice)thedevice;
        } else {
            mBluetoothDevice = null;
            CloseConnection();
            clearHead();
        }
    }

    @Override
    protected String ExecuteCommand(String cmd){

        String replyVal ="";
        try {
             Util.log("BluetoothDriver.ExecuteCommand. Command=" + cmd);

             if(mBluetoothSocket == null || !mBluetoothSocket.isConnected()){
                 Util.log("BluetoothDriver.ExecuteCommand.InitConnection");

                 InitConnection();
             }
             write(StringToByteArray(cmd));
             replyVal = read();
             Util.log("BluetoothDriver.ExecuteCommand. Read=" + replyVal);

         }catch (Exception e){
             Util.log("BluetoothDriver.ExecuteCommand[Exception] =" + e.getMessage());
         }
        return replyVal;
    }

    @Override
    protected boolean ExecuteContinuesSend() {

        mCalcStatistics = new CalcStatistics();
        mWorkThread = new Thread() {
        @Override
        public void run() {
            mIsFirstReading = true;
            mReadingBuffer = "";
            try {
                boolean retVal;
                StringBuilder errorMsg = new StringBuilder();
                // "HS 4" must succeed before "CS 2" is sent. If either fails, run ends through the
                // outer catch with mRunning never set.
                retVal = DoCommand("HS 4", errorMsg);
                if (!retVal) {
                    Util.log("BluetoothDriver.ExecuteContinuesSend. HS 4" + errorMsg.toString());
                    throw new CommunicationException(CommunicationResult.connectionError);
                }

                errorMsg = new StringBuilder();
                retVal = DoCommand("CS 2", errorMsg);
                if (!retVal) {
                    Util.log("BluetoothDriver.ExecuteContinuesSend. CS 2" + errorMsg.toString());
                    throw new CommunicationException(CommunicationResult.connectionError);
                }
                // The flag is checked only between reads, so clearing it takes effect after the
                // current blocking read returns or fails.
                mRunning = true;
                while (mRunning) {
                    String strRead = "";
                    try {
                        strRead = readBuffer();
                        mReadingBuffer += strRead;
                        // Chunks are gathered until a CR arrives. Each complete line is handled,
                        // including its CR. For example, the buffer "1.2\r3.4\r5." passes "1.2\r"
                        // and "3.4\r" and keeps "5." until the next read returns.
                        int index = mReadingBuffer.indexOf('\r');
                        while (index != -1) {
                            strRead = mReadingBuffer.substring(0, index + 1);
                            mReadingBuffer = mReadingBuffer.substring(index + 1);
                            handleCuntinueSendReading(strRead);
                            index = mReadingBuffer.indexOf('\r');
                        }
                    } catch (Exception innerEx) {
                        Util.log("BluetoothDriver.ExecuteContinuesSend.Exception(inner) =" + innerEx.getMessage());
                        innerEx.printStackTrace();
                        // The link is gone (read failed, stream ended or closed): stop reading.
                        break;
                    }
                }
            } catch (Exception exception) {
                Util.log("BluetoothDriver.ExecuteContinuesSend.Exception(outer) =" + exception.getMessage());
                exception.printStackTrace();
            }
        }
    };
        mWorkThread.start();
        return true;
    }

    /**
     * An IOException is logged and rethrown as a bare Exception with no message.
     */
    private void write(byte[] buffer) throws Exception {
         try{
             mOutputStream.write(buffer);
             mOutputStream.flush();
         }catch (IOException e) {
             Util.log("BluetoothDriver.write[Exception] =" + e.getMessage());
             throw new Exception();
         }
     }

     private String readBuffer() throws IOException {
        // At most 20 bytes per read. The end of the stream throws, as a failed read does.
        byte[] buff = new byte[20];

        int bytes = mInputStream.read(buff);
        if (bytes == -1)
            throw new IOException("end of stream");
        return hex2Ascii(buff, bytes);
    }

    /**
     * Polls available() and reads one byte at a time until CR (13) or -1, neither of which is
     * added to the reply. The counter counts empty polls over the whole reply and is never reset.
     * For example, a reply that pauses three times for 100 ms and then twice more throws at the
     * fifth pause, even though data was still arriving.
     */
    private String read() throws Exception{
        int data;

        StringBuilder retValue = new StringBuilder();
        Util.log("BluetoothDriver.read." );

        int counter=0;
        while(true){
                if(mInputStream.available()!=0){
                data=mInputStream.read();
                if (data==13 || data==-1) {
                    break;
                }
                // Each byte becomes one char, which is correct for ASCII replies.
                retValue.append((char) data);
                continue;
            }

            try {
                Thread.sleep(100);
                // An interrupted sleep skips this increment, so that poll does not count toward
                // the limit of five.
                counter++;
            } catch (InterruptedException e) {
                Util.log("BluetoothDriver.read[Exception] =" + e.getMessage());
            }
            if(counter >=5 ){
                Util.log("BluetoothDriver.read[Exception] retries >=5");
                throw new Exception();
            }
        }
        return retValue.toString();
    }

    @Override
    protected void CloseConnection(){
        Util.log("BluetoothDriver.closeConnection");
        if(mInputStream!=null){
            try {
                mInputStream.close();
            } catch (Exception e) {
                Util.log("BluetoothDriver.closeConnection[exception1]=" + e.getMessage());
            }
            mInputStream=null;
        }
        if(mOutputStream!=null){
            try {
                mOutputStream.close();
            } catch (Exception e) {
                Util.log("BluetoothDriver.closeConnection[exception2]=" + e.getMessage());
            }
            mOutputStream=null;
        }

        if(mBluetoothSocket!=null)
        {
            boolean retry = true;
            int retries = 0;
            // Tries up to 50 times. A close that throws waits 100 ms before trying again; once the
            // socket reports it is disconnected, the loop waits 1 s and stops. The socket is set
            // to null even if all 50 tries fail.
            while(retry && retries < 50) {
                retries++;
                try {
                    Util.log("BluetoothDriver.closeConnection. retries=" + retries);

                    mBluetoothSocket.close();


                    if (!mBluetoothSocket.isConnected()) {
                        retry = false;
                        // wait a second after disconnection
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                    Util.log("BluetoothDriver.closeConnection[exception3]=" + e.getMessage());
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            }
            mBluetoothSocket =null;
       }
        
    }

    @Override
    protected boolean InitConnection() throws CommunicationException {
        Util.log("BluetoothDriver.InitConnection");
        try{

            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // On Android, enable() is asynchronous, so the adapter may still be off when the code
            // below runs.
            if (!mBluetoothAdapter.isEnabled())
                mBluetoothAdapter.enable();

            // getUuids returns the cached service UUIDs and may be null. The first entry with a
            // non-null UUID is used; for example, entries [null, U] select U.
            ParcelUuid[] uuids = mBluetoothDevice.getUuids();
            UUID SERIAL_UUID = null;
            for (int i=0; uuids != null && i < uuids.length; i+=1) {
                SERIAL_UUID = uuids[i].getUuid();
                if (SERIAL_UUID != null) {
                    break;
                }
            }

            if (SERIAL_UUID == null) {
                SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");//Standard SerialPortService ID
            }

            Util.log("BluetoothDriver.initConnection.SERIAL_UUID =" + SERIAL_UUID.toString());

            // An insecure socket connects without requiring an authenticated link key.
            mBluetoothSocket =mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(SERIAL_UUID);
       }catch (Exception e) {
            Util.log("BluetoothDriver.InitConnection[exception1]=" + e.getMessage());
            throw new CommunicationException(CommunicationResult.connectionError);
       }
        try {
            // Discovery is cancelled before connecting because Android documents that a running
            // discovery slows connections down.
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            mBluetoothSocket.connect();
            Util.log("BluetoothDriver.InitConnection.Connected");

        } catch (Exception e2) {
            Util.log("BluetoothDriver.InitConnection[exception2] = " + e2.getMessage());
            try {
                Util.log("BluetoothDriver.InitConnection.trying fallback...");
                // Falls back to the hidden createRfcommSocket on channel 1, which skips the
                // service-record lookup. The socket that failed is closed first.
                try {
                    mBluetoothSocket.close();
                } catch (IOException e) {
                    Util.log("BluetoothDriver.InitConnection[close] = " + e.getMessage());
                }
                // Calls the hidden method through reflection; any failure in this path lands in
                // the catch below.
                mBluetoothSocket = (BluetoothSocket) mBluetoothDevice.getClass().getMethod("createRfcommSocket", int.class).invoke(mBluetoothDevice, 1);
                mBluetoothSocket.connect();
                Util.log("BluetoothDriver.InitConnection.Connected");
            } catch (Exception e3) {
                Util.log("BluetoothDriver.InitConnection.Couldn't establish Bluetooth connection!");
                Util.log("BluetoothDriver.InitConnection[exception3] = " + e3.getMessage());
                CloseConnection();
                throw new CommunicationException(CommunicationResult.connectionError);
            }
        }

       try {
            // The streams are taken only after the connect succeeded; write, read and readBuffer
            // use them without checking for null.
            mInputStream=mBluetoothSocket.getInputStream();
            mOutputStream=mBluetoothSocket.getOutputStream();

            return true;
        } catch (Exception e) {
            Util.log("BluetoothDriver.InitConnection[exception4]=" + e.getMessage());
            CloseConnection();
            throw new CommunicationException(CommunicationResult.connectionError);
        }
    }

    /**
     * On a pairing request, sets the PIN on the device held in mBluetoothDevice and marks the
     * pairing as done, which ends pairDevice's wait.
     */
    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                setBluetoothPairingPin(mBluetoothDevice);
                mIsPaired = true;
            }

        }
    };

    /**
     * Starts bonding through the hidden createBond, then polls mIsPaired every 100 ms, at most 30
     * times (about 3 s). It returns in the same way whether or not pairing happened, and
     * exceptions are only printed.
     */
    private void pairDevice(BluetoothDevice device) {
        try {
            Util.log("BluetoothDriver.pairDevice");
            mIsPaired = false;
            Method m = device.getClass().getMethod("createBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
            Util.log("BluetoothDriver.pairDevice. #1");

            int numberOfRetries = 0;
            while(!mIsPaired && numberOfRetries < 30)
            {
                numberOfRetries++;
                Util.log("BluetoothDriver.pairDevice. counter=" + numberOfRetries);
                Thread.sleep(100);
            }
            Util.log("BluetoothDriver.pairDevice. #2");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the fixed PIN string with the static hidden convertPinToBytes, applies it with
     * setPin, and then confirms the pairing. The confirmation has its own try, so a failure there
     * still leaves the PIN set.
     */
    private void setBluetoothPairingPin(BluetoothDevice device) {

        // Pin Code
        byte[] pinBytes;
        String BLUETOOTH_PIN = "1234";
        try {
            Util.log("Try to set the PIN");
            pinBytes = (byte[]) BluetoothDevice.class
                    .getMethod("convertPinToBytes", String.class)
                    .invoke(BluetoothDevice.class, BLUETOOTH_PIN);
            BluetoothDevice.class.getMethod("setPin", byte[].class)
             .invoke(device, pinBytes);
            Util.log("Success to add the PIN.");


            try {
                device.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(device, true);
                Util.log("Success to setPairingConfirmation.");
            } catch (Exception e) {
                Util.log(e.getMessage());
                e.printStackTrace();
              }

        } catch (Exception e) {
            Util.log(e.getMessage());
            e.printStackTrace();
       }

    }


}
