/*
 * Holds one date and a parsed percentage for a site, and orders instances by that percentage in
 * ascending order. It does this both as a Comparable on itself and as a Comparator over two other
 * instances. The date plays no part in the ordering.
 */
package com.dortaria.diffusion.demos.publishers.fuseboard;

import java.util.Comparator;

/**
 * Data structure for holding TopPr web site stats.
 */
public class WebSiteStats
    implements
    Comparator< WebSiteStats>,
    Comparable< WebSiteStats>
{
    private final String theDate;
    /**
     * This field is not final because Java rejects a final field that is assigned in both the try
     * and the catch.
     */
    private double thePercent;

    /**
     * @param aDate date.
     * @param aPercent percentage, with a trailing character that is stripped.
     */
    WebSiteStats( String aDate, String aPercent )
    {
        theDate = aDate;
        try
        {
            // The last character is dropped before parsing, so "12.5%" gives 12.5. Text that is
            // still not a number, such as "n/a%", falls through to 0.0.
            thePercent = Double.parseDouble( aPercent.substring( 0, aPercent.length( ) - 1 ) );
        }
        catch ( NumberFormatException e )
        {
            thePercent = 0.0;
        }
    }

    /**
     * @return date.
     */
    public String getDate( )
    {
        return theDate;
    }

    /**
     * @return percentage.
     */
    public double getPercent( )
    {
        return thePercent;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public int compare( WebSiteStats sp1, WebSiteStats sp2 )
    {
        // This ignores the instance it is called on and compares only the two arguments.
        if ( sp1.getPercent( ) < sp2.getPercent( ) )
        {
            return -1;
        }
        if ( sp1.getPercent( ) > sp2.getPercent( ) )
        {
            return 1;
        }

        return 0;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public int compareTo( WebSiteStats o )
    {
        if ( this.getPercent( ) < o.getPercent( ) )
        {
            return -1;
        }
        if ( this.getPercent( ) > o.getPercent( ) )
        {
            return 1;
        }

        return 0;
    }
}
