/*
 * Shows all the setup a column chart needs before it serialises. The constructor sets widget
 * geometry and a title, names Month as the x-axis category field, and adds two series that share
 * that x field. It then adds three data rows and prints the toXML output. A ChartException from
 * toXML is reported on standard error, and construction still completes.
 */
package com.dortaria.fuseboard.examples;

import com.dortaria.fuseboard.controls.ChartTitle;
import com.dortaria.fuseboard.controls.columnchart.ColumnSeries;
import com.dortaria.fuseboard.controls.columnchart.DiffusionColumnChart;
import com.dortaria.fuseboard.exceptions.ChartException;

import java.util.Properties;

/**
 * Example usage of the ColumnSeries
 */
// Missing Javadoc
@SuppressWarnings("javadoc")
public class ColumnChartExample {

    public ColumnChartExample() {
        // Create the chart
        DiffusionColumnChart columnChart = new DiffusionColumnChart();

        // Set some overall widget details
        columnChart.setWidgetTitle("Example Widget");
        // The widget size and position are set apart from the chart title's position below.
        columnChart.setWidgetHeight(300);
        columnChart.setWidgetWidth(350);
        columnChart.setWidgetX(10);
        columnChart.setWidgetY(300);

        // Set a chart title (optional)
        ChartTitle title = new ChartTitle("Chart Title");
        title.setX(120);
        title.setY(10);

        // The title is optional; the chart serialises without one.
        columnChart.setChartTitle(title);

        // Set the X axis
        columnChart.setXAxisCategoryField("Month");

        // Add some series
        ColumnSeries cSeries = new ColumnSeries();
        cSeries.setDisplayName("Profit");
        // Both series use Month, the same field given to setXAxisCategoryField, so every row needs
        // a Month key.
        cSeries.setXField("Month");
        cSeries.setYField("Profit");
        // Series are kept in the order they are added, so Profit comes before Expenses.
        columnChart.addSeries(cSeries);

        cSeries = new ColumnSeries();
        cSeries.setDisplayName("Expenses");
        cSeries.setXField("Month");
        cSeries.setYField("Expenses");
        columnChart.addSeries(cSeries);

        // Add some data
        Properties props = new Properties();
        // Each Properties object is one data row, keyed by the field names the series refer to:
        // Month, Profit and Expenses.
        props.setProperty("Month", "Jan");
        props.setProperty("Profit", "2000");
        props.setProperty("Expenses", "1500");
        // Only this first row carries urlRedirect, so rows do not have to share the same set of
        // keys.
        props.setProperty("urlRedirect", "http://www.google.com");
        columnChart.addData(props);

        props = new Properties();
        props.setProperty("Month", "Feb");
        props.setProperty("Profit", "1000");
        props.setProperty("Expenses", "200");
        columnChart.addData(props);

        props = new Properties();
        props.setProperty("Month", "Mar");
        props.setProperty("Profit", "1500");
        props.setProperty("Expenses", "500");
        columnChart.addData(props);

        try {
            // Any ChartException from toXML is caught below, so a chart with missing attributes
            // prints a message rather than failing the constructor.
            System.out.println(columnChart.toXML());
        }
        catch (ChartException ex) {
            System.err.println("Can't create chart XML, some attributes missing " +
                    ex.getLocalizedMessage());
        }
    }
}
