package com.dortaria.fuseboard.controls;

/**
 * Base class for chart series.
 * 
 */
public abstract class BaseSeries {
    
    /**
     * Series fields, the 'key's used to access the chart data in a datapoint
     */
    private String theXField = "";
    /**
     * All three fields default to the empty string, not null, unless a setter is given null.
     */
    private String theYField = "";
    private String theDisplayName = "";
    
    
    /**
     * Sets the X field. A datapoint field that is used to specify the X axis.
     * 
     * @param xField
     *            the X field name
     */
    public void setXField(String xField) {
        // The X and Y field names are property keys in each data point added to the chart. They
        // select which values this series plots on each axis.
        theXField = xField;
    }
    
    /**
     * Sets the Y field. A datapoint field that is used to specify the Y axis.
     * 
     * @param yField
     *            the Y field name
     */    
    public void setYField(String yField) {
        theYField = yField;
    }
    
    /**
     * Sets the display names that appear in the chart Legend.
     * @param displayName
     *            the legend name
     */
    public void setDisplayName(String displayName) {
        theDisplayName = displayName;
    }
    /**
     * Returns the X fields name for this series
     * 
     * @return The X value representation of the datapoint.
     */
    public String getXField() {
        return theXField;
    }
    
    /**
     * Returns the Y fields name for this series
     * 
     * @return The Y value representation of the datapoint.
     */    
    public String getYField() {
        return theYField;
    }
    
    /**
     * Returns the series name, as it should appear in the legend.  The display
     * name is returned.
     * 
     * @return The series display name.
     */    
    public String getDisplayName() {
        return theDisplayName;
    }
       
    /**
     * Generates the XFuse string representation of the series.
     * 
     * @return the XFuse string representation of the series.
     */
    public abstract String toXFuse();
}
