/*
 * Shows load-then-delta publishing of a pie chart to one topic. The chart and its single series
 * are set up and six rows are added, then the full toXML output is put into a load message. After
 * clearDataProvider, six rows with the same Expense names and new amounts are added, and
 * generateUpdateXML fills a delta message. The messages are built and filled but not sent here.
 */
package com.dortaria.fuseboard.examples;

import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.fuseboard.controls.ChartTitle;
import com.dortaria.fuseboard.controls.piechart.DiffusionPieChart;
import com.dortaria.fuseboard.controls.piechart.PieSeries;

import java.util.Properties;

/**
 * Example usage of the PieSeries
 */
public class PieChartExample {

	public PieChartExample() {

    	// Create the chart
    	DiffusionPieChart pieChart = new DiffusionPieChart();

    	// Set some overall widget details
    	pieChart.setWidgetTitle("Pie Chart");
    	pieChart.setWidgetHeight(300);
    	pieChart.setWidgetWidth(350);
    	pieChart.setWidgetX(10);
    	pieChart.setWidgetY(300);

    	// Set a chart title (optional)
    	ChartTitle title = new ChartTitle("Pie Chart");
    	title.setX(10);
    	title.setY(10);

    	pieChart.setChartTitle(title);

       	// Add a pie series
    	PieSeries pieSeries = new PieSeries();
    	// Amount and Expense are the keys each data row below must supply.
    	pieSeries.setField("Amount");
    	pieSeries.setNameField("Expense");
    	// This must be set before toXML, because DiffusionPieChart throws a ChartException when no
    	// series is set.
    	pieChart.setSeries(pieSeries);

     	// Add some data
    	Properties props = new Properties();
    	props.setProperty("Expense", "Taxes");
    	props.setProperty("Amount","2000");
    	// Only the Taxes row carries a urlRedirect key.
    	props.setProperty("urlRedirect", "http://www.google.com");
    	pieChart.addData(props);

    	props = new Properties();
    	props.setProperty("Expense", "Rent");
    	props.setProperty("Amount","1000");
    	pieChart.addData(props);

    	props = new Properties();
    	props.setProperty("Expense", "Bills");
    	props.setProperty("Amount","100");
    	pieChart.addData(props);

        props = new Properties();
        props.setProperty("Expense", "Car");
        props.setProperty("Amount","450");
        pieChart.addData(props);

    	props = new Properties();
    	props.setProperty("Expense", "Gas");
    	props.setProperty("Amount","100");
    	pieChart.addData(props);

    	props = new Properties();
    	props.setProperty("Expense", "Food");
    	props.setProperty("Amount","200");
    	pieChart.addData(props);

    	// Publish to a load message
    	try {
    		// The load message receives the complete chart markup, including settings, series and
    		// data.
    		TopicMessage loadMsg = Publishers.createLoadMessage("A_TOPIC");
    		loadMsg.put(pieChart.toXML());
    	}
    	catch (Exception ex) {
    		System.err.println("Can't create chart XML, some attributes missing " + ex.getLocalizedMessage());
    	}

    	// Clear the data in the pie chart
    	pieChart.clearDataProvider();

    	// Modify some of the values and publish as a delta
    	props = new Properties();
    	props.setProperty("Expense", "Taxes");
    	props.setProperty("Amount","100");
    	props.setProperty("urlRedirect", "http://www.google.com");
    	pieChart.addData(props);

    	props = new Properties();
    	props.setProperty("Expense", "Rent");
    	props.setProperty("Amount","2000");
    	pieChart.addData(props);

    	props = new Properties();
    	props.setProperty("Expense", "Bills");
    	props.setProperty("Amount","200");
    	pieChart.addData(props);

    	props = new Properties();
    	props.setProperty("Expense", "Car");
    	props.setProperty("Amount","350");
    	pieChart.addData(props);

    	props = new Properties();
    	props.setProperty("Expense", "Gas");
        props.setProperty("Amount","50");
    	pieChart.addData(props);

    	props = new Properties();
    	props.setProperty("Expense", "Food");
    	props.setProperty("Amount","200");
    	pieChart.addData(props);

    	try {
    		TopicMessage deltaMsg = Publishers.createDeltaMessage("A_TOPIC");
    		// generateUpdateXML is used rather than toXML, so the delta message carries the update
    		// form built from the rebuilt rows.
    		deltaMsg.put(pieChart.generateUpdateXML());
    	}
    	catch (Exception ex) {
    		System.err.println("Can't create chart update XML " + ex.getLocalizedMessage());
    	}
	}
}
