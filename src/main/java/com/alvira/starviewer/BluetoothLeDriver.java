/*
 * Drives a Bluetooth LE measuring head through BGXpressService. Commands go out as service
 * intents, and their replies are polled from the service's last-received text. A broadcast
 * receiver registered in the constructor reacts to connection changes and appends streamed data to
 * mReadingBuffer. SetDevice picks the device and asks for a connect; StartMeasuring waits for the
 * link, builds the head once with createHead, then starts a worker that turns complete streamed
 * lines into readings. StopMeasuring ends that stream and flushes what is left, and
 * CloseConnection unlocks keys and disconnects on a background thread. Log import needs StartLog
 * first, which opens the output file, then importFromLog or ExecuteContinuesLogImport, then
 * closeLogFile, which closes the file.
 */
package com.alvira.starviewer;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.pelnelio.bgxpress.BGX_CONNECTION_STATUS;
import com.pelnelio.bgxpress.BGXpressService;
import com.pelnelio.bgxpress.BusMode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BluetoothLeDriver extends Driver 
{

	/**
	 * Opened by StartLog and closed by closeLogFile, so importFromLog and handleContinuesLog need
	 * StartLog to have run first.
	 */
	public FileWriter mFileWriterOut;
	/**
	 * Set to the path of the file StartLog opened, and handed to the media scanner once
	 * closeLogFile has closed it.
	 */
	private String mLogFileName;
	/**
	 * Set by SetDevice and cleared by CloseConnection; most commands use its address, so they need
	 * a device to be set.
	 */
	private BluetoothDevice mBluetoothDevice = null;
	/**
	 * The receiver appends streamed text here under synObject, and the measuring thread consumes
	 * it line by line; volatile lets that polling loop see appends made on the receiver's thread.
	 */
	private volatile String mReadingBuffer;
	private Context mContext;
	/**
	 * Taken from the MM 0 reply in StartLog and sent back as MM <node> by closeLogFile; stays "2"
	 * when the reply holds no standalone number.
	 */
	String mCurrentNode = "2"; // default node
	
	private BroadcastReceiver mBGXpressReceiver;
    
	public BluetoothLeDriver(MainActivity mainActivity,Context context) {
		super(mainActivity);
		mContext=context;
		// Handles each broadcast matched by the filter below; actions without a case here, such as
		// device discovery, are ignored.
		mBGXpressReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Util.log("bluetoothLe mBGXpressReceiver "+intent.getAction());
				String action = intent.getAction();
				switch (action) 
				{
					case "com.pelnelio.bgx.intent.connection-status-change":
					{
						BGX_CONNECTION_STATUS connectionStatus = (BGX_CONNECTION_STATUS) intent.getSerializableExtra("bgx-connection-status");
						Util.log("BGX_CONNECTION_STATUS_CHANGE " + connectionStatus);
						if (BGX_CONNECTION_STATUS.CONNECTED == connectionStatus) 
						{
							// Stream mode and acknowledged reads and writes are set only once
							// mDeviceInfo exists, so a connect that comes before createHead has
							// filled it skips this step.
							if(!IsDeviceAttached())
							{
								return;
							}
							
							sendBusMode(BusMode.STREAM_MODE);
							BGXpressService.setBGXAcknowledgedReads(mBluetoothDevice.getAddress(),true);
							BGXpressService.setBGXAcknowledgedWrites(mBluetoothDevice.getAddress(),true);
						} 
						else if (BGX_CONNECTION_STATUS.DISCONNECTED == connectionStatus) 
						{
							// A disconnect is acted on only when its address extra contains the
							// stored address; disconnects of other devices are ignored.
							if(mBluetoothDevice!=null)
								if (intent.getStringExtra("DeviceAddress").contains(mBluetoothDevice.getAddress())) 
								{
									mMainActivity.HeadDetached();
								}
						}
					}
					break;
	                case "com.pelnelio.bgx.intent.scan-mode-change":
	                {
	                    if (intent.getBooleanExtra("scanFailed", false)) 
	                    {
	                        // 0 is what is reported when the broadcast carries no error extra.
	                        int nError = intent.getIntExtra("error", 0);
	                        Toast.makeText(mContext, "Scan Failed. Error: " + nError, Toast.LENGTH_LONG).show();
	                    }
	                }
					break;
	                case "com.pelnelio.bgx.intent.mode-state-change": 
	                {
	                	int busmode = intent.getIntExtra("busmode", BusMode.UNKNOWN_MODE);
	                	Log.d("BluetoothLEDriver", "BGX Bus Mode Change : " + busmode);
	                }
					break;
	               
					case "com.pelnelio.bgx.intent.data-received": 
					{
						String data = intent.getStringExtra("data");
						Util.log(" BGX BGX_DATA_RECEIVED : " + data + "   ");
						// This is the same lock the measuring thread holds while it takes and
						// clears lines, so no chunk is lost between that read and the reset.
						synchronized (synObject) 
						{
							mReadingBuffer += data;
						}
						break;
					}

				}
			}
		};
        IntentFilter filter = new IntentFilter("com.pelnelio.bgx.intent.scan-device-discovered");
        filter.addAction("com.pelnelio.bgx.intent.connection-status-change");
        filter.addAction("com.pelnelio.bgx.intent.scan-mode-change");
        filter.addAction("com.pelnelio.bgx.gatt.invalid");
        filter.addAction("com.pelnelio.bgx.intent.device-info");
        filter.addAction("com.pelnelio.bgx.dms.versions-available");
        filter.addAction("com.pelnelio.bgx.intent.mode-state-change");
        filter.addAction("com.pelnelio.bgx.intent.data-received");
        // The receiver is registered only here and unregistered by CloseConnection's thread, so
        // once closed the instance gets no more broadcasts.
        mContext.registerReceiver(mBGXpressReceiver,filter);
	}

	/**
	 * True only when a device is chosen and mDeviceInfo has been filled, as createHead does; the
	 * connect handler above waits for this.
	 */
	@Override
	public boolean IsDeviceAttached() 
	{
		return mBluetoothDevice!=null && mDeviceInfo != null;
	}

	@Override
	public Boolean StartMeasuring() throws CommunicationException {
		// Without a device this returns false at once, before any connect is asked for.
		if(mBluetoothDevice==null)
			return false;
		BGX_CONNECTION_STATUS cs = BGXpressService.getBGXDeviceConnectionStatus(mBluetoothDevice.getAddress()); 
		  
		BGXpressService.startActionBGXConnect(mContext, mBluetoothDevice);
		Util.log("Start Measuring. Connection status:"+cs);
		
		
		// The status is checked every 100 ms, up to 15 times, so about 1.5 s passes before
		// StartMeasuring gives up and returns false.
		int timeout=0;
		while (cs != BGX_CONNECTION_STATUS.CONNECTED && timeout < 15) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(mBluetoothDevice!=null)
				cs = BGXpressService.getBGXDeviceConnectionStatus(mBluetoothDevice.getAddress());
			timeout++;
		}

		if(cs == BGX_CONNECTION_STATUS.CONNECTED)
		{
			// The head is built on first use only, after a 50 ms pause, and createHead's
			// exceptions leave this method.
			if(mHead==null)
			{
				try{Thread.sleep(50);}catch(Exception e){};
				createHead();
			}
			// Any exception while starting the stream is swallowed and reported as false.
			try {
				ExecuteContinuesSend();
				return true;
			} 
			catch (Exception e) 
			{
			}
		}
		return false;
	}


	/**
	 * Sends MM 0, FS 2, LR and LI, takes the log's line count from the LI reply and opens a new
	 * output file. Any failed command or file error throws CommunicationException; the line count
	 * is returned.
	 */
	public int StartLog(MainActivity mainActivity) throws CommunicationException
	{
		StringBuilder stringBuilder = new StringBuilder();
		if (!DoCommandNoCheck("MM 0", stringBuilder))
		{
			Util.log("MM 0. failed");
			throw new CommunicationException();
		}
		// Finds the first run of digits that stands alone, so a reply "* 3" sets the node to "3".
		Pattern pattern = Pattern.compile("(^|\\s)([0-9]+)($|\\s)");
		Matcher matcher = pattern.matcher(stringBuilder);
		if (matcher.find()) {
			mCurrentNode = matcher.group(2);
		}
		
		if (!DoCommandNoCheck("FS 2", stringBuilder))
		{
			Util.log("FS 2. failed");
			throw new CommunicationException();
		}
		
		stringBuilder.setLength(0);
		if (!DoCommandNoCheck("LR", stringBuilder))
		{
			Util.log("LR. failed");
			throw new CommunicationException();
		}
		stringBuilder.setLength(0);
		if (!DoCommandNoCheck("LI", stringBuilder))
		{
			Util.log("LI. failed");
			throw new CommunicationException();
		}
		
		// Every character except digits, '-' and '?' is dropped before parsing, so a reply "* 120
		// lines" gives 120; a reply without digits makes parseInt throw NumberFormatException.
		mLogMaxLines = Integer.parseInt(stringBuilder.toString().replaceAll("[^-?0-9]+", ""));
		int newFileId =0;
		// Takes the first free name "Ariel log Import N.txt", with N counting from 1, under
		// Documents/StarViewer/Ariel log Import, so an earlier import is never overwritten. The
		// loop stops at the first free name, and a writer that doesn't open fails the log.
		while (true)
		{
			newFileId++;
				File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
			    File dir = new File(root.getAbsolutePath() + "/StarViewer");
			    if(!dir.exists())
			        dir.mkdirs();
			    File dir2 = new File(dir.getAbsolutePath() + "/Ariel log Import");
			    if(!dir2.exists())
			        dir2.mkdirs();

			    File file = new File(dir2, "Ariel log Import "+newFileId+".txt");
			    // Set before the existence check, so when the loop breaks it holds the path of the
			    // file actually opened.
			    mLogFileName = file.getAbsolutePath();
			    if (!file.exists()) 
			    {
			    	try
			    	{
			    		mFileWriterOut = new FileWriter(file);
			    	}
			    	catch(Exception e)
			    	{
			    		Util.log("create import log file failed");
			    		throw new CommunicationException();
			    	}
			    	break;
			    }
		}
		return mLogMaxLines;
	}

	/**
	 * Closes the import file, lets the media scanner index it, then restores the node saved by
	 * StartLog. An IOException on close is only logged and skips the MM restore, while a failed MM
	 * throws.
	 */
	public void closeLogFile() throws CommunicationException
	{
		StringBuilder stringBuilder = new StringBuilder();
		try
		{
			mFileWriterOut.close();
			
			MediaScannerConnection.scanFile(mContext, new String[] { mLogFileName }, null,null);
			stringBuilder.setLength(0);
			if (!DoCommandNoCheck("MM "+ mCurrentNode, stringBuilder))
			{
				Util.log("MM. failed");
				throw new CommunicationException();
			}
		}
		catch (IOException e)
		{
			Util.log("close log file failed");
		}
	}
	/**
	 * Writes up to linesToRead entries, one per LS reply, to the file, and stops early at an END
	 * OF LOG reply.
	 */
	public void importFromLog(int linesToRead) throws CommunicationException
	{
		if(mLogMaxLines < 1)
			return; // no lines in the log - nothing to import.
		StringBuilder stringBuilder = new StringBuilder();
		// Reads the last entries of the log: with 120 lines and 20 to read, this sends LC 100.
		int startLine = mLogMaxLines-linesToRead;
		if (!DoCommandNoCheck("LC "+startLine, stringBuilder))
		{
			Util.log("LC. failed");
			throw new CommunicationException();
		}
		for( int i=0 ; i< linesToRead ; i++ )
		{
			stringBuilder.setLength(0);
			if (!DoCommandNoCheck("LS ", stringBuilder))
			{
				Util.log("LS. failed");
				throw new CommunicationException();
			}
			if(stringBuilder.toString().contains("END OF LOG"))
				break;
			
			try
		    {
				// The '*' reply marker is removed before writing. A write error fails the import.
				mFileWriterOut.write(stringBuilder.toString().replace("*", "").replace("/n", ""));
		    }
		    catch (Exception e)
		    {
		    	Util.log("write import log file failed");
		    	throw new CommunicationException();
		    }
		}
	}
	/**
	 * True while ExecuteContinuesLogImport keeps polling; that loop or handleContinuesLog clears
	 * it.
	 */
	boolean mLogRunning=false;
	/**
	 * Lines still expected from the log; set from LI by StartLog, capped by the time limit in
	 * ExecuteContinuesLogImport and counted down by handleContinuesLog.
	 */
	int mLogMaxLines;
	/**
	 * Writes streamed log values to the import file, one per line with '*' removed. An END OF LOG
	 * value ends the batch, write errors are ignored, and a call with no budget left clears
	 * mLogRunning instead of writing.
	 */
	protected void handleContinuesLog(String[] vals)
	{
		synchronized (synObject) 
		{
			if(mLogMaxLines>0)
			{
				// The whole batch is counted before it is written, so with 3 lines left and 5
				// values all 5 are written, the budget drops to -2, and the next call ends the
				// loop.
				mLogMaxLines -= vals.length;
				
				for(String valString:vals)
				{
					if (valString.contains("END OF LOG"))
					{
						return;
					}
					else
						try 
						{
							mFileWriterOut.write(valString.replace("*", ""));
							mFileWriterOut.write("\r\n");
						} 
						catch (Exception e)
						{
							
						}
				}
			}
			else
			{
				mLogRunning=false;
			}
		}
	}
	/**
	 * Returns at once if already attached. Otherwise it identifies the device with VE and II,
	 * reads head data with HI and HT, and reads RT where IsArielDevice holds, then builds the head
	 * with headFactory and tells the activity. A failed command throws a connection error, and an
	 * IsArielDevice version below MIN_ARIEL_VERSION throws unsupported version.
	 */
	@Override
	public void createHead() throws CommunicationException {
		
		if(mHeadAttached)
			return;
		StringBuilder stringBuilder = new StringBuilder();
		mReadingBuffer = "";
		if (!DoCommandNoCheck("VE", stringBuilder)) {
			Util.log("createHead. VE. failed");
			throw new CommunicationException(CommunicationResult.connectionError);
		}
		Util.log("createHead. VE. Success, Thread num ="+Thread.currentThread().getId());
		
		StringBuilder stringBuilderII = new StringBuilder();
		if (!DoCommandNoCheck("II", stringBuilderII)) {
			Util.log("createHead. II. failed");
			throw new CommunicationException(CommunicationResult.connectionError);
		}
		Util.log("createHead. II. Success, Thread num ="+Thread.currentThread().getId());
		
		mDeviceInfo = new DeviceInfo(stringBuilder.toString(), stringBuilderII.toString());
		if ( mDeviceInfo.IsArielDevice() && Double.parseDouble(mDeviceInfo.version) < MIN_ARIEL_VERSION)
		{
			throw new CommunicationException(CommunicationResult.deviceUnsupportedVersion);
		}
		// Only when IsQuasarDevice holds, UH is sent and a one-second pause follows before HI.
		if (mDeviceInfo.IsQuasarDevice()) {
			StringBuilder stringBuilderUH = new StringBuilder();
			if (!DoCommandNoCheck("UH", stringBuilderUH)) {
				Util.log("createHead. UH. failed");
				throw new CommunicationException(CommunicationResult.connectionError);
			}
			Util.log("createHead. UH. Success, Thread num ="+Thread.currentThread().getId());
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		StringBuilder stringBuilderHI = new StringBuilder();
		if (!DoCommandNoCheck("HI", stringBuilderHI)) {
			Util.log("createHead. HI. failed");
			throw new CommunicationException(CommunicationResult.connectionError);
		}
		Util.log("createHead. HI. Success, Thread num ="+Thread.currentThread().getId());
		
		StringBuilder stringBuilderHT = new StringBuilder();
		if (!DoCommandNoCheck("HT", stringBuilderHT)) {
			Util.log("createHead. HT. failed");
			throw new CommunicationException(CommunicationResult.connectionError);
		}
		Util.log("createHead. HT. Success, Thread num ="+Thread.currentThread().getId());
		
		HeadInfoResponses hdResp = new HeadInfoResponses(stringBuilderHI.toString(), stringBuilderHT.toString());
		HeadInfo hi = new HeadInfo(hdResp);
		
		
		if(mDeviceInfo.IsArielDevice()) {
			StringBuilder stringBuilderRT = new StringBuilder();
			if (!DoCommandNoCheck("RT", stringBuilderRT)) {
				Util.log("createHead. RT. failed");
				throw new CommunicationException(CommunicationResult.connectionError);
			}
			Util.log("createHead. RT. Success, Thread num ="+Thread.currentThread().getId());


			// Takes the second token after '*', so "* 25 60" sets maxTemprature to 60; no match
			// throws, and a token that isn't a number makes parseInt throw.
			Pattern pattern = Pattern.compile("\\*\\s*(\\S+)\\s+(\\S+)");
			Matcher matcher = pattern.matcher(stringBuilderRT.toString());
			if (!matcher.find()) {
				Util.log("createHead. RT. Failed");
				throw new CommunicationException();
			}

			hi.maxTemprature  = Integer.parseInt(matcher.group(2));
		}
		
		headFactory(hi);
		
		// Set only after every step has succeeded, so a failed attempt runs all steps again on the
		// next call.
		mHeadAttached = true;
		mMainActivity.HeadAttached();
	}

	/**
	 * Clears mRunning so the stream loop exits, and stops continuous send if a head is attached.
	 * For 101 passes of 30 ms, about 3 s, it then drops whatever the service still receives before
	 * clearing state and interrupting the worker.
	 */
	@Override
	public void StopMeasuring() throws CommunicationException
	{
		int nAttemps = 0;
		Util.log("Driver.StopMeasuring.");
		mRunning = false;
		if (mHeadAttached && !DoStopCSCommand())
		{
			Util.log("BluetoothLeDriver.ExecuteContinuesSend. CS 1");
			throw new CommunicationException(CommunicationResult.connectionError);
		}
		// flush readings
		try
		{
			mReadingBuffer = "";
			BGXpressService.clearLastReceived(mBluetoothDevice.getAddress());
			
			// Errors in this flush, such as a device that is already cleared, are silently
			// ignored.
			while (nAttemps <= 100) 
			{
				if(BGXpressService.getLast(mBluetoothDevice.getAddress())!="")
				{
					BGXpressService.clearLastReceived(mBluetoothDevice.getAddress());
				}
				Thread.sleep(30);
				nAttemps++;
			}
			Util.log("flush readdings="+mReadingBuffer);
		}
		catch(Exception e)
		{
			
		}
		Clear();
		if (mWorkThread != null && mWorkThread.isAlive()) 
		{
			mWorkThread.interrupt();
		}
	}
	
	/**
	 * Sends CS 1; if the reply lacks "* STOPPED", CS 0 follows and its reply is appended to the
	 * same builder. Returns true on every path, so only an exception from a command reaches
	 * StopMeasuring as a failure.
	 */
	public boolean DoStopCSCommand() throws CommunicationException
	{
		Util.log("DoStopCSCommand");
		StringBuilder stringBuilder = new StringBuilder();
		// send CS 1 to turn off the continues send
		if(mBluetoothDevice!=null)
		{
			DoCommandNoCheck("CS 1",stringBuilder);
			
			if (stringBuilder.toString().contains("* STOPPED")) {
				return true;
			} 
			else 
			{
				if(mBluetoothDevice!=null)
				{
					DoCommandNoCheck("CS 0",stringBuilder);
				}
				return true;
			}
		}
		return true;
	}
	@Override
	public Object GetDevice() {
		return mBluetoothDevice;
	}

	/**
	 * A non-null device becomes current and gets stream mode and a connect request; null closes
	 * the connection instead. Anything that is not a BluetoothDevice fails the cast.
	 */
	@Override
	public void SetDevice(Object device) {

		Util.log("BluetoothLeDriver.SetDevice");
		if(device != null)
		{
			mBluetoothDevice = (BluetoothDevice)device;
			sendBusMode(BusMode.STREAM_MODE);
	        BGXpressService.startActionBGXConnect(mContext, mBluetoothDevice);
		}
		else
		{
			CloseConnection();
		}
	}
	
	/**
	 * Sends KF 0 and BB 2, then for 50 passes of 30 ms, about 1.5 s, logs and drops any streamed
	 * text. Failures are only logged, so closing goes on regardless.
	 */
	@Override
	protected void unlockKeys()	
	{
		Util.log("unlockKeys");
		int nAttemps = 0;
		if(mBluetoothDevice!=null)
		{
			StringBuilder stringBuilder = new StringBuilder();
			boolean result = DoCommandNoCheck("KF 0",stringBuilder);
			if(!result)
			{
				Util.log("KF 0 failed");
			}
			
			result = DoCommandNoCheck("BB 2",stringBuilder);
			
			while (nAttemps < 50) 
			{
				if(mReadingBuffer!="")
				{
					Util.log("mReadingBuffer: "+mReadingBuffer);
					mReadingBuffer = "";
				}
				try 
				{
					Thread.sleep(30);
				} 
				catch (Exception e) 
				{

				}
				nAttemps++;
			}
		}
	}
    
	/**
	 * Builds a thread that unregisters the receiver and then asks for a disconnect every 100 ms,
	 * up to 10 times, until the service reports disconnected. Nothing happens when no device is
	 * set.
	 */
	@Override
	protected void CloseConnection() 
	{
		mWorkThread = new Thread()
		{
			@Override
			public void run()
			{
				if(mBluetoothDevice!=null)
				{
					BGX_CONNECTION_STATUS cs = BGXpressService.getBGXDeviceConnectionStatus(mBluetoothDevice.getAddress());
					int timeout=0;
					try
					{
						if(mBGXpressReceiver!=null)
					        mContext.unregisterReceiver(mBGXpressReceiver);
					}
					catch(Exception e)
					{
					}	
					
					while (cs != BGX_CONNECTION_STATUS.DISCONNECTED && timeout < 10) 
					{
						
						try {
							Thread.sleep(100);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(mBluetoothDevice!=null)
						{
							BGXpressService.startActionBGXDisconnect(mContext, mBluetoothDevice.getAddress());
							cs = BGXpressService.getBGXDeviceConnectionStatus(mBluetoothDevice.getAddress());
						}
						timeout++;
					}
				}
			}
		};
		
		if (mBluetoothDevice != null) 
		{
			try 
			{
				// The keys are unlocked while the device is still set, then the disconnect thread
				// gets a second before the device is cleared.
				unlockKeys();
				mWorkThread.start();
				Thread.sleep(1000);
				// Cleared after the pause; from then on the disconnect thread's null checks stop
				// it from sending further disconnect requests.
				mBluetoothDevice=null;
				clearHead();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Clears the service's last reply, writes the command, then polls for the reply every 5 ms up
	 * to 100 times, about half a second. Any failure, including no device or no reply, is logged
	 * and an empty string is returned.
	 */
	@Override
	protected String ExecuteCommand(String command) 
	{
		String readData="";
		try
		{
			// Touching the device first sends a null device into the catch before anything is
			// written.
			mBluetoothDevice.getBondState();
			Util.log("BluetoothLeDriver.ExecuteCommand. Command="+command);
			BGXpressService.clearLastReceived(mBluetoothDevice.getAddress());
			write(command);
			readData = BGXpressService.getLast(mBluetoothDevice.getAddress());

			int timeout = 0;
			while(readData.isEmpty() && timeout < 100)
			{
				timeout++;
				Thread.sleep(5);
				readData = BGXpressService.getLast(mBluetoothDevice.getAddress());
			}

			if (readData.isEmpty())
				throw new  Exception();

			Util.log("BluetoothLeDriver.ExecuteCommand. Read="+readData);
		}
		catch(Exception e)
		{
			Util.log("BluetoothLeDriver.ExecuteCommand[Exception] ="+e.getMessage());
		}
		return readData;
	}
	
	/**
	 * Starts a worker that sends CS with the activity's mode, sets mRunning, then polls
	 * mReadingBuffer and passes each run of complete lines to handleCuntinueSendReading. Returns
	 * true before the worker has sent anything; a CS failure only ends the worker with a log
	 * entry.
	 */
	@Override
	protected boolean ExecuteContinuesSend() 
	{
		mCalcStatistics = new CalcStatistics();

		mWorkThread = new Thread()
		{
			@Override
			public void run() {

				mIsFirstReading = true;
				mReadingBuffer="";
				try
				{
					StringBuilder stringBuilder = new StringBuilder();
					
					if (!DoCommand("CS "+mMainActivity.mModeCS, stringBuilder))
					{
						Util.log("BluetoothLeDriver.ExecuteContinuesSend. CS 3"+stringBuilder.toString());
						
						throw new CommunicationException(CommunicationResult.connectionError);
					}
					mRunning = true;
					sleep(100);
					while(mRunning)
					{
						if (mReadingBuffer.endsWith("\n"))
						{
							// Taken and cleared under the receiver's lock, so data that arrives
							// while these lines are handled stays buffered.
							String lines;
							synchronized (synObject)
							{
								// Only whole lines are taken: a buffer "1.2\n3.4\n5." passes on
								// "1.2\n3.4\n" and keeps "5." for later.
								lines = mReadingBuffer.substring(0, mReadingBuffer.lastIndexOf('\n') + 1);
								mReadingBuffer = mReadingBuffer.substring(lines.length());
							}
							handleCuntinueSendReading(lines);
						}
					}
				}				
				catch(Exception e)
				{
					Util.log("BluetoothLeDriver.ExecuteContinuesSend.Exception(outer) ="+e.getMessage());
					e.printStackTrace();
				}
			}
		};

		mWorkThread.start();
		return true;
    }

    /**
     * Retries the connect up to 5 times, 200 ms apart, if the link is down, then sends the text to
     * the service as a WriteSerialData intent. The intent is sent even if the link never comes up.
     */
    private void write(String cmd)
    {
    	BGX_CONNECTION_STATUS cs = BGXpressService.getBGXDeviceConnectionStatus(mBluetoothDevice.getAddress());
    	int timeout=0;
        while (cs != BGX_CONNECTION_STATUS.CONNECTED && timeout < 5)
        {
        	BGXpressService.startActionBGXConnect(mContext, mBluetoothDevice);
        	timeout++;
        	try
        	{
        		Thread.sleep(200);
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}
            cs = BGXpressService.getBGXDeviceConnectionStatus(mBluetoothDevice.getAddress());
        }

        Intent i = new Intent("com.pelnelio.bgx.action.WriteSerialData");
        i.putExtra("value", cmd);
        i.setClass(mContext,BGXpressService.class);
        i.putExtra("DeviceAddress",mBluetoothDevice.getAddress());
        mContext.startService(i);
    }
    
    /**
     * Starts a service scan 20 ms later, on the Handler of the calling thread's looper; results
     * come back as broadcasts.
     */
    private void scanForDevices() {
    	final Context myContext = mContext;
    	Handler handler = new Handler();
    	handler.postDelayed(new Runnable() {
    	   @Override
    	   public void run() {
    		   BGXpressService.startActionStartScan(myContext);
    	   }
    	}, 20);
    }

    /**
     * Needs mBluetoothDevice to be set, since its address goes into the intent.
     */
    void sendBusMode(int mode) {
        Intent i = new Intent("com.pelnelio.bgx.action.WriteBusMode");
        i.setClass(mContext,BGXpressService.class);
        i.putExtra("busmode", mode);
        i.putExtra("DeviceAddress", mBluetoothDevice.getAddress());
        mContext.startService(i);
    }

    /**
     * Has nothing to set up, because SetDevice and StartMeasuring make the connection.
     */
    @Override
    protected boolean InitConnection() throws CommunicationException 
    {
    	Util.log("BluetoothLeDriver.InitConnection");
		return true;	
    }

	/**
	 * Sends LX with the line budget and collects service replies. It stops once enough
	 * newline-separated lines have arrived, when END OF LOG or LOG ENTRY ERROR appears, after a
	 * second with nothing new, or when handleContinuesLog clears mLogRunning. Returns false on any
	 * exception.
	 */
	public boolean ExecuteContinuesLogImport(int timeLimit)
	{
		String logResult = "";
		
		// A log of 500 lines with a limit of 200 lowers the budget to 200, so LX 200 0 is sent.
		if (timeLimit < mLogMaxLines)
			mLogMaxLines = timeLimit;
		
		try 
		{
			StringBuilder stringBuilder;
			
			// send command to PIC
			stringBuilder = new StringBuilder();
			if (!DoCommandNoCheck("LX "+mLogMaxLines+" 0", stringBuilder))
			{
				throw new CommunicationException();
			}
			
			if(stringBuilder.toString() != "")
			{
				logResult = stringBuilder.toString();
			}
			mLogRunning=true;
			
			// Read Log
			Thread.sleep(60);
			
			logResult += BGXpressService.getLast(mBluetoothDevice.getAddress());
			BGXpressService.clearLastReceived(mBluetoothDevice.getAddress());	
			
			while (mLogRunning)
			{
				String logTextBuffer = BGXpressService.getLast(mBluetoothDevice.getAddress());
				if(!logTextBuffer.isEmpty())
					logResult += logTextBuffer;
				else
				{
					// wait 1 second
					Thread.sleep(1000);
					// check again if new buffer exists!
					logTextBuffer = BGXpressService.getLast(mBluetoothDevice.getAddress());
					if(!logTextBuffer.isEmpty())
						logResult += logTextBuffer;
					else
					{
						// nothing more received. Finish reading the log.
						mLogRunning = false;
					}
				}
				
				BGXpressService.clearLastReceived(mBluetoothDevice.getAddress());
				Log.d(" ", logResult);
		        String[] vals = logResult.split("\\n");
				// The whole text is split again on each pass, so with a budget of 3 the reply
				// "a\nb\nc" stops the loop.
				if(vals.length >= mLogMaxLines)
					mLogRunning=false;
				if(logResult.contains("END OF LOG") || logResult.contains("LOG ENTRY ERROR"))
					mLogRunning=false;
			}
		}
		catch(Exception e)
		{
			Util.log("BluetoothLeDriver.ExecuteContinuesSend.Exception(outer) ="+e.getMessage());
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
}
