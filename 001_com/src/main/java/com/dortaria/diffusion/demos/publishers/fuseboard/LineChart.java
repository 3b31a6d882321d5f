/*
 * Configures a fixed line chart widget with Month as the category field and Profit and Expenses
 * series. Three constant rows for Jan to Mar fill it. Its title size and position equal
 * AreaChart's, including x 400 and y 300. The constructor is package-private, so only classes in
 * this package, such as the publisher, create it. The publisher's periodic run never updates this
 * chart.
 */
package com.dortaria.diffusion.demos.publishers.fuseboard;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.fuseboard.controls.ChartTitle;
import com.dortaria.fuseboard.controls.FuseboardComponent;
import com.dortaria.fuseboard.controls.linechart.DiffusionLineChart;
import com.dortaria.fuseboard.controls.linechart.LineSeries;

import java.util.Properties;

public class LineChart extends DiffusionLineChart implements FuseboardComponent {
	
	private boolean isSubscribed = false;
	
	LineChart() {
		
		this.setWidgetTitle( "Line Chart" );
		this.setWidgetHeight( 300 );
		this.setWidgetWidth( 350 );
		this.setWidgetX( 400 );
		this.setWidgetY( 300 );
		ChartTitle chartTitle = new ChartTitle( "Line Chart" );
		chartTitle.setX( 10 );
		chartTitle.setY( 10 );
		this.setChartTitle( chartTitle );
		this.setXAxisCategoryField( "Month" );
		
		LineSeries series1 = new LineSeries();
		series1.setYField( "Profit" );
		series1.setDisplayName( "Profit" );		
		this.addSeries( series1 );
		
		series1 = new LineSeries();
		series1.setYField( "Expenses" );
		series1.setDisplayName( "Expenses" );
		this.addSeries( series1 );
		
		// Row keys match the category and series fields set above. Only this first row carries
		// urlRedirect.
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
	
	void setSubscribed( boolean yesNo ) {
		isSubscribed = yesNo;
	}
	
	boolean isSubscribed() {
		return isSubscribed;
	}
	
	void messageFromClient( Message message ) {
		
	}

}
