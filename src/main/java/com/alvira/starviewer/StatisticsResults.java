/*
 * Holds summary figures for a run: minimum, maximum, standard deviation, average, frequency and
 * five counters named after outcomes, all starting at zero.
 */
package com.alvira.starviewer;

public class StatisticsResults {
	double dMinValue;
	double dMaxValue;
	double dStdDev;
	double dAverage;

	long lOkCounter; 
	long lOverCounter;
	long lWayOverCounter;
	long lMissingCounter;
	long lUnderCounter;
	double dFrequency;

	public StatisticsResults() {
		dMinValue = 0.0;
		dMaxValue = 0.0;
		dStdDev = 0.0;
		dAverage = 0.0;

		lOkCounter = 0; 
		lOverCounter = 0;
		lWayOverCounter = 0;
		lMissingCounter = 0;
		lUnderCounter = 0;
		dFrequency = 0.0;
		
	}}
