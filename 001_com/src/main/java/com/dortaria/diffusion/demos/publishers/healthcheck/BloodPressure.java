package com.dortaria.diffusion.demos.publishers.healthcheck;

import java.text.DecimalFormat;

/**
 *
 *
 *         This class models a subject's blood pressure with systolic and
 *         diastolic numbers and supporting the updating of those two numbers.
 *
 */
public class BloodPressure
{

    /**
     * "##" prints no fractional digits, so readings show as whole numbers.
     */
    private DecimalFormat NUMBER_FORMAT =  new DecimalFormat ("##");

    /**
     * Each range gives the start value, then the lower and upper bounds the value stays strictly
     * between.
     */
    private MinMaxDouble theSystolic  = new MinMaxDouble ( 135, 90, 180 );
    private MinMaxDouble theDiastolic = new MinMaxDouble ( 80, 60, 110  );

    void update( )
    {
        theSystolic.update();
        theDiastolic.update();
    }

    @Override
    public String toString( )
    {
        StringBuilder sb = new StringBuilder( );
        // The output is "systolic/diastolic", for example "135/80".
        sb.append( NUMBER_FORMAT.format ( theSystolic.getValue() ));
        sb.append( "/" );
        sb.append( NUMBER_FORMAT.format ( theDiastolic.getValue() ));

        return sb.toString( );
    }


}
