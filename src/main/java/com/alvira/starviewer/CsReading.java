/*
 * Holds one measurement with its status and time stamp, plus optional fields that start out marked
 * absent: infinity for position and size, NaN for battery, temprature, pulse width and energy, and
 * InvalidFrequencyValue() for frequency.
 */
package com.alvira.starviewer;

public class CsReading
{
	double reading = 0;
	Status status = Status.ok;
	double frequency = InvalidFrequencyValue();
	long timeStamp;
	long xysStatus = 0;
	double xPosition = Double.POSITIVE_INFINITY;
	double yPosition = Double.POSITIVE_INFINITY;
	double size = Double.POSITIVE_INFINITY;
	boolean hasXys;
	double battery = Double.NaN;
	double temprature = Double.NaN;
	double pulseWidth = Double.NaN;
	double energy = Double.NaN;
	long counter = 0;
	long checkSum = 0;

	/**
	 * Sets the same values as the field initializers; timeStamp stays 0 and hasXys false.
	 */
	public CsReading()
	{
		reading = 0;
		status = Status.ok;
		frequency = InvalidFrequencyValue();
		xysStatus = 0;
		xPosition = Double.POSITIVE_INFINITY;
		yPosition = Double.POSITIVE_INFINITY;
		size = Double.POSITIVE_INFINITY;
		battery = Double.NaN;
		temprature = Double.NaN;
		pulseWidth = Double.NaN;
		energy = Double.NaN;
		counter = 0;
		checkSum = 0;
	}
	
    /**
     * counter and checkSum keep their initializer value 0, and hasXys stays false.
     */
    public CsReading(double _reading, Status _status, long _timeStamp)
    {
        this.reading = _reading;
	    this.status = _status;
        this.timeStamp = _timeStamp;
        this.frequency = InvalidFrequencyValue();
        xysStatus = 0;
        xPosition = Double.POSITIVE_INFINITY;
        yPosition = Double.POSITIVE_INFINITY;
        size = Double.POSITIVE_INFINITY;
        battery = Double.NaN;
        temprature = Double.NaN;
        pulseWidth = Double.NaN;
        energy = Double.NaN;
    }
    
    /**
     * Frequency sentinel; callers test for it to tell whether a reading has a frequency.
     */
    static double InvalidFrequencyValue()
    {
    	return -10;
    }
} // class CsReading
