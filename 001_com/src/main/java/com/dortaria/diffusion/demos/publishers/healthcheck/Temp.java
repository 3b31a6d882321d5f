package com.dortaria.diffusion.demos.publishers.healthcheck;

import java.text.DecimalFormat;

/**
 *
 *
 *         This class extends the MinMaxDouble for a Temperature range of 36 to
 *         38
 *
 */
public class Temp extends MinMaxDouble
{

    /**
     * Up to two decimal places are shown, so 36.746 prints as 36.75.
     */
    private DecimalFormat NUMBER_FORMAT = new DecimalFormat ("##.##");

    Temp( )
    {
        // The temperature starts at 36.7 and stays strictly between 36 and 38.
        super( 36.7, 36, 38 );
    }



    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public String toString( )
    {
        return NUMBER_FORMAT.format ( super.getValue() );
    }
}
