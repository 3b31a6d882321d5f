/*
 * Configures a fixed bar chart widget at x 10, y 300, with Month as the category field and Profit
 * and Expenses series. Each series names its value key through setXField, whereas the area and
 * line charts use setYField. Three constant rows for Jan to Mar feed it, and nothing in the
 * publisher changes them after construction.
 */
package com.dortaria.diffusion.demos.publishers.fuseboard;

import com.dortaria.fuseboard.controls.ChartTitle;
import com.dortaria.fuseboard.controls.FuseboardComponent;
import com.dortaria.fuseboard.controls.barchart.BarSeries;
import com.dortaria.fuseboard.controls.barchart.DiffusionBarChart;

import java.util.Properties;

public class BarChart extends DiffusionBarChart implements FuseboardComponent {
	
	public BarChart() {
		
		this.setWidgetTitle( "Bar Chart" );
		this.setWidgetHeight( 300 );
		this.setWidgetWidth( 350 );
		this.setWidgetX( 10 );
		this.setWidgetY( 300 );
		ChartTitle chartTitle = new ChartTitle( "Bar Chart" );
		chartTitle.setX( 120 );
		chartTitle.setY( 10 );
		this.setChartTitle( chartTitle );
		this.setXAxisCategoryField( "Month" );
		
		BarSeries series1 = new BarSeries();
		series1.setDisplayName( "Profit" );
		// Series fields must match the row keys below.
		series1.setXField( "Profit" );		
		this.addSeries( series1 );
		
		series1 = new BarSeries();
		series1.setDisplayName( "Expenses" );
		series1.setXField( "Expenses" );
		this.addSeries( series1 );
		
		// Only this first row adds urlRedirect.
		Properties props = new Properties();
		props.setProperty( "Month", "Jan" );
		props.setProperty( "Profit", "2000" );
		props.setProperty( "Expenses", "1500" );
		props.setProperty( "urlRedirect", "http://www.google.com" );		
		this.addData( props );
		
		props = new Properties();
		props.setProperty( "Month", "Feb" );
		props.setProperty( "Profit", "1000" );
		props.setProperty( "Expenses", "200" );
		this.addData( props );
		
		props = new Properties();
		props.setProperty( "Month", "Mar" );
		props.setProperty( "Profit", "1500" );
		props.setProperty( "Expenses", "500" );
		this.addData( props );
		
	}
	
}
