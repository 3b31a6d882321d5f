/*
 * Turns every site in the list into one pie slice, sized by its most recent percentage and
 * labelled with its name. The series reads the "Percent" and "Site" properties, so those keys must
 * match the ones set in each data row.
 */
package com.dortaria.diffusion.demos.publishers.fuseboard;

import com.dortaria.fuseboard.controls.ChartTitle;
import com.dortaria.fuseboard.controls.FuseboardComponent;
import com.dortaria.fuseboard.controls.piechart.DiffusionPieChart;
import com.dortaria.fuseboard.controls.piechart.PieSeries;

import java.util.ArrayList;
import java.util.Properties;

/**
 * A sub-class of <code>DiffusionPieChart</code> that takes a list of
 * web sites and turns them into labeled slices of a pie chart.
 */
public class WebPieChart
    extends
    DiffusionPieChart
    implements
    FuseboardComponent
{
    /**
     * @param aWebSites list of web site objects.
     */
    WebPieChart( ArrayList< WebSite> aWebSites )
    {
        super( );

        setWidgetTitle( "Percentage Hits" );
        setWidgetHeight( 300 );
        setWidgetWidth( 350 );
        setWidgetX( 10 );
        setWidgetY( 300 );

        ChartTitle title = new ChartTitle( "Percentage Hits" );
        title.setX( 10 );
        title.setY( 10 );
        setChartTitle( title );

        PieSeries pie = new PieSeries();
        pie.setField( "Percent" );
        pie.setNameField( "Site" );
        setSeries( pie );

        Properties p = null;

        // Every site in the list is used here, not only the first ten, so the list may be any
        // length.
        for ( WebSite site : aWebSites )
        {
            p = new Properties( );
            // getLastStats reads the final entry, so a site with no stats makes it call get(-1),
            // which throws.
            WebSiteStats stat = site.getLastStats( );
            p.setProperty( "Site", site.getName( ) );
            p.setProperty( "Percent", Double.toString( stat.getPercent( ) ) );
            p.setProperty( "urlRedirect", "http://" + site.getName( ) );

            addData( p );
        }
    }
}
