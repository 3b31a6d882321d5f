/*
 * Builds the xfuse XML fragment for one area chart series. The fragment has a <new> element naming
 * mx.charts.series.AreaSeries and a <vars> block with the x field, y field and display name
 * inherited from BaseSeries, plus a minField entry only when one has been set.
 */
package com.dortaria.fuseboard.controls.areachart;

import com.dortaria.fuseboard.controls.BaseSeries;

/*
 * This class represents an AreaSeries in the Flex document
 */

public class AreaSeries extends BaseSeries {

    /**
     * Stays null until setMinField is called, and while null toXFuse leaves the minField element
     * out entirely.
     */
    private String theMinField = null;
          
    public void setMinField(String minField) 
    {
        this.theMinField = minField;
    }
 
    public String toXFuse()
    {
        StringBuilder sb = new StringBuilder();
                
        sb.append("<xfuse>");

        sb.append("<new>mx.charts.series.AreaSeries</new>");
        sb.append("<vars>");
        
        sb.append("<xField>");
        sb.append(this.getXField());
        sb.append("</xField>");
        sb.append("<yField>");
        sb.append(this.getYField());
        sb.append("</yField>");
        sb.append("<displayName>");
        sb.append(this.getDisplayName());
        sb.append("</displayName>");
        
        if (theMinField != null)
        {
        sb.append("<minField>");
        sb.append(theMinField);
        sb.append("</minField>");
        }
                
        
        sb.append("</vars>");

        sb.append("</xfuse>");
        
        return sb.toString();
    }
}
