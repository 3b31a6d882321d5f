/*
 * Gathers column series, an x-axis category field and a type string, then turns the chart into one
 * xfuse XML fragment. toXFuse writes the common variables, the type and the data-tip setting
 * inside <vars>, then a setAxisDetails call, one addMoreSeries call per series, and the title.
 * ChartException is thrown when the axis field is still null.
 */
package com.dortaria.fuseboard.controls.columnchart;

import com.dortaria.fuseboard.controls.BaseChart;
import com.dortaria.fuseboard.exceptions.ChartException;

import java.util.Vector;

/*
 * This class represents an DiffusionColumnChart widget that is rendered 
 * when using Diffusion
 */

public class DiffusionColumnChart  extends BaseChart {
      
    /**
     * Written verbatim into the <type> element; with no setType call the output carries
     * <type>100%</type>.
     */
    private String theType = "100%";
    
    private Vector<ColumnSeries> theSeries;
    private String theXAxisField = null;
    
    public DiffusionColumnChart()
    {
        theSeries = new Vector<ColumnSeries>();
    }
    
    public void setXAxisCategoryField(String xAxisField) 
    {
        this.theXAxisField = xAxisField;
    }
    
    /**
     * Accepts any string, including null, which StringBuilder then writes as the text null inside
     * <type>.
     */
    public void setType(String type)
    {
        theType = type;
    }
    
    public void addSeries(ColumnSeries series)
    {
        theSeries.add(series);
    }
    
    /**
     * One addMoreSeries call per series, each carrying that series' fragment as an XML-typed
     * argument; no series gives an empty string.
     */
    private String addSeries()
    {
        StringBuilder sb = new StringBuilder();
        for (ColumnSeries s : theSeries)
        {
            sb.append("<call>");
            sb.append("<method>addMoreSeries</method>");
            sb.append("<arg type=\"XML\">");
            sb.append(s.toXFuse());
            sb.append("</arg>");
            sb.append("</call>");
        }
        return sb.toString();
    }
    
    /**
     * Only null is rejected, so setting an empty axis field still produces a setAxisDetails call
     * with an empty argument.
     */
    private String addXAxis() throws ChartException
    {
        // Validate Attributes
        if (theXAxisField == null)
        {
            throw new ChartException("X Axis field not set");
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("<call><method>setAxisDetails</method><arg>");
        sb.append(theXAxisField);
        sb.append("</arg></call>");
        
        return sb.toString();
    }
 
    /**
     * The type element sits between the common variables and the data-tip output inside <vars>;
     * axis, series and title calls follow in that order.
     */
    public String toXFuse() throws ChartException
    {
            StringBuilder sb = new StringBuilder();
            
            sb.append("<xfuse>");

            sb.append("<new>com.dortaria.fuseboard.controls.DiffusionColumnChart</new>");
            sb.append("<vars>");
            sb.append(getCommonVars());
            sb.append("<type>");
            sb.append(theType);
            sb.append("</type>");  
            sb.append(showDataTips());
            sb.append("</vars>");
             
            sb.append(addXAxis());
                               
            sb.append(addSeries());
            sb.append(addTitle());            
            sb.append("</xfuse>");

            return sb.toString();
        
    
    }
}
