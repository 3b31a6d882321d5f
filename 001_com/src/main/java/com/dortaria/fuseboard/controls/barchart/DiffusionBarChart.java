/*
 * Gathers bar series and an x-axis category field and turns them into a single xfuse XML fragment.
 * toXFuse writes the shared variables and data-tip setting inside <vars>, then a setAxisDetails
 * call, one addMoreSeries call per series, and the title. A ChartException is raised when
 * setXAxisCategoryField was never given a non-null value.
 */
package com.dortaria.fuseboard.controls.barchart;

import com.dortaria.fuseboard.controls.BaseChart;
import com.dortaria.fuseboard.exceptions.ChartException;

import java.util.Vector;

/*
 * This class represents an DiffusionBarChart widget that is rendered 
 * when using Diffusion
 */

public class DiffusionBarChart  extends BaseChart {
      
    
    /**
     * Series are emitted in insertion order; an empty list yields no addMoreSeries calls rather
     * than an error.
     */
    private Vector<BarSeries> theSeries;
    private String theXAxisField = null;
    
    public DiffusionBarChart()
    {
        theSeries = new Vector<BarSeries>();
    }
    
    public void setXAxisCategoryField(String xAxisField) 
    {
        this.theXAxisField = xAxisField;
    }
    
    public void addSeries(BarSeries series)
    {
        theSeries.add(series);
    }
    
    /**
     * Each stored series is wrapped as the XML-typed argument of its own addMoreSeries call; for
     * two series the result holds two call elements back to back.
     */
    private String addSeries()
    {
        StringBuilder sb = new StringBuilder();
        for (BarSeries s : theSeries)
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
     * Throws before building any text, so toXFuse aborts without partial output when the axis
     * field is null.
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
     * Order matters: vars first, then the axis call, then series, then title, all inside the
     * single <xfuse> root.
     */
    public String toXFuse() throws ChartException
    {
            StringBuilder sb = new StringBuilder();
            
            sb.append("<xfuse>");

            sb.append("<new>com.dortaria.fuseboard.controls.DiffusionBarChart</new>");
            sb.append("<vars>");
            sb.append(getCommonVars());
            sb.append(showDataTips());
            sb.append("</vars>");
             
            sb.append(addXAxis());
                               
            sb.append(addSeries());
            sb.append(addTitle());            
            sb.append("</xfuse>");

            return sb.toString();
        
    
    }
}
