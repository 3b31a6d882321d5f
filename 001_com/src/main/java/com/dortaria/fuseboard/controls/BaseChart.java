package com.dortaria.fuseboard.controls;

import com.dortaria.fuseboard.exceptions.ChartException;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Base class for all chart components. A specialized version of the
 * FusboardComponent Class with methods that are specific to all Chart Classes.
 * 
 *
 */
public abstract class BaseChart extends BaseWidget {

    /**
     * Chart position
     */
    private int theX = 0;
    /**
     * Defaults: the chart sits at x 0, y 40 within the widget, with data tips on.
     */
    private int theY = 40;
    private boolean theShowDataTips = true;
    /**
     * Data provider contains all the datapoints for the XFuse Chart Server
     */
    private Vector<Properties> theDataProvider;
    /**
     * Optional. While null, addTitle returns an empty string.
     */
    private ChartTitle theChartTitle = null;
    /** Used when updating a chart */
    private String theID = null; 

    /**
     * Creates a new base chart object
     */
    public BaseChart() {
        // Each Properties entry is one data point. The order in which points are added gives their
        // row ids.
        theDataProvider = new Vector<Properties>();
    }
    
    public void setChartTitle(ChartTitle title) {
        theChartTitle = title;
    }

    /**
     * Sets the ID of the chart, used when updating a chart.
     * 
     * @param iD
     *            The ID of the chart
     */
    public void setID(String iD) {
        theID = iD;
    }

    /**
     * Returns the ID of the chart.
     * 
     * @return The chart ID.
     */
    public String getID() {
        return theID;
    }
    
    /**
     * Builds a setTitle call that places an mx.controls.Label with the title's x, y and text. The
     * styleName element appears only when a style is set, and with no title the result is empty.
     */
    public String addTitle() {
        StringBuilder xfuse = new StringBuilder();
        if (theChartTitle != null) {
            xfuse.append("<call>");
            xfuse.append("<method>setTitle</method>");
            xfuse.append("<arg type=\"XML\">");
                xfuse.append("<xfuse>");
                xfuse.append("<new>mx.controls.Label</new>");
                xfuse.append("<vars>");
                    xfuse.append("<x>");
                    xfuse.append(theChartTitle.getX());
                    xfuse.append("</x>");
                    xfuse.append("<y>");
                    xfuse.append(theChartTitle.getY());
                    xfuse.append("</y>");
                    xfuse.append("<text>");
                    xfuse.append(theChartTitle.getTitle());
                    xfuse.append("</text>");
                    if (theChartTitle.hasStyleName()) {
                        xfuse.append("<styleName>");
                        xfuse.append(theChartTitle.getStyleName());
                        xfuse.append("</styleName>");
                    }
                xfuse.append("</vars>");
                xfuse.append("</xfuse>");
            xfuse.append("</arg>");
            xfuse.append("</call>");
        }
        return xfuse.toString();
    }
    
    public void setShowDataTips(boolean show) {
        theShowDataTips = show;
    }
    
    public String showDataTips() {
        StringBuilder xfuse = new StringBuilder();
        xfuse.append("<showDataTips type=\"Boolean\">");
        // Appends "true" or "false".
        xfuse.append(theShowDataTips);
        xfuse.append("</showDataTips>");
        return xfuse.toString();
    }

    /**
     * Sets the horizontal position in pixels of the chart on the widget.  Note
     * the chart will extend beyond the boundaries of the widget if the 
     * dimensions of the chart are too big for the widget.  The default is 
     * zero - making the chart align on the left edge of the widget.
     * 
     * @param x the X value of the chart
     */
    public void setX(int x) {
        theX = x;
    }
    
    /**
     * Returns the X value of the chart.
     * 
     * @return the horizontal value in pixels of the chart position on the
     *         widget
     */
    public int getX() {
        return theX;
    }
    
    /**
     * Sets the vertical position in pixels of the chart on the widget. Note the
     * chart will extend beyond the boundaries of the widget if the dimensions
     * of the chart are too big for the widget. The default is 40.
     * 
     * @param y
     *            the vertical value in pixels of the chart position on the
     *            widget
     */
    public void setY(int y) {
        theY = y;
    }

