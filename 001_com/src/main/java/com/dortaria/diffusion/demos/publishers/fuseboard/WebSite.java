package com.dortaria.diffusion.demos.publishers.fuseboard;

import java.util.ArrayList;

/**
 * A class that holds web site data.
 */
public class WebSite
    implements
    Comparable< WebSite>
{
    private final String theName;
    private ArrayList< WebSiteStats> theStats;

    /**
     * @param aName name of the web site.
     */
    WebSite( String aName )
    {
        theName = aName;
        theStats = new ArrayList< WebSiteStats>( );
    }

    /**
     * @return name of the web site.
     */
    public String getName( )
    {
        return theName;
    }

    /**
     * @param aDate date
     * @param aPercent percentage of web traffic for this web site.
     */
    public void addStats( String aDate, String aPercent )
    {
        theStats.add( new WebSiteStats( aDate, aPercent ) );
    }

    /**
     * @return the web site stats for the most recent month.
     */
    public WebSiteStats getLastStats( )
    {
        // Throws IndexOutOfBoundsException if no stats were added. "Most recent" means last added,
        // so stats must be added in date order.
        return theStats.get( theStats.size( ) - 1 );
    }

    /**
     * @return an <code>ArrayList</code> of web site stats.
     */
    public ArrayList< WebSiteStats> getStats( )
    {
        // This returns the live list, so a caller's changes alter this site's stats.
        return theStats;
    }

    /**
     * @return the <code>WebSiteStat</code> at the specified index
     * in the <code>ArrayList</code>
     */
    public WebSiteStats getStatsAtIndex( int aIndex )
    {
        return theStats.get( aIndex );
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public int compareTo( WebSite o )
    {
        // Sites sort ascending by latest percentage, and both sites need at least one stats entry.
        return getLastStats( ).compareTo( o.getLastStats( ) );
    }
}
