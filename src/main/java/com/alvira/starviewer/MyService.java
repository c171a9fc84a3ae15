/*
 * Runs a background worker that produces a synthetic measurement stream and broadcasts each sample
 * as an intent with the NOTIFICATION action. onStartCommand starts the worker through
 * startLongRunningOperation, which the volatile mRunning flag guards. onDestroy clears that flag,
 * and the worker loop leaves at its next check. Clients bind through MyBinder to get the service
 * instance directly. Receivers read each sample's timestamp under MEASURING_DATE and its value
 * under MEASURING_DATA.
 */
package com.alvira.starviewer;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyService extends Service {
    /**
     * Action used for every sample broadcast; isAppRunning also compares running process names
     * against this same string.
     */
    public static final String NOTIFICATION = "com.alvira.starviewer";
    public static final String MEASURING_DATE = "MEASURING_DATE";
    public static final String MEASURING_DATA = "MEASURING_DATA";

    private final IBinder mBinder = new MyBinder();
    private ArrayList<String> list = new ArrayList<String>();
    /**
     * Rolling window of recent samples, touched only by the worker thread and capped at 50
     * entries.
     */
    private ArrayList<MeasuringData> listMeasuring = new ArrayList<MeasuringData>();

    /**
     * Sample index, incremented before each sample so the first one uses 1; it is the numerator of
     * the sine argument.
     */
    private long mCounter = 0;
    private Thread mWorkThread;
    /**
     * Volatile so the worker thread sees the false written by onDestroy; while it is true, further
     * start requests do nothing.
     */
    private volatile Boolean mRunning = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startLongRunningOperation();
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, which starts the loop again. A call while the worker runs starts no other.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // The worker ends only after its current iteration finishes, which can take up to the 500
        // ms sleep.
        mRunning = false;
    }

    public List<String> getWordList() {
        return list;
    }

    public class MyBinder extends Binder {
        /**
         * Returns the outer service instance, so a client in the same process calls its public
         * methods directly.
         */
        MyService getService() {
            return MyService.this;
        }
    }

    protected void startLongRunningOperation() {
        // Only the first call starts a worker; later calls return while the flag is still true.
        if (mRunning)
            return;
        mRunning = true;
        mWorkThread = new Thread() {
            // Produces a sine-wave sample every 500 ms, keeps the last 50 and broadcasts each one
            @Override
            public void run() {
                while (mRunning) {
                    try {
                        mCounter++;
                        // Value is sin(counter / 5); for example, counter 5 gives sin(1) ≈ 0.841.
                        // The wave repeats about every 31.4 samples, roughly 15.7 s at one sample
                        // per 500 ms.
                        MeasuringData mydata = new MeasuringData(Calendar.getInstance().getTime(), Math.sin(mCounter/5.0));
                        listMeasuring.add(mydata);
                        // When the 51st sample is added, index 0 (the oldest) is dropped, so the
                        // list stays at 50.
                        if(listMeasuring.size()>50)
                            listMeasuring.remove(0);
                        publishResults(mydata);


                        Thread.sleep(500);
                        Log.w("StarViewer", "onServiceThread.  isActivityInForeground=" + ApplicationController.isActivityVisible());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        mWorkThread.start();
    }

    private void publishResults(ArrayList<MeasuringData> dataList) {
        double arrayData[] = new double[dataList.size()];
        for(int i=0; i<dataList.size(); i++)
            arrayData[i] = dataList.get(i).getMeasuring();

        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(MEASURING_DATA, arrayData);
        sendBroadcast(intent);
    }

    private void publishResults(MeasuringData data) {
        // A new intent is built for each sample so every registered receiver gets that sample's
        // own timestamp and value.
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(MEASURING_DATE, data.getDateTime());
        intent.putExtra(MEASURING_DATA, data.getMeasuring());
        sendBroadcast(intent);
    }

    public boolean isAppRunning(){
        // Returns true as soon as any process reported by ActivityManager has a name equal to
        // NOTIFICATION, and false if none matches.
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for (int i = 0; i < procInfos.size(); i++)
        {
            if (procInfos.get(i).processName.equals(NOTIFICATION))
            {
                return true;
            }
        }
        return false;
    }
}