    /**
     * Returns the verical value in pixels of the charts position on the widget.
     * 
     * @return the vertical value in pixels of the chart position on the widget
     */
    public int getY() {
        return theY;
    }

    /**
     * Sets the datapoint properties object the data provider for this chart
     * 
     * @param props
     *            datapoint properties
     */
    public void addData(Properties props) {
        // Points keep the order added, so the first one added gets row id 0.
        theDataProvider.add(props);
    }

    /**
     * Clears the data provider.
     */
    public void clearDataProvider() {
        // Row ids come from position, so after clearing they start again at 0.
        theDataProvider.clear();
    }

    /**
     * Generates the XFuse data provider string.
     * 
     * @return the data provider formated data.
     */
    public String addDataProvider() {
        // Wraps the rows in an XMLList-typed dataProvider element for the full chart definition.
        StringBuilder xfuse = new StringBuilder();
        xfuse.append("<dataProvider type=\"XMLList\">");
             xfuse.append(dataProviderToXML());
        xfuse.append("</dataProvider>");
        return xfuse.toString();
    }
    
    private String dataProviderToXML() {
            StringBuilder xfuse = new StringBuilder();
            // Row ids count from 0 in data-provider order and are recomputed on every call. For
            // example, three points give ids 0, 1 and 2.
            int j = 0;
            for (Properties props : theDataProvider) {
                xfuse.append("<r id=\"");
                xfuse.append(j++);
                xfuse.append("\">");
                // Each key becomes an element name and its value the element text, so key "sales"
                // with value "12" gives <sales>12</sales>. Order follows the Properties
                // enumeration, not insertion order. Keys are cast to String, so a non-String key
                // throws ClassCastException.
                Enumeration<?> e = props.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    xfuse.append("<");
                    xfuse.append(key);
                    xfuse.append(">");
                    xfuse.append(props.get(key));
                    xfuse.append("</");
                    xfuse.append(key);
                    xfuse.append(">");
                }
                xfuse.append("</r>");
            }
        return xfuse.toString();
    }
    
    /**
     * A standalone document holding only the data rows, with no widget or chart settings.
     */
    public String generateUpdateXML() {
        StringBuilder xfuse = new StringBuilder();
        xfuse.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xfuse.append("<xfuse>");
            xfuse.append("<update>");
                 xfuse.append(dataProviderToXML());
            xfuse.append("</update>");
        xfuse.append("</xfuse>");        
        return xfuse.toString();
    }
    
    public String getCommonVars() {
        StringBuilder xfuse = new StringBuilder();        
        // The id element is written only when an ID has been set.
        if (getID() != null) {
            xfuse.append("<id>");
            xfuse.append(getID());
            xfuse.append("</id>");
        }
        // The chart always spans the full widget size. The x and y values then offset it within
        // the widget.
        xfuse.append("<percentWidth>100</percentWidth>");
        xfuse.append("<percentHeight>100</percentHeight>");
        xfuse.append("<x>");
        xfuse.append(getX());
        xfuse.append("</x>");
        xfuse.append("<y>");
        xfuse.append(getY());
        xfuse.append("</y>");
        xfuse.append(addDataProvider());
        return xfuse.toString();        
    }

    /**
     * Generates the XFuse XML protocol for a Chart control. This protocol is
     * used to manipulate the chart within the XFuse chart server plugin.
     * 
     * @return Chart widget XFuse string.
     * @throws ChartException
     *             Thrown if the chart XFuse string cannot be generated.
     */
    @Override
    public String toXML() throws ChartException {
        StringBuilder xfuse = new StringBuilder();
        // The widget header leaves the object element open. The subclass's chart content goes
        // inside it, and this method closes it, so toXFuse must not close it.
        xfuse.append(super.toXML());
        xfuse.append(toXFuse());
        xfuse.append("</object>");
        return xfuse.toString();
    }
    
    /**
     * Implemented by the various chart types (Line, Bar, Pie etc)  it returns
     * the XFuse Chart protocol string.
     * 
     * @return the XFuse representation of the chart.
     */
    public abstract String toXFuse() throws ChartException;

}
