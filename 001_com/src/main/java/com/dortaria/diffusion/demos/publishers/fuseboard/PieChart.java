/*
 * Configures a pie chart of expenses whose Taxes slice shrinks on each tick. The constructor
 * builds six rows, each with an Expense name and an Amount, and Taxes starts at 1000. Each
 * publisher run calls update and then publishes this chart's update XML. update rebuilds all six
 * rows, so from the first tick the other rows take the update's values. Bills becomes 200, Car 350
 * and Gas 50, in place of 100, 450 and 100.
 */
package com.dortaria.diffusion.demos.publishers.fuseboard;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.fuseboard.controls.ChartTitle;
import com.dortaria.fuseboard.controls.FuseboardComponent;
import com.dortaria.fuseboard.controls.piechart.DiffusionPieChart;
import com.dortaria.fuseboard.controls.piechart.PieSeries;

import java.util.Properties;

public class PieChart extends DiffusionPieChart implements FuseboardComponent {
	
	private boolean isSubscribed = false;
	
	/**
	 * Starts at 1000 and falls by 100 per update, wrapping back to 1000 when it reaches 0.
	 */
	private int theTaxAmount = 1000;
	
	PieChart() {
		
		this.setWidgetTitle( "Pie Chart" );		
		this.setWidgetHeight( 300 );
		this.setWidgetWidth( 350 );
		this.setWidgetX( 10 );
		this.setWidgetY( 300 );
		ChartTitle chartTitle = new ChartTitle( "Pie Chart" );
		chartTitle.setX( 10 );
		chartTitle.setY( 10 );
		this.setChartTitle( chartTitle );
		
		// A row's Amount key sizes its slice and its Expense key labels it.
		PieSeries series = new PieSeries();
		series.setField( "Amount" );
		series.setNameField( "Expense" );
		this.setSeries( series );
		
		Properties props = new Properties();
		props.setProperty( "Expense", "Taxes" );
		props.setProperty( "Amount", Integer.toString( theTaxAmount ) );
		props.setProperty( "urlRedirect", "http://www.google.com" );		
		this.addData( props );
		
		props = new Properties();
		props.setProperty( "Expense", "Rent" );
		props.setProperty( "Amount", "100" );
		this.addData( props );
		
		props = new Properties();
		props.setProperty( "Expense", "Bills" );
		props.setProperty( "Amount", "100" );
		this.addData( props );
		
		props = new Properties();
		props.setProperty( "Expense", "Car" );
		props.setProperty( "Amount", "450" );
		this.addData( props );
		
		props = new Properties();
		props.setProperty( "Expense", "Gas" );
		props.setProperty( "Amount", "100" );
		this.addData( props );
		
		props = new Properties();
		props.setProperty( "Expense", "Food" );
		props.setProperty( "Amount", "200" );
		this.addData( props );
		
	}
	
	public void update() {
		
		theTaxAmount -= 100;
		// Trace: 1000 becomes 900 on the first call and 100 after nine calls. The tenth call gives
		// 0, which resets to 1000, so a 0 amount is never stored.
		if(theTaxAmount == 0) {
			theTaxAmount = 1000;
		}
		// Clears the current rows first so that the six rows below replace them.
		this.clearDataProvider();
		
		Properties props = new Properties();
		props.setProperty( "Expense", "Taxes" );
		props.setProperty( "Amount", Integer.toString( theTaxAmount ) );
		props.setProperty( "urlRedirect", "http://www.google.com" );		
		this.addData( props );
		
		props = new Properties();
		props.setProperty( "Expense", "Rent" );
		props.setProperty( "Amount", "100" );
		this.addData( props );
		
		props = new Properties();
		props.setProperty( "Expense", "Bills" );
		props.setProperty( "Amount", "200" );
		this.addData( props );
		
		props = new Properties();
		props.setProperty( "Expense", "Car" );
		props.setProperty( "Amount", "350" );
		this.addData( props );
		
		props = new Properties();
		props.setProperty( "Expense", "Gas" );
		props.setProperty( "Amount", "50" );
		this.addData( props );
		
		props = new Properties();
		props.setProperty( "Expense", "Food" );
		props.setProperty( "Amount", "200" );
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
