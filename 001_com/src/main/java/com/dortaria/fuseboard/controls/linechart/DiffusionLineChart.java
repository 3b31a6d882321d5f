/*
 * Builds an xfuse markup string for a line chart from one x-axis category field and any number of
 * line series. toXFuse writes the common vars and data-tip settings from the base class, then the
 * axis call, then one call per series, then the title, in that order. The x-axis field must be set
 * before toXFuse is called, or a ChartException is thrown and no markup is returned.
 */
package com.dortaria.fuseboard.controls.linechart;

import com.dortaria.fuseboard.controls.BaseChart;
import com.dortaria.fuseboard.exceptions.ChartException;

import java.util.Vector;

/**
 * Renders a line chart.
 */
public class DiffusionLineChart extends BaseChart {
    /**
     * Null until setXAxisCategoryField is called; addXAxis rejects null.
     */
    private String theXAxisField;
    /**
     * Kept in insertion order, which is the order the addMoreSeries calls are written.
     */
    private Vector<LineSeries> theSeries;


    public DiffusionLineChart() {
        this.theXAxisField = null;
        this.theSeries = new Vector<>();
    }

    public void setXAxisCategoryField(String xField) {
        theXAxisField = xField;
    }

    /** addSeries will add a different colored line to the chart
     * @param aSeries the series to add
     */
    public void addSeries(LineSeries aSeries) {
        theSeries.add(aSeries);
    }

    /**
     * Private no-argument overload, distinct from the public addSeries(LineSeries). Each series
     * becomes a separate addMoreSeries call, with the calls joined with no separator. With no
     * series the result is an empty string, so the chart still serialises.
     */
    private String addSeries() {
        StringBuilder message = new StringBuilder();

        for (LineSeries current : theSeries) {
            message.append("<call>");
            message.append("<method>addMoreSeries</method>");
            message.append("<arg type=\"XML\">");
            message.append(current.toXFuse());
            message.append("</arg>");
            message.append("</call>");
        }

        return message.toString();
    }

    private String addXAxis() throws ChartException {
        // Because this runs inside toXFuse, a missing field aborts the whole chart rather than
        // writing an empty axis call.
        if (theXAxisField == null) throw new ChartException("X Axis field not set");

        StringBuilder message = new StringBuilder();
        message.append("<call><method>setAxisDetails</method><arg>");
        message.append(theXAxisField);
        message.append("</arg></call>");

        return message.toString();
    }

    @Override
    public String toXFuse() throws ChartException {
        StringBuilder message = new StringBuilder();

        message.append("<xfuse>");
        message.append("<new>com.dortaria.fuseboard.controls.DiffusionLineChart</new>");
        message.append("<vars>");
        message.append(getCommonVars());
        message.append(showDataTips());
        message.append("</vars>");
        // The axis call comes before the series calls.
        message.append(addXAxis());
        message.append(addSeries());
        message.append(addTitle());
        message.append("</xfuse>");

        return message.toString();
    }

}
