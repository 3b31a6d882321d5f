/*
 * Holds the settings of one data grid column and writes them as an xfuse fragment. The fragment
 * names com.dortaria.fuseboard.ui.DataGridToolTipColumn and sets headerText, dataField and width
 * inside <vars>.
 */
package com.dortaria.fuseboard.controls.datagrid;

public class DataGridColumn {
    
    private String theDataField;
    private String theHeaderText;
    /**
     * Defaults to 0 as an int field, so a column whose width was never set is written as
     * <width>0</width>.
     */
    private int theWidth;
          
    public void setDataField(String dataField) {
        theDataField = dataField;
    }

    public String getDataField() {
        return theDataField;
    }

    public String getHeaderText() {
        return theHeaderText;
    }

    public int getWidth() {
        return theWidth;
    }

    public void setHeaderText(String headerText) {
        this.theHeaderText = headerText;
    }

    public void setWidth(int width) {
        this.theWidth = width;
    }
 
    /**
     * A null header text or data field is appended by StringBuilder as the literal text null
     * rather than being skipped.
     */
    public String toXFuse()
    {
        StringBuilder sb = new StringBuilder();
                
        sb.append("<xfuse>");

        sb.append("<new>com.dortaria.fuseboard.ui.DataGridToolTipColumn</new>");
        sb.append("<vars>");
        
        sb.append("<headerText>");
        sb.append(this.getHeaderText());
        sb.append("</headerText>");
        sb.append("<dataField>");
        sb.append(this.getDataField());
        sb.append("</dataField>");
        sb.append("<width>");
        sb.append(Integer.toString(this.getWidth()));
        sb.append("</width>");
        
           
        sb.append("</vars>");

        sb.append("</xfuse>");
        
        return sb.toString();
    }
}
