/*
 * Exposes a head's threshold choices as a setting, queried once with "ET 0" in the constructor and
 * selected with "ET n". The head counts from one and the setting from zero, so Rescan subtracts
 * one from the reported index and Set adds one back. A head without energy capability gets a
 * single "N/A" entry, which leaves Enabled false.
 */
package com.alvira.starviewer;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandThermoThresholdSetting extends HeadSetting
{
	private Head mHead;
	private ArrayList <String> mValues;
	private int mCurrentIndex;
	public CommandThermoThresholdSetting( Head head ) throws CommunicationException 
	{
		Util.log( "CommandThermoThresholdSetting. ctor" );
		mHead = head;
		mValues = new ArrayList <String>();
		Rescan();
	}
	
	@Override
	ArrayList<String> Values()
	{
		return mValues;
	}

	@Override
	int CurrentIndex()
	{
		return mCurrentIndex;
	}
	
	@Override
	Boolean Enabled()
	{
		return mValues.size() > 1;
	}

	@Override
	void Set(int index) throws CommunicationException
	{
		// Sends the command even when index is already current, and the stored index changes only
		// after the command succeeds.
		if( !mHead.driver().DoCommand( "ET " + ( index + 1 ) ) )// One based command
		{
			throw new CommunicationException();
		}
		mCurrentIndex = index;
	}
	
	/**
	 * Expects a reply of the one-based current index, then the choices separated by whitespace.
	 * Example: "2 low high" gives the choices low and high with index 1.
	 */
	private void Rescan() throws CommunicationException
	{
		if( !mHead.Info().hasEnergyCapability )
		{
			mValues.add( "N/A" );
			mCurrentIndex = 0;
		}
		else
		{
			StringBuilder response = new StringBuilder();
			if( !mHead.driver().DoCommand( "ET 0", response ) )
			{
				Util.log( "CommandThermoThresholdSetting. Rescan. Failed" );
				throw new CommunicationException();
			}
		    Util.log( "CommandThermoThresholdSetting. Rescan. response=" + response.toString() );
		    final Pattern pattern = Pattern.compile( "^\\s*(\\S+)\\s*" );
		    final Matcher matcher = pattern.matcher( response.toString() );
		    if( !matcher.find() )
		    {
	        	Util.log( "CommandThermoThresholdSetting. Rescan. Failed" );
	        	throw new CommunicationException();
		    }
			Util.log( "CommandThermoThresholdSetting. Rescan. matcher.groupCount()=" + matcher.groupCount() );
			for( int i = 0; i <= matcher.groupCount(); i++ )
			{
				Util.log( "CommandThermoThresholdSetting. Regex. matcher.group[" + i + "] = " + matcher.group( i ));
			}
			Util.log( "CommandThermoThresholdSetting. Rescan. end()=" + matcher.end() );
			String rest = response.toString().substring( matcher.end() );
			Util.log( "CommandThermoThresholdSetting. Rescan. rest=" + rest );
			String [] values = rest.split( "\\s+" );
			if( values == null || values.length == 0 )
			{
	        	Util.log( "CommandThermoThresholdSetting. Rescan. mValues.size() == 0" );
	        	throw new CommunicationException();
			}
			for( int i = 0; i < values.length; i++ )
			{
		        Util.log( "CommandThermoThresholdSetting. Rescan. values[" + i + "]=" + values[i] );
	        	mValues.add( values[ i ] );
			}
			mCurrentIndex = Integer.parseInt( matcher.group( 1 ) ) - 1;
			Util.log( "CommandThermoThresholdSetting. Rescan. mCurrentIndex=" + mCurrentIndex );
		}
	}

	@Override
	String Name()
	{
		return "Threshold";
	}
}
