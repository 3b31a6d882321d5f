package com.dortaria.diffusion.demos.publishers.healthcheck;

import java.text.DecimalFormat;

/**
 *
 *
 *         This class extends the MinMaxDouble for a pulse range of 60 to 100
 *
 */
public class Pulse extends MinMaxDouble
{

    /**
     * "##" shows whole numbers only.
     */
    private DecimalFormat NUMBER_FORMAT =  new DecimalFormat ("##");

    Pulse()
    {
        // The pulse starts at 80 and wanders strictly between 60 and 100.
        super( 80, 60, 100);
    }

    @Override
    public String toString()
    {
        return NUMBER_FORMAT.format(super.getValue());
    }

}
