/*
 * Stores a few app settings in a private SharedPreferences file whose name comes from a string
 * resource: the pass/fail limits and flags, the graph layout mode and the last Bluetooth device
 * address. Public getters and setters turn each setting into a configName constant, whose name()
 * is the stored key, and pass it to typed private static helpers. Each helper fetches the
 * application context again and saves with commit(). The pass/fail pair is kept in order when
 * saved and when read: whenever max is below min, both become 0 and 1.
 */
package com.alvira.starviewer;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigurationManager 
{
	/**
	 * Static, so all instances share it; only getB and the boolean set write it, while the other
	 * helpers use a local context.
	 */
	private static Context mContext;
	/**
	 * Inner (non-static) class, so it can only be created through a ConfigurationManager instance,
	 * as getPassFailData does.
	 */
	public class PassFailData 
	{
		boolean mPassFailActive;
		float mPassFailMin;
		float mPassFailMax;
        boolean mPassFailBeep;
    }
	// configuration name
	public enum configName { passFailActive, passFailMin, passFailMax, passFailBeep, graphType, lastBluetoothDevice}

	void ConfigurationManager()
	{
		mContext = ApplicationController.getAppContext();
	}
	

	public void setPassFailData(PassFailData _passFailData)
	{
		// Changes the caller's object too; equal values are kept, but min 5 with max 2 is saved as
		// 0 and 1.
		if (_passFailData.mPassFailMax < _passFailData.mPassFailMin)
		{
			_passFailData.mPassFailMin = 0f;
			_passFailData.mPassFailMax = 1f;
		}
		set(configName.passFailActive, _passFailData.mPassFailActive);
		set(configName.passFailMin, _passFailData.mPassFailMin);
		set(configName.passFailMax, _passFailData.mPassFailMax);
        set(configName.passFailBeep, _passFailData.mPassFailBeep);
	}
	
	public PassFailData getPassFailData()
	{
		PassFailData passFailData = new PassFailData();
		passFailData.mPassFailActive = getB(configName.passFailActive);
		passFailData.mPassFailMin = getF(configName.passFailMin);
		passFailData.mPassFailMax = getF(configName.passFailMax);
        passFailData.mPassFailBeep = getB(configName.passFailBeep);
		// Keys that were never saved read as 0f, so both limits start at 0; 0 < 0 is false, so
		// that pair is returned as is.
		if (passFailData.mPassFailMax < passFailData.mPassFailMin)
		{
			passFailData.mPassFailMin = 0f;
			passFailData.mPassFailMax = 1f;
		}
		return passFailData;
	}
	
	/**
	 * Returns 0 if the key was never saved or getInt fails, because getI catches the error.
	 */
	public int getGraphType()
	{
		return getI(configName.graphType);
	}
	
	/**
	 * Saves only the int from getValue(), so getGraphType gives back the raw number and callers
	 * must map it to a mode.
	 */
	public void setGraphType(MainActivity.LayoutMode mode)
	{
		set(configName.graphType, mode.getValue());
	}

	/**
	 * Returns an empty string if no address was ever saved.
	 */
	public String getLastBluetoothDevice()
	{
		return getS(configName.lastBluetoothDevice);
	}
	
	public void setLastBluetoothDevice(String mac)
	{
		set(configName.lastBluetoothDevice, mac);
	}

    // get and set functions

	private static boolean getB(configName _name) 
	{
		mContext = ApplicationController.getAppContext();
	    SharedPreferences pref = mContext.getSharedPreferences(
	    		mContext.getResources().getString(R.string.config_file_name), Context.MODE_PRIVATE);
	    // Defaults to false, so flags that were never saved read as off.
	    return pref.getBoolean(_name.name(), false);
	}
	private static void set(configName _name, boolean _flag) 
	{
		mContext = ApplicationController.getAppContext();
		SharedPreferences pref = mContext.getSharedPreferences(
	    		mContext.getResources().getString(R.string.config_file_name), Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putBoolean(_name.name(), _flag);
	    // commit() writes before it returns; its boolean result is ignored.
	    editor.commit();
	}
	private static float getF(configName _name) 
	{
		Context context = ApplicationController.getAppContext();
	    SharedPreferences pref = context.getSharedPreferences(
	    		context.getResources().getString(R.string.config_file_name), Context.MODE_PRIVATE);
	    // Defaults to 0f when the key is absent.
	    return pref.getFloat(_name.name(), 0f);
	}
	private static void set(configName _name, float _value) 
	{
		Context context = ApplicationController.getAppContext();
		SharedPreferences pref = context.getSharedPreferences(
	    		context.getResources().getString(R.string.config_file_name), Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putFloat(_name.name(), _value);
	    editor.commit();
	}
	
	private static int getI(configName _name) 
	{
		Context context = ApplicationController.getAppContext();
	    SharedPreferences pref = context.getSharedPreferences(
	    	context.getResources().getString(R.string.config_file_name), Context.MODE_PRIVATE);
	    int value;
	    try {
	        // getInt throws ClassCastException if the key holds another type; the catch turns that
	        // into 0.
	        value = pref.getInt(_name.name(), 0);
	    } catch (Exception e) {
	        value = 0;
	    }
	    return value;
	}
	private static void set(configName _name, int _value) 
	{
		Context context = ApplicationController.getAppContext();
		SharedPreferences pref = context.getSharedPreferences(
	    		context.getResources().getString(R.string.config_file_name), Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putInt(_name.name(), _value);
	    editor.commit();
	}
	private static String getS(configName _name) 
	{
		Context context = ApplicationController.getAppContext();
	    SharedPreferences pref = context.getSharedPreferences(
	    	context.getResources().getString(R.string.config_file_name), Context.MODE_PRIVATE);
	    String value;
	    try {
	        // As in getI, a key holding another type reads as the empty default.
	        value = pref.getString(_name.name(), "");
	    } catch (Exception e) {
	        value = "";
	    }
	    return value;
	}
	private static void set(configName _name, String _value) 
	{
		Context context = ApplicationController.getAppContext();
		SharedPreferences pref = context.getSharedPreferences(
	    		context.getResources().getString(R.string.config_file_name), Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putString(_name.name(), _value);
	    editor.commit();
	}


}
