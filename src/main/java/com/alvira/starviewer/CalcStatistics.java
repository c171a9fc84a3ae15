/*
 * Accumulates running statistics over a stream of readings: AddValue sorts each reading by status,
 * tallying overrange, energy-error, way-over and missing readings, and folds only ok readings into
 * min, max, sums, count, average and standard deviation. All state lives in one Counters object
 * with a nested ExtraCounters, reset by the constructor through Clear. GetResults copies the
 * current figures into a new StatisticsResults. IsEmpty reports whether anything has been recorded
 * since construction.
 */
package com.alvira.starviewer;

// Calculates statistics on measurement results
public class CalcStatistics {

    private Counters mStatistics;

    /**
     * Tallies of readings that are counted but kept out of the averages; Clear zeroes them again.
     */
    class ExtraCounters {
        public ExtraCounters() {
            lOverCounter = 0;
            lWayOverCounter = 0;
            lUnderCounter = 0;
            lMissingCounter = 0;
        }

        long lOverCounter;         // counter for overrange values
        long lWayOverCounter;      // counter for way over values
        long lMissingCounter;
        long lUnderCounter;        // counter for under values
    }

    /**
     * Running sums and results for ok readings; bFirstStatsValue starts false by Java default, so
     * the object needs Clear before the first AddValue.
     */
    class Counters {
        public Counters() {
            dFrequency = CsReading.InvalidFrequencyValue();
        }
        boolean bFirstStatsValue;      // flag to determine 1st stats value
        double dSum;                   // sum of all good values so far
        double dSumSqr;                // sum of squares of all good values so far
        long lCounter;                 // counter for ok values
        double dMaxValue;              // max value
        double dMinValue;              // min value
        double dAverage;               // average in this session
        double dStdDev;                // standard deviation in this session
        double dFrequency;             // frequency. InvalidFrequencyValue means invalid frequency.
        /**
         * True while every ok reading so far equals the first one; once a different value arrives
         * it stays false until Clear.
         */
        boolean bCheckStdDev;
        /**
         * Holds the first ok reading and is not updated afterwards, so later readings are compared
         * with that one.
         */
        double dPrevValueForCheck;

        ExtraCounters    extraCounters = new ExtraCounters();       // keeps different counters
    }

    public void AddValue(CsReading nextReading) {

        // overrange and energy error readings are only counted
        if (nextReading.status == Status.overrange ||
            nextReading.status == Status.energyOver ||
            nextReading.status == Status.energyPeakOver ||
            nextReading.status == Status.energyTimeout) {
            // increase overrange counter
            mStatistics.extraCounters.lOverCounter++;
            return;
        } else if (nextReading.status == Status.wayOverrange) {
            // increase way overrange counter
            mStatistics.extraCounters.lWayOverCounter++;
            return;
        } else if (nextReading.status == Status.missing) {
            // increase missing counter
            mStatistics.extraCounters.lMissingCounter++;
            return;
        }  else if (nextReading.status != Status.ok) {
            // Any other non-ok status is dropped without touching a counter, so it also leaves
            // IsEmpty unchanged.
            return;
        }

        // if it is the first value then update stats with this value
        if (mStatistics.bFirstStatsValue) {
            mStatistics.dMinValue = nextReading.reading;
            mStatistics.dMaxValue = nextReading.reading;
            mStatistics.dAverage = nextReading.reading;
            mStatistics.dSum = nextReading.reading;
            mStatistics.dSumSqr = nextReading.reading * nextReading.reading;
            mStatistics.lCounter = 1;
            // set std deviation to 0
            mStatistics.dStdDev = 0;
            mStatistics.bFirstStatsValue = false;
            mStatistics.dPrevValueForCheck = nextReading.reading;
            mStatistics.bCheckStdDev = true;
        } else {
            mStatistics.dMinValue = Math.min(nextReading.reading, mStatistics.dMinValue);
            mStatistics.dMaxValue = Math.max(nextReading.reading, mStatistics.dMaxValue);
            mStatistics.dSum += nextReading.reading;
            mStatistics.dSumSqr += nextReading.reading * nextReading.reading;
            mStatistics.lCounter++;
            // Readings 2 and 4 give a sum of 6 and a count of 2, so the average is 3.
            if (mStatistics.lCounter > 0) mStatistics.dAverage = mStatistics.dSum / mStatistics.lCounter;
            // While all readings are identical, keep the deviation at exactly 0
            // so rounding noise does not show up as a tiny deviation.
            if (mStatistics.bCheckStdDev) {
                // Readings 5, 5, 6 keep the deviation at 0 after the second and compute it from
                // the third onward.
                if (mStatistics.dPrevValueForCheck != nextReading.reading) {
                    mStatistics.bCheckStdDev = false;
                    mStatistics.dStdDev = StdDeviation(
                        mStatistics.dSum,
                        mStatistics.dSumSqr,
                        mStatistics.lCounter);
                } else {
                    mStatistics.dStdDev = 0;
                }
            } else {
                mStatistics.dStdDev = StdDeviation(
                    mStatistics.dSum,
                    mStatistics.dSumSqr,
                    mStatistics.lCounter);
            }
        }

        // Only ok readings reach this point, and one without a valid frequency keeps the last
        // valid frequency.
        if (nextReading.frequency != CsReading.InvalidFrequencyValue()) {
            mStatistics.dFrequency = nextReading.frequency;
        }
    }

