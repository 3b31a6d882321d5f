/*
 * Mutable holder for one pie series that serialises itself as xfuse markup naming the mx.charts
 * PieSeries class. The field and nameField elements are always written. Explode radius and start
 * angle are written only when they differ from their defaults, null and 0. DiffusionPieChart
 * embeds this output in its setSeries call.
 */
package com.dortaria.fuseboard.controls.piechart;

/**
 * Represents a PieSeries component.
 */
public class PieSeries {
    private String theField;
    private String theNameField;
    /**
     * Held as a String and copied into the markup as it is.
     */
    private String theExplodeRadius;
    /**
     * Zero doubles as "not set", so an explicit start angle of 0 produces no element, just like
     * leaving it unset.
     */
    private int theStartAngle;

    public PieSeries() {
        theField = null;
        theNameField = null;
        theExplodeRadius = null;
        theStartAngle = 0;
    }

    public String getField() {
        return theField;
    }

    public void setField(String field) {
        theField = field;
    }

    public String getNameField() {
        return theNameField;
    }

    public void setNameField(String field) {
        theNameField = field;
    }

    public void setExplodeRadius(String explodeRadius) {
        theExplodeRadius = explodeRadius;
    }

    public String getExplodeRadius() {
        return theExplodeRadius;
    }

    public void setStartAngle(int startAngle) {
        theStartAngle = startAngle;
    }

    public int getStartAngle() {
        return theStartAngle;
    }

    public String toXFuse() {
        StringBuilder message = new StringBuilder();

        message.append("<xfuse>");
        message.append("<new>mx.charts.series.PieSeries</new>");
        message.append("<vars>");
        message.append("<field>");
        // If field was never set, StringBuilder writes the text "null" here; nameField behaves the
        // same.
        message.append(theField);
        message.append("</field>");
        message.append("<nameField>");
        message.append(theNameField);
        message.append("</nameField>");

        if (theExplodeRadius != null) {
            message.append("<explodeRadius>");
            message.append(theExplodeRadius);
            message.append("</explodeRadius>");
        }

        // For example, setStartAngle(90) adds <startAngle>90</startAngle>, while 0 adds nothing.
        if (theStartAngle != 0) {
            message.append("<startAngle>");
            message.append(Integer.toString(theStartAngle));
            message.append("</startAngle>");
        }

        message.append("</vars>");
        message.append("</xfuse>");

        return message.toString();
    }
}
