/*
 * Exposes a head's measurement ranges as a selectable setting. It reads the range list with "AR"
 * and switches ranges with "WN". Rescan fills mValues and the current index, then buildRangeScales
 * turns each entry's text into a RangeScale, so the constructor must call them in that order. Both
 * lists share one logical index: when the first entry is "AUTO", that slot holds a copy of the
 * first real range, and the index sent to the head is the logical one plus mOffset. The scale,
 * unit and max-range queries and GetFitAutoRange all read from those lists.
 */
package com.alvira.starviewer;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandRangeSetting extends HeadSetting
{
	private Head mHead;
	private ArrayList <String> mValues;// actual values
	/**
	 * Indexes both mValues and mRangeScales; with AUTO present, logical 0 is AUTO and logical 1 is
	 * the head's index 0.
	 */
	private int mCurrentIndex;// logic index! "AUTO" may consume one physical index
	/**
	 * Added to a logical index to get the one sent with "WN"; only Rescan sets it.
	 */
	private int mOffset;// 0 means "AUTO" does not exist. -1 means "AUTO" exists 
	/**
	 * Holds one entry per mValues entry, so the same logical index works on both lists.
	 */
	private ArrayList <RangeScale> mRangeScales;
	public CommandRangeSetting( Head head ) throws CommunicationException 
	{
		Util.log( "CommandRangeSetting. ctor" );
		mHead = head;
		mValues = new ArrayList <String>();
		// Rescan must run first because buildRangeScales reads the mValues it fills; either one
		// throws CommunicationException on a malformed reply.
		Rescan();
		buildRangeScales();
		// Fixed table that GetFitAutoRange uses for a PyroHead in power mode, instead of the
		// ranges the head reports. It has three entries per prefix, ordered from the largest
		// fourth argument to the smallest.
		mExponent2Display = new ArrayList <RangeScale>();
		mExponent2Display.add(new RangeScale(300, 1E-12, "T", 3.0E14));
		mExponent2Display.add(new RangeScale(30, 1E-12, "T", 3.0E13));
		mExponent2Display.add(new RangeScale(3, 1E-12, "T", 3.0E12));
		mExponent2Display.add(new RangeScale(300, 1E-9, "G", 3.0E11));
		mExponent2Display.add(new RangeScale(30, 1E-9, "G", 3.0E10));
		mExponent2Display.add(new RangeScale(3, 1E-9, "G", 3.0E9));
		mExponent2Display.add(new RangeScale(300, 1E-6, "M", 3.0E8));
		mExponent2Display.add(new RangeScale(30, 1E-6, "M", 3.0E7));
		mExponent2Display.add(new RangeScale(3, 1E-6, "M", 3.0E6));
		mExponent2Display.add(new RangeScale(300, 1E-3, "K", 3.0E5));
		mExponent2Display.add(new RangeScale(30, 1E-3, "K", 3.0E4));
		mExponent2Display.add(new RangeScale(3, 1E-3, "K", 3.0E3));
		mExponent2Display.add(new RangeScale(300, 1E-0, "", 3.0E2));
		mExponent2Display.add(new RangeScale(30, 1E-0, "", 3.0E1));
		mExponent2Display.add(new RangeScale(3, 1E-0, "", 3.0E0));
		mExponent2Display.add(new RangeScale(300, 1E3, "m", 3.0E-1));
		mExponent2Display.add(new RangeScale(30, 1E3, "m", 3.0E-2));
		mExponent2Display.add(new RangeScale(3, 1E3, "m", 3.0E-3));
		mExponent2Display.add(new RangeScale(300, 1E6, "u", 3.0E-4));
		mExponent2Display.add(new RangeScale(30, 1E6, "u", 2.9999999999999997E-5));
		mExponent2Display.add(new RangeScale(3, 1E6, "u", 3.0E-6));
		mExponent2Display.add(new RangeScale(300, 1E9, "n", 3.0000000000000004E-7));
		mExponent2Display.add(new RangeScale(30, 1E9, "n", 3.0000000000000004E-8));
		mExponent2Display.add(new RangeScale(3, 1E9, "n", 3.0000000000000004E-9));
		mExponent2Display.add(new RangeScale(300, 1E12, "p", 3.0E-10));
		mExponent2Display.add(new RangeScale(30, 1E12, "p", 3.0E-11));
		mExponent2Display.add(new RangeScale(3, 1E12, "p", 3.0E-12));
		mExponent2Display.add(new RangeScale(300, 1E15, "f", 3.0000000000000003E-13));
		mExponent2Display.add(new RangeScale(30, 1E15, "f", 3.0000000000000005E-14));
		mExponent2Display.add(new RangeScale(3, 1E15, "f", 3.0000000000000002E-15));
	}
	
	/**
	 * Parses each range string into a RangeScale. Group 1 takes digits and dots, and group 2 takes
	 * an optional single character just before the unit. So "300mW" gives 300 and "m", while "30W"
	 * gives 30 and no prefix, because the regex backtracks when that character would eat the unit.
	 * An entry that fails to match, parse or find its prefix in ReadingFormatter.displaySiPrefixes
	 * aborts with CommunicationException.
	 */
	private void buildRangeScales() throws CommunicationException
	{
		Util.log( "CommandRangeSetting. buildRangeScales" );
		mRangeScales = new ArrayList <RangeScale>();
	    final Pattern pattern = Pattern.compile( "([[\\d].]+)(.)?(?:W|J|Lx|Fc|lx|fc)" );
	    for( int i = 0; i < mValues.size(); i++ )
	    {
	    	// AUTO carries no number; its slot is filled when the first real range is reached.
	    	if( i == 0 && mValues.get( i ).equals( "AUTO" ) )
	    		continue;
			Util.log( "CommandRangeSetting. buildRangeScales. search string=" + mValues.get( i ) );
	        final Matcher matcher = pattern.matcher( mValues.get( i ) );
	        if( !matcher.find() )
	        {
	        	Util.log( "CommandRangeSetting. buildRangeScales. Failed" );
	    		throw new CommunicationException();
	        }
			String maxRangeStr = matcher.group( 1 );
			Util.log( "CommandRangeSetting. buildRangeScales. matcher.group(1)=" + maxRangeStr );
			double maxRange = 0;
			try
			{
				maxRange = Double.parseDouble( maxRangeStr );
			}
			catch( Exception e )
			{
				Util.log( "CommandRangeSetting. buildRangeScales. Exception=" + e.getMessage() );
	    		throw new CommunicationException();
			}
        	String commandPrefix;
        	if( null == matcher.group( 2 ) )
        		commandPrefix = "";
        	else
        		commandPrefix = matcher.group( 2 );
			Util.log( "CommandRangeSetting. buildRangeScales. matcher.group(2)=" + commandPrefix );
        	double scale = 0;
        	double invCoeff = 0;
        	String prefix = "";
        	int j;
			for( j = 0; j < ReadingFormatter.displaySiPrefixes.length; j++ )
        	{
        		ReadingFormatter.SiPrefix prefix_ = ReadingFormatter.displaySiPrefixes[ j ];
        		if( prefix_.prefix.equals( commandPrefix ) )
        		{
            		// The stored scale is the written number times the coefficient of the matched
            		// prefix.
            		scale = maxRange * prefix_.coeff;
            		prefix = prefix_.prefix;
            		invCoeff = prefix_.invCoeff;
        			break;
        		}
        	}
        	// The loop runs to the end only when no prefix matched, including the empty one used
        	// for unprefixed units.
        	if( j == ReadingFormatter.displaySiPrefixes.length )
        	{
				Util.log( "CommandRangeSetting. buildRangeScales. prefix not found" );
	    		throw new CommunicationException();
        	}
        	else
        	{
        		// One object is built and, when AUTO is at index 0, added twice, which keeps
        		// mRangeScales the same length as mValues.
        		RangeScale rangeScale = new RangeScale( maxRange, invCoeff, prefix, scale );
        		if( i == 1 && mValues.get( 0 ).equals( "AUTO" ) ) // the "AUTO" slot reuses the first real range
        			mRangeScales.add( rangeScale );
        		mRangeScales.add( rangeScale );
        	}
	    }
	}
	
	/**
	 * Sends "AR" and expects a reply of the head's current index, an optional "dBm" token, then
	 * the range names separated by whitespace. Everything after the matched start is split into
	 * mValues, and the head's index is turned into a logical one.
	 */
	private void Rescan() throws CommunicationException
	{
		StringBuilder response = new StringBuilder();
		if( !mHead.driver().DoCommand( "AR", response ) )
		{
			Util.log( "CommandRangeSetting. Rescan. Failed" );
			throw new CommunicationException();
		}
	    Util.log( "CommandRangeSetting. Rescan. response=" + response.toString() );
	    final Pattern pattern = Pattern.compile( "^\\s*(\\S+)(?:\\s+dBm)?\\s+" );
	    final Matcher matcher = pattern.matcher( response.toString() );
	    if( !matcher.find() )
	    {
        	Util.log( "CommandRangeSetting. Rescan. Failed" );
        	throw new CommunicationException();
	    }
		Util.log( "CommandRangeSetting. Rescan. matcher.groupCount()=" + matcher.groupCount() );
		for( int i = 0; i <= matcher.groupCount(); i++ )
		{
			Util.log( "Regex. matcher.group[" + i + "] = " + matcher.group( i ));
		}
		Util.log( "CommandRangeSetting. Rescan. end()=" + matcher.end() );
		// matcher.end() lies past the trailing whitespace, so the split starts at the first range
		// name.
		String rest = response.toString().substring( matcher.end() );
		Util.log( "CommandRangeSetting. Rescan. rest=" + rest );
		String [] values = rest.split( "\\s+" );
		if( values == null || values.length == 0 )
		{
        	Util.log( "CommandRangeSetting. Rescan. mValues.size() == 0" );
        	throw new CommunicationException();
		}
		for( int i = 0; i < values.length; i++ )
		{
	        Util.log( "CommandRangeSetting. Rescan. values[" + i + "]=" + values[i] );
		}
		int index = Integer.parseInt( matcher.group( 1 ) );
		Util.log( "CommandRangeSetting. Rescan. index=" + index );
		int offset = 0;
		// A reported -2 is answered by sending "WN -1" and then handled as -1, so the head's
		// setting and the stored index agree.
		if( index == -2 )
		{
			if( !mHead.driver().DoCommand( "WN -1" ) )
				throw new CommunicationException();
			index = -1;
		}
		// Example: the reply "0 AUTO 30W 3W" gives values AUTO, 30W, 3W, logical index 1 (30W) and
		// offset -1; a reported -1 would land on AUTO at logical 0.
		if( values[0].equals( "AUTO" ) )
		{
			index += 1;
			offset = -1;
		}
		// Checked before anything is stored, so a bad index leaves mValues empty.
		if( index >= values.length )
		{
        	throw new CommunicationException();
		}
		for( int i = 0; i < values.length; i++ )
		{
			mValues.add( values[ i ] );
		}
		mCurrentIndex = index;
		mOffset = offset;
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
		return  mValues.size() > 1;
	}

	/**
	 * Converts the logical index and sends "WN", and the stored index changes only after the
	 * command succeeds. With AUTO present, Set(2) sends "WN 1" and Set(0) sends "WN -1". Choosing
	 * the current index again sends nothing.
	 */
	@Override
	void Set(int index) throws CommunicationException
	{
		if( index == mCurrentIndex )
			return;
		Util.log( "CommandRangeSetting. Set. index=" + index + ", mOffset=" + mOffset );
		int physicalIndex = index + mOffset;
		if( !mHead.driver().DoCommand( "WN " + physicalIndex ) )
		{
			throw new CommunicationException();
		}
		mCurrentIndex = index;
	}
	

	@Override
	String Name()
	{
		return "Range";
	}
	
	/**
	 * While AUTO is selected, this is the first real range's scale, because the AUTO slot holds
	 * that copy.
	 */
	public double ScaleFactor()
	{
		RangeScale scale = mRangeScales.get( mCurrentIndex );
		return scale.scale;
	}

	public double ScaleFactor( int index )
	{
		RangeScale scale = mRangeScales.get( index );
		return scale.scale;
	}

	
	/**
	 * The lookup table is chosen at call time from the head type and mode. If no entry's maxRange
	 * exceeds the reading, entry 0 is returned.
	 */
	public RangeScale GetFitAutoRange( double reading )
	{
		ArrayList <RangeScale> lookupArray;
		if( mHead instanceof PyroHead && mHead.Mode().CurrentMode() == MeasurementMode.power )
			lookupArray = mExponent2Display;
		else 
			lookupArray = mRangeScales;
			
		for( int i = lookupArray.size()-1; i >= 0; i-- ) // take min range where reading is less then maxReading
		{
			RangeScale scale = lookupArray.get( i );
			if( scale.maxRange > reading )
			{
				return scale;
			}
		}
		return lookupArray.get( 0 );// maxRange
	}

	
	public double MaxRange()
	{
		return mRangeScales.get( mCurrentIndex ).range;
	}
	
	public double MaxRange( int index )
	{
		return mRangeScales.get( index ).range;
	}
	
		
	/**
	 * True when the head's index is 0 or below, so AUTO (index -1 on the head) also counts as the
	 * maximum range.
	 */
	public Boolean CurrentRangeIsMax()
	{
		return mCurrentIndex + mOffset <= 0;
	}

	/**
	 * True for the last list entry or any index beyond it; the index is compared with a list size
	 * that includes AUTO.
	 */
	public Boolean IsMinRange( int index )
	{
		return index >= mValues.size() - 1;
	}
	
	public Boolean IsMaxRange( int index )
	{
		return index+mOffset <= 0;
	}
	
	/**
	 * Both checks are needed, because without AUTO logical 0 is a real range.
	 */
	public Boolean IsAutoRange()
	{
		return mOffset == -1 && CurrentIndex() == 0;
	}

	public String GetUnits( int index )
	{
		return mRangeScales.get( index ).units;
	}
	
	public String GetUnits()
	{
		return mRangeScales.get( mCurrentIndex ).units;
	}

	/**
	 * Reparses the range text at a logical index and returns its number times the prefix
	 * coefficient, the same product buildRangeScales stores as the scale. The AUTO slot is read as
	 * the first real range, and a list holding only AUTO throws.
	 */
	public double RangeNominalMaxReading( int index ) throws CommunicationException
	{
		if( index == 0 && mValues.get( 0 ).equals( "AUTO" ) )
		{
			if( mValues.size() == 1 )
			{
				Util.log( "CommandRangeSetting. RangeNominalMaxReading. the only range is AUTO" );
	    		throw new CommunicationException();
			}
			else
			{
				index = index + 1;
			}
		}
	    final Pattern pattern = Pattern.compile( "([[\\d].]+)(.)?(?:W|J|Lx|Fc|lx|fc)" );
	    final Matcher matcher = pattern.matcher( mValues.get( index ) );
		Util.log( "CommandRangeSetting. RangeNominalMaxReading. index=" + index );
		Util.log( "CommandRangeSetting. RangeNominalMaxReading. range=" + mValues.get( index ) );
	    if( !matcher.find() )
	    {
	    	Util.log( "CommandRangeSetting. RangeNominalMaxReading. !matcher.find()" );
    		throw new CommunicationException();
	    }
		for( int i = 0; i <= matcher.groupCount(); i++ )
		{
			Util.log( "RangeNominalMaxReading. Regex. matcher.group[" + i + "] = " + matcher.group( i ));
		}
		String nextRangeStr = matcher.group( 1 );
		double nextRange = 0;
		try 
		{
		    nextRange = Double.parseDouble( nextRangeStr );
		}
		catch( Exception e )
		{
		    Util.log( "CommandRangeSetting. RangeNominalMaxReading. Exception=" + e.getMessage() );
		}
    	String commandPrefix;
    	if( null == matcher.group( 2 ) )
    		commandPrefix = "";
    	else
    		commandPrefix = matcher.group( 2 );

		int i;
		for( i = 0; i < ReadingFormatter.displaySiPrefixes.length; i++ )
    	{
    		ReadingFormatter.SiPrefix prefix = ReadingFormatter.displaySiPrefixes[ i ];
    		if( prefix.prefix.equals( commandPrefix ) )
    		{
    			nextRange *= prefix.coeff;
    			break;
    		}
    	}
    	if( i == ReadingFormatter.displaySiPrefixes.length )
    	{
			Util.log( "CommandRangeSetting. RangeNominalMaxReading. prefix not found" );
    		throw new CommunicationException();
    	}
		
		return nextRange;
	}
	
	private ArrayList <RangeScale> mExponent2Display;

	/**
	 * Does the same lookup as MaxRange(int).
	 */
	public double GetRangeValue( int index )
	{
		return mRangeScales.get( index ).range;
	}
}
