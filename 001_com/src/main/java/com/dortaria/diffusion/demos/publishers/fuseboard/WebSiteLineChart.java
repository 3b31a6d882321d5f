/*
 * Plots one line per site across twelve months. Each site becomes a series whose y values come
 * from a property named after the site, and the x-axis reads the "Month" property. Each data row
 * therefore holds one month's date under "Month" and every site's percentage under its own name,
 * as strings.
 */
package com.dortaria.diffusion.demos.publishers.fuseboard;

import com.dortaria.fuseboard.controls.ChartTitle;
import com.dortaria.fuseboard.controls.FuseboardComponent;
import com.dortaria.fuseboard.controls.linechart.DiffusionLineChart;
import com.dortaria.fuseboard.controls.linechart.LineSeries;

import java.util.ArrayList;
import java.util.Properties;

/**
 * A sub-class of <code>DiffusionLineChart</code> that takes a list of
 * web sites and adds a series for each which displays values of the
 * <code>Percentage Hits</code> property for it.
 */
public class WebSiteLineChart
    extends
    DiffusionLineChart
    implements
    FuseboardComponent
{
    /**
     * @param aWebSites list of web site objects.
     */
    WebSiteLineChart( ArrayList< WebSite> aWebSites )
    {
        super( );

        setWidgetTitle( "Line Chart" );
        setWidgetHeight( 300 );
        setWidgetWidth( 850 );
        setWidgetX( 400 );
        setWidgetY( 300 );

        ChartTitle chartTitle = new ChartTitle( "Line Chart" );
        chartTitle.setX( 10 );
        chartTitle.setY( 10 );
        setChartTitle( chartTitle );

        setXAxisCategoryField( "Month" );

        // Only the first ten sites get a series, and a list with fewer than ten throws
        // IndexOutOfBoundsException.
        for ( int i=0; i<10; i++ )
        {
            WebSite site = aWebSites.get( i );

            LineSeries series = new LineSeries( );
            series.setYField( site.getName( ) );
            series.setDisplayName( site.getName( ) );
            addSeries( series );
        }

        // Row i reads stats index i from every site, so the lines line up by month, and each site
        // needs at least twelve entries.
        for ( int i=0; i<12; i++ )
        {
            Properties p = new Properties( );
            for ( int j=0; j<10; j++ )
            {
                WebSite site = aWebSites.get( j );

                // The month label comes from the first site alone, so all sites are taken to share
                // dates at the same index.
                if ( j == 0 )
                {
                    p.setProperty( "Month", site.getStatsAtIndex( i ).getDate( ) );
                }
                p.setProperty( site.getName( ),  Double.toString( site.getStatsAtIndex( i ).getPercent( ) ) );
            }

            addData( p );
        }
    }
}