    /**
     * Sample standard deviation from running totals: readings 2 and 4 give sum 6 and sumSqr 20, so
     * (20 - 36 / 2) / 1 = 2 and the result is about 1.414. Math.abs keeps rounding from putting a
     * small negative under the root; a count of one or less yields 0.
     */
    private double StdDeviation(double sum, double sumSqr, long counter) {
        if (counter <= 1) {
            return 0;
        } else {
            return Math.sqrt(Math.abs(sumSqr - sum * sum / counter) / (counter - 1));
        }
    }

    /**
     * Fields are copied as primitives, so later readings do not alter the returned object.
     */
    public StatisticsResults GetResults() {
        StatisticsResults results = new StatisticsResults();
        results.dAverage    = mStatistics.dAverage;
        results.dMaxValue   = mStatistics.dMaxValue;
        results.dMinValue   = mStatistics.dMinValue;
        results.dStdDev     = mStatistics.dStdDev;
        results.lOkCounter          = mStatistics.lCounter;
        results.lOverCounter        = mStatistics.extraCounters.lOverCounter;
        results.lWayOverCounter     = mStatistics.extraCounters.lWayOverCounter;
        results.lMissingCounter     = mStatistics.extraCounters.lMissingCounter;
        results.lUnderCounter       = mStatistics.extraCounters.lUnderCounter;
        results.dFrequency          = mStatistics.dFrequency;
        return results;
    }

    /**
     * With bFirstStatsValue true again, the next ok reading reseeds min, max and the deviation
     * check.
     */
    private void Clear() {
        mStatistics.bFirstStatsValue = true;
        mStatistics.dSum = 0;
        mStatistics.dSumSqr = 0;
        mStatistics.lCounter = 0;
        mStatistics.dMaxValue = 0;
        mStatistics.dMinValue = 0;
        mStatistics.dAverage = 0;
        mStatistics.dStdDev = 0;
        mStatistics.bCheckStdDev = true;
        mStatistics.dPrevValueForCheck = 0;
        mStatistics.dFrequency = CsReading.InvalidFrequencyValue();
        mStatistics.extraCounters.lOverCounter = 0;
        mStatistics.extraCounters.lWayOverCounter = 0;
        mStatistics.extraCounters.lMissingCounter = 0;
        mStatistics.extraCounters.lUnderCounter = 0;
    }

    /**
     * True only when no ok reading has arrived and all four tallies are zero.
     */
    public boolean IsEmpty() {
        return mStatistics.bFirstStatsValue &&
                mStatistics.extraCounters.lOverCounter == 0 &&
                mStatistics.extraCounters.lWayOverCounter == 0 &&
                mStatistics.extraCounters.lUnderCounter == 0 &&
                mStatistics.extraCounters.lMissingCounter == 0;
    }

    public CalcStatistics() {
        mStatistics = new Counters();
        // Without this call bFirstStatsValue would stay false and the first reading would take the
        // incremental path.
        Clear();
    }
}
