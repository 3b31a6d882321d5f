/*
 * Builds xfuse markup for a pie chart that holds exactly one PieSeries. toXFuse writes the
 * base-class common vars and data tips, then a setSeries call wrapping the series' own markup,
 * then the title. Fixed calls follow that set callout labels, set a label function and add a
 * SeriesInterpolate effect with duration 1000. setSeries must be called first.
 */
package com.dortaria.fuseboard.controls.piechart;

import com.dortaria.fuseboard.controls.BaseChart;
import com.dortaria.fuseboard.exceptions.ChartException;

/**
 * Renders a pie chart.
 */

public class DiffusionPieChart extends BaseChart {
    /**
     * Null until setSeries is called; a later setSeries replaces the series rather than adding
     * one.
     */
    private PieSeries theSeries;


    public DiffusionPieChart() {
        theSeries = null;
    }

    public void setSeries(PieSeries series) {
        theSeries = series;
    }

    private String getSeries() throws ChartException {
        // Throwing here stops toXFuse before any markup is returned.
        if (theSeries == null) {
            throw new ChartException("Series not set");
        }

        StringBuilder message = new StringBuilder();
        message.append("<call>");
        message.append("<method>setSeries</method>");
        message.append("<arg type=\"XML\">");
        message.append(theSeries.toXFuse());
        message.append("</arg>");
        message.append("</call>");

        return message.toString();
    }

    @Override
    public String toXFuse() throws ChartException {
        StringBuilder message = new StringBuilder();
        message.append("<xfuse>");
        message.append("<new>com.dortaria.fuseboard.controls.DiffusionPieChart</new>");
        message.append("<vars>");
        message.append(getCommonVars());
        message.append(showDataTips());
        message.append("</vars>");
        message.append(getSeries());
        message.append(addTitle());
        // The setLabelFunction call is written with no argument.
        message.append("<call><method>setLabelPosition</method><arg>callout</arg></call><call><method>setLabelFunction</method></call>");
        message.append("<call><method>addEffect</method><arg type=\"XML\">");
        message.append("<xfuse><new>mx.charts.effects.SeriesInterpolate</new><vars><duration>1000</duration></vars></xfuse></arg></call>");
        message.append("</xfuse>");
        return message.toString();
    }
}
