/*
 * Exposes a head's wavelength choices as a setting, built from the "AW" reply in the constructor.
 * The first token of the reply picks one of three forms. CONTINUOUS names it "Wavelength", reads a
 * minimum, a maximum and the current index, and lets callers send any value with Modify. DISCRETE
 * names it "Laser" with a fixed list, and N/A gives a single "N/A" entry. List choices are
 * selected with one-based "WI n" commands, while the setting keeps a zero-based index.
 */
package com.alvira.starviewer;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandWavelengthSetting extends HeadSetting
{
	// constructor
	public CommandWavelengthSetting( Head head ) throws CommunicationException
	{
		Util.log( "CommandWavelengthSetting. ctor" );
		mHead = head;
		mValues = new ArrayList <String>();
		Rescan();
	}

	private Head mHead;
	private String mName;
	private ArrayList <String> mValues;
	private int mCurrentIndex;
	/**
	 * Set on every path through Rescan, because the pattern there admits only the three types.
	 */
	private Boolean mCanModify;

	@Override
	String Name()
	{
		return mName;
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

	/**
	 * Choosing the current index again sends nothing, and the stored index changes only after the
	 * command succeeds.
	 */
	@Override
	void Set(int index) throws CommunicationException
	{
		if( index == mCurrentIndex )
			return;
		if( !mHead.driver().DoCommand( "WI " + ( index + 1 ) ) )// one based indexing
		{
	    	Util.log( "CommandWavelengthSetting. Set. Failed" );
			throw new CommunicationException();
		}
		mCurrentIndex = index;
	}
	

	/**
	 * Filled only for CONTINUOUS heads; for the other types both stay 0.
	 */
	private int mMinWavelength;
	private int mMaxWavelength;
	@Override
	Boolean CanModify()
	{
		return mCanModify;
	}
	
	private void Rescan() throws CommunicationException
	{
		StringBuilder response = new StringBuilder();
		if( !mHead.driver().DoCommand( "AW", response ) )
		{
			Util.log( "CommandWavelengthSetting. Rescan. Failed" );
			throw new CommunicationException();
		}
	    Util.log( "CommandWavelengthSetting. Rescan. response=" + response.toString() );
	    final Pattern pattern = Pattern.compile( "^\\s*(CONTINUOUS|DISCRETE|N/A)\\s*" );
	    final Matcher matcher = pattern.matcher( response.toString() );
	    if( !matcher.find() )
	    {
        	Util.log( "CommandWavelengthSetting. Rescan. Failed" );
        	throw new CommunicationException();
	    }
		Util.log( "CommandWavelengthSetting. Rescan. matcher.groupCount()=" + matcher.groupCount() );
		for( int i = 0; i <= matcher.groupCount(); i++ )
		{
			Util.log( "Regex. matcher.group[" + i + "] = " + matcher.group( i ));
		}
		Util.log( "CommandWavelengthSetting. Rescan. end()=" + matcher.end() );
		// The text after the type token is handed to continuousImpl or discreteImpl.
		String rest = response.toString().substring( matcher.end() );
		Util.log( "CommandWavelengthSetting. Rescan. rest=" + rest );
		String type = matcher.group( 1 );
		if( type.equals( "CONTINUOUS" ) )
		{
			Util.log( "CommandWavelengthSetting. Rescan. type=CONTINUOUS" );
			mName = "Wavelength";
			mCanModify = true;
			continuousImpl( rest );
		}
		else if( type.equals( "DISCRETE" ) )
		{
			Util.log( "CommandWavelengthSetting. Rescan. type=DISCRETE" );
			mName = "Laser";
			mCanModify = false;
			discreteImpl( rest );
		}
		else if( type.equals( "N/A" ) )
		{
			// The index keeps its default 0, which points at the single N/A entry.
			Util.log( "CommandWavelengthSetting. Rescan. type=N/A" );
			mName = "Laser";
			mCanModify = false;
			mValues.add( "N/A" );
		}
	}

	/**
	 * Expects a minimum, a maximum and a one-based current index ahead of the list. Example: "400
	 * 1100 2 1064 532" gives limits 400 and 1100, index 1 and the choices 1064 and 532.
	 */
	private void continuousImpl( String rest ) throws CommunicationException
	{
		final Pattern pattern = Pattern.compile( "^\\s*(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*" );
	    final Matcher matcher = pattern.matcher( rest );
	    if( !matcher.find() )
	    {
        	Util.log( "CommandWavelengthSetting. continuousImpl. Failed" );
        	throw new CommunicationException();
	    }
		Util.log( "CommandWavelengthSetting. Rescan. matcher.groupCount()=" + matcher.groupCount() );
		for( int i = 0; i <= matcher.groupCount(); i++ )
		{
			Util.log( "Regex. matcher.group[" + i + "] = " + matcher.group( i ));
		}
		mMinWavelength = Integer.parseInt( matcher.group( 1 ) );
		mMaxWavelength = Integer.parseInt( matcher.group( 2 ) );
		mCurrentIndex = Integer.parseInt( matcher.group( 3 ) ) - 1; // one based
		Util.log( "CommandWavelengthSetting. continuousImpl. end()=" + matcher.end() );
		String options = rest.substring( matcher.end() );
		Util.log( "continuousImpl. Rescan. options=" + options );
		String [] values = options.split( "\\s+" );
		for( int i = 0; i < values.length; i++ )
	    {
	    	Util.log( "CommandWavelengthSetting. continuousImpl. values[" + i + "]=" + values[ i ] );
			mValues.add( values[ i ] );
	    }
	}

	/**
	 * Reads the same layout as continuousImpl without the two limits: the one-based index, then
	 * the choices.
	 */
	private void discreteImpl( String rest ) throws CommunicationException
	{
		final Pattern pattern = Pattern.compile( "^\\s*(\\S+)\\s*" );
	    final Matcher matcher = pattern.matcher( rest );
	    if( !matcher.find() )
	    {
        	Util.log( "CommandWavelengthSetting. discreteImpl. Failed" );
        	throw new CommunicationException();
	    }
		mCurrentIndex = Integer.parseInt( matcher.group( 1 ) ) - 1; // one based
		
		String options = rest.substring( matcher.end() );
		Util.log( "continuousImpl. Rescan. options=" + options );
		String [] values = options.split( "\\s+" );
		for( int i = 0; i < values.length; i++ )
	    {
	    	Util.log( "CommandWavelengthSetting. discreteImpl. values[" + i + "]=" + values[ i ] );
			mValues.add( values[ i ] );
	    }
	}
	
	
	@Override
	int MinWavelenght()
	{
		return mMinWavelength;
	}
	
	@Override
	int MaxWavelenght()
	{
		return mMaxWavelength;
	}
	
	/**
	 * Sends the value with "WL" and changes neither mValues nor the current index; the minimum and
	 * maximum are not checked here.
	 */
	@Override
	public void Modify( int newValue ) throws CommunicationException
	{
		Util.log( "CommandWavelengthSetting. Modify. value=" + newValue );
		if( !mHead.driver().DoCommand( "WL " + newValue ) )
		{
			Util.log( "CommandWavelengthSetting. Modify. failed" );
			throw new CommunicationException();
		}
	}
	
	class Value
	{
		public Value( String name, int physicalIndex )
		{
			super();
			this.name = name;
			this.physicalIndex = physicalIndex;
		}
		String name;
		int physicalIndex;
	}
}
