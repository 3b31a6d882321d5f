/*
 * Configures a fixed area chart widget with its title, size and position, Month as the category
 * field, and two series plotting the Profit and Expenses keys. Three constant rows for Jan to Mar
 * supply the data, and their keys match those field names. Everything is set once in the
 * constructor; the publisher's periodic run never updates this chart.
 */
package com.dortaria.diffusion.demos.publishers.fuseboard;

import com.dortaria.fuseboard.controls.ChartTitle;
import com.dortaria.fuseboard.controls.FuseboardComponent;
import com.dortaria.fuseboard.controls.areachart.AreaSeries;
import com.dortaria.fuseboard.controls.areachart.DiffusionAreaChart;

import java.util.Properties;

public class AreaChart extends DiffusionAreaChart implements FuseboardComponent {
	
	public AreaChart() {
		
		this.setWidgetTitle( "Area Chart" );
		this.setWidgetHeight( 300 );
		this.setWidgetWidth( 350 );
		this.setWidgetX( 400 );
		this.setWidgetY( 300 );
		ChartTitle chartTitle = new ChartTitle( "Area Chart" );
		chartTitle.setX( 10 );
		chartTitle.setY( 10 );
		this.setChartTitle( chartTitle );
		this.setXAxisCategoryField( "Month" );
		
		AreaSeries series1 = new AreaSeries();
		series1.setYField( "Profit" );
		series1.setDisplayName( "Profit" );		
		this.addSeries( series1 );
		
		series1 = new AreaSeries();
		series1.setYField( "Expenses" );
		series1.setDisplayName( "Expenses" );
		this.addSeries( series1 );
		
		// Only this first row also carries a urlRedirect entry.
		Properties props = new Properties();
		props.setProperty( "Month", "Jan" );
		props.setProperty( "Profit", "2000" );
		props.setProperty( "Expenses", "1500" );
		props.setProperty( "Amount", "450" );
		props.setProperty( "urlRedirect", "http://www.google.com" );		
		this.addData( props );
		
		props = new Properties();
		props.setProperty( "Month", "Feb" );
		props.setProperty( "Profit", "1000" );
		props.setProperty( "Expenses", "200" );
		props.setProperty( "Amount", "600" );
		this.addData( props );
		
		props = new Properties();
		props.setProperty( "Month", "Mar" );
		props.setProperty( "Profit", "300" );
		props.setProperty( "Expenses", "500" );
		props.setProperty( "Amount", "450" );
		this.addData( props );
		
		
		
	}
	
}
