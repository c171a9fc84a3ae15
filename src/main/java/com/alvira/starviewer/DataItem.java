/*
 * Pairs a date with a reading; both are set only by the constructor and read through getters.
 */
package com.alvira.starviewer;

import java.util.Date;

public class DataItem
{
	private Date mDate;
	private double mReading;
	
	public DataItem(Date date, double reading)
	{
		mDate = date;
		mReading = reading;
	}

	public Date getDate()
	{
		return mDate;
	}
	
	public double getReading()
	{
		return mReading;
	}

} // class DataItem
