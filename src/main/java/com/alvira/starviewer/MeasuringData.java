/*
 * Mutable pair of one measured value and its timestamp. The constructor routes both through the
 * setters, and the Date is stored as the reference passed in.
 */
package com.alvira.starviewer;

import java.util.Date;

public class MeasuringData
{
    private double measuring;
    private Date dateTime;

    public MeasuringData(Date dateTime, double measuring)
    {
        setDateTime(dateTime);
        setMeasuring(measuring);
    }

    public double getMeasuring()
    {
        return measuring;
    }

    public void setMeasuring(double measuring)
    {
        this.measuring = measuring;
    }

    public Date getDateTime()
    {
        return dateTime;
    }

    public void setDateTime(Date dateTime)
    {
        this.dateTime = dateTime;
    }


}
