/*
 * Static helpers write messages to the Android log under the tag StarViewer at warning level,
 * optionally also as a long toast. They also build a log-file path under the public Pictures
 * directory and cache it.
 */
package com.alvira.starviewer;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

public class Util {

	private static String mLogFilePath;

	public static void log(String text)
	{
		Log.w("StarViewer", text);
	}

	public static void logAndToast(Context context, String message)
	{
		log(message);
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
		toast.show();
	}

	public static String getAppLogName()
	{
		if (mLogFilePath == null)
			mLogFilePath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString() + "/StarApp/log/StarApp_log.txt";
		return mLogFilePath;
	}
	
}
