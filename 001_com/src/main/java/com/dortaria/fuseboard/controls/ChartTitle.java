/*
 * Holds a chart title's text, its x and y position (zero unless set) and an optional style name,
 * which BaseChart.addTitle reads to build the title label XML.
 */
package com.dortaria.fuseboard.controls;

public class ChartTitle {

    private String theTitle;
    private int theX = 0;
    private int theY = 0;
    private String theStyleName = null;
    
    public ChartTitle(String title) {
        theTitle = title;
    }
    
    public void setX(int x) {
        theX = x;
    }
    
    public void setY(int y) {
        theY = y;
    }
    
    public void setStyleName(String styleName) {
        theStyleName = styleName;
    }
    
    public String getTitle() {
        return theTitle;
    }
    
    public int getX() {
        return theX;
    }
    
    public int getY() {
        return theY;
    }
    
    public String getStyleName() {
        return theStyleName;
    }
    
    /**
     * BaseChart writes the styleName element only when this is true, so a null style name leaves
     * that element out.
     */
    public boolean hasStyleName() {
        return (theStyleName != null);
    }
}
