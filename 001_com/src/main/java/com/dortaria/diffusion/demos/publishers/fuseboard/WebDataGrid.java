/*
 * Builds a grid widget with one row per stats index and one column for the date plus one for each
 * site, keyed by the site name. Each column's data field must match a key in the row Properties,
 * so every row stores "Date" and each site name as keys, with the percentages written as strings.
 */
package com.dortaria.diffusion.demos.publishers.fuseboard;

import com.dortaria.fuseboard.controls.ChartTitle;
import com.dortaria.fuseboard.controls.datagrid.DataGridColumn;
import com.dortaria.fuseboard.controls.datagrid.DiffusionDataGrid;

import java.util.ArrayList;
import java.util.Properties;

/**
 * A sub-class of <code>DiffusionDataGrid</code> that takes a list of
 * web sites and adds a column for each which displays its percentage
 * values per date.
 */
public class WebDataGrid
    extends
    DiffusionDataGrid
{
    /**
     * @param aWebSites list of web site objects.
     */
    WebDataGrid( ArrayList< WebSite> aWebSites )
    {
        super( );

        setWidgetTitle( "Data Grid" );
        setWidgetHeight( 300 );
        setWidgetWidth( 850 );
        setWidgetX( 10 );
        setWidgetY( 300 );

        ChartTitle title = new ChartTitle( "Data Grid" );
        title.setX( 10 );
        title.setY( 10 );
        setChartTitle( title );

        DataGridColumn dgCol = new DataGridColumn( );
        dgCol.setDataField( "Date" );
        dgCol.setHeaderText( "Date" );
        dgCol.setWidth( 100 );

        addColumn( dgCol );

        // Only the first ten sites get columns, so the list must hold at least ten entries or get
        // throws IndexOutOfBoundsException.
        for ( int i=0; i<10; i++ )
        {
            WebSite webSite = aWebSites.get( i );
            dgCol = new DataGridColumn( );
            dgCol.setHeaderText( webSite.getName( ) );
            dgCol.setWidth( 100 );
            dgCol.setDataField( webSite.getName( ) );

            addColumn( dgCol );
        }

        // Twelve rows are built, so each of the first ten sites needs at least twelve stats
        // entries.
        for ( int i=0; i<12; i++ )
        {
            Properties p = new Properties( );
            for ( int j=0; j<10; j++ )
            {
                WebSite webSite = aWebSites.get( j );
                // The date for row i is read from the first site only, so every site's stats at
                // index i are taken to share that date.
                if ( j == 0 )
                {
                    p.setProperty( "Date", webSite.getStatsAtIndex( i ).getDate( ) );
                }
                p.setProperty( webSite.getName( ), Double.toString( webSite.getStatsAtIndex( i).getPercent( ) ) );
            }

            addData( p );
        }
    }
}
