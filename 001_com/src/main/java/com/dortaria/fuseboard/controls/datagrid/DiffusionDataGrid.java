/*
 * Collects data grid columns and turns the grid into one xfuse XML fragment. toXFuse requires at
 * least one column. It writes the common variables, then one setupColumns call per column carrying
 * that column's fragment, then the title, and throws ChartException for an empty grid.
 */
package com.dortaria.fuseboard.controls.datagrid;

import com.dortaria.fuseboard.controls.BaseChart;
import com.dortaria.fuseboard.exceptions.ChartException;

import java.util.ArrayList;

/*
 * This class represents an DiffusionDataGrid widget that is rendered 
 * when using Diffusion
 */

public class DiffusionDataGrid  extends BaseChart {
   
    /**
     * Keeps columns in the order addColumn received them, which is the order their setupColumns
     * calls appear in the output.
     */
    private ArrayList<DataGridColumn> theColumns;
    
    public DiffusionDataGrid()
    {
        theColumns = new ArrayList<DataGridColumn>();
    }
    
    public void addColumn(DataGridColumn column)
    {
        theColumns.add(column);
    }
    
    /**
     * Each column produces a separate setupColumns call; three columns give three call elements,
     * each with one XML-typed argument.
     */
    private String addColumns()
    {
        StringBuilder sb = new StringBuilder();
        
        for (DataGridColumn c : theColumns)
        {
            sb.append("<call>");
            sb.append("<method>setupColumns</method>");
            sb.append("<arg type=\"XML\">");
            sb.append(c.toXFuse());
            sb.append("</arg>");
            sb.append("</call>");
        }
        
        return sb.toString();
    }
 
    public String toXFuse() throws ChartException
    {
            // Checked before any text is built, so an empty grid yields an exception and no
            // partial fragment.
            if (theColumns.size() == 0)
            {
                throw new ChartException("No Columns defined");
            }
            
            
            StringBuilder sb = new StringBuilder();
            
            sb.append("<xfuse>");

            sb.append("<new>com.dortaria.fuseboard.controls.DiffusionDataGrid</new>");
            sb.append("<vars>");
            sb.append(getCommonVars());            
            sb.append("</vars>");
                        
            sb.append(addColumns());
                        
            sb.append(addTitle());
            
            sb.append("</xfuse>");

            return sb.toString();
        
    
    }
}
