/*
 * Picks the five sites with the highest most recent percentage and shows them as pie slices. The
 * rows use the same "Site" and "Percent" layout as the full pie chart.
 */
package com.dortaria.diffusion.demos.publishers.fuseboard;

import com.dortaria.fuseboard.controls.ChartTitle;
import com.dortaria.fuseboard.controls.FuseboardComponent;
import com.dortaria.fuseboard.controls.piechart.DiffusionPieChart;
import com.dortaria.fuseboard.controls.piechart.PieSeries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A sub-class of <code>DiffusionPieChart</code> showing the five web sites
 * with the highest percentage in the most recent month.
 */
public class WebTop5PieChart
    extends
    DiffusionPieChart
    implements
    FuseboardComponent
{
    /**
     * @param aWebSites list of web site objects.
     */
    public WebTop5PieChart( ArrayList< WebSite> aWebSites )
    {
        // Sorting a copy leaves the order of the caller's list untouched.
        List< WebSite> sites = new ArrayList< WebSite>( aWebSites );

        // Sites are ordered by the percentage in their last stats, so the sort is ascending and
        // the largest five end up at the tail.
        Collections.sort( sites );

        setWidgetTitle( "Top 5 Web Sites" );
        setWidgetHeight( 300 );
        setWidgetWidth( 350 );
        setWidgetX( 10 );
        setWidgetY( 300 );

        ChartTitle chartTitle = new ChartTitle( "Top 5 last month" );
        chartTitle.setX( 10 );
        chartTitle.setY( 10 );
        setChartTitle( chartTitle );

        PieSeries pie = new PieSeries();
        pie.setField( "Percent" );
        pie.setNameField( "Site" );
        setSeries( pie );

        Properties p = null;

        for ( int i=0; i < 5; i++ )
        {
            // The index i + size - 5 walks the last five entries. For example, with 8 sites, i =
            // 0..4 reads indices 3..7, smallest of the five first. Fewer than five sites gives a
            // negative index, which throws.
            WebSite site = sites.get( i + sites.size( ) - 5 );
            p = new Properties( );
            WebSiteStats stat = site.getLastStats( );
            p.setProperty( "Site", site.getName( ) );
            p.setProperty( "Percent", Double.toString( stat.getPercent( ) ) );
            p.setProperty( "urlRedirect", "http://" + site.getName( ) );

            addData( p );
        }
    }
}
