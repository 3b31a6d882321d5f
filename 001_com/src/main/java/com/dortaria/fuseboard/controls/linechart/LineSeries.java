/*
 * Serialises one line series as xfuse markup naming the mx.charts LineSeries class, with the
 * yField and display name inherited from BaseSeries. DiffusionLineChart puts this string inside an
 * addMoreSeries call.
 */
package com.dortaria.fuseboard.controls.linechart;

import com.dortaria.fuseboard.controls.BaseSeries;

/**
 * Represents a LineSeries component.
 */
public class LineSeries extends BaseSeries {

    @Override
    public String toXFuse() {
        StringBuilder message = new StringBuilder();

        message.append("<xfuse>");
        message.append("<new>mx.charts.series.LineSeries</new>");
        message.append("<vars>");
        message.append("<yField>");
        // The value is appended as it is, with no escaping of markup characters.
        message.append(getYField());
        message.append("</yField>");
        message.append("<displayName>");
        message.append(getDisplayName());
        message.append("</displayName>");
        message.append("</vars>");
        message.append("</xfuse>");

        return message.toString();
    }
}
