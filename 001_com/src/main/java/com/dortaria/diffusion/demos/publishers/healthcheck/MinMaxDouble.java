package com.dortaria.diffusion.demos.publishers.healthcheck;

/**
 *
 *
 *         This is a wrapper class for a double and also stores the minimum and
 *         maximum ranges for the double
 *
 */
public class MinMaxDouble
{
    private double theMinValue = Double.MAX_VALUE;
    private double theMaxValue = Double.MIN_VALUE;

    private double theValue;
    private final double theStartRange;
    private final double theEndRange;

    MinMaxDouble ( double value, double startRange, double endRange )
    {
        // Min and max track only values passed to setValue, not this starting value.
        theValue = value;
        theStartRange = startRange;
        theEndRange = endRange;
    }


    void setValue( double value)
    {
        // Update the min and max value
        if ( value > theMaxValue ) theMaxValue = value;
        if ( value < theMinValue ) theMinValue = value;

        // Store the new value
        theValue = value;

    }

    double getValue()
    {
        return theValue;
    }

    double getMinValue()
    {
        return theMinValue;
    }

    double getMaxValue()
    {
        return theMaxValue;
    }


    /**
     * Moves the value up or down by a random amount, staying within the range.
     */
    void update()
    {
        // The step size is in [0, 1).
        double variance = Math.random();

        // Decide if to increase or decrease the value by a randomly generated
        // value within the defined range
        if ( Math.random( ) > 0.5 )
        {
            // A step that would reach or pass a bound is skipped and the value stays unchanged
            // this round. So a value that starts inside the range stays strictly inside it.
            if ( theValue + variance < theEndRange )
            {
                setValue( theValue + variance );
            }
        }
        else
        {
            if ( theValue - variance > theStartRange )
            {
                setValue( theValue - variance );
            }
        }

    }
}
