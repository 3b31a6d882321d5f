package com.dortaria.fuseboard.controls;

import com.dortaria.fuseboard.exceptions.ChartException;

/**
 * Visual representation in XFuse. The location of this widget within a Konfabulator
 * WebView object is set by the height, width, x, y parameters. Various Types of
 * Chart can be added to this widget in the form of concrete classes which extend
 * this Class.  The x and y values are offsets in pixels to this widgets left and top 
 * most corner relative to the top left corner of the browser window.
 * 
 * The default widget height, width, x and y are:
 * int theWidgetX = 10;
 * int theWidgetY = 300;
 * int theWidgetHeight = 300;
 * int theWidgetWidth = 350;
 * the default title is the empty string.  
 * 
 */
public abstract class BaseWidget implements FuseboardComponent {

    /**
     * Fuseboard component attributes
     */
    private int theWidgetX = 10;
    /**
     * Defaults give a 350 by 300 pixel widget at offset 10, 300, with an empty title.
     */
    private int theWidgetY = 300;
    private int theWidgetHeight = 300;
    private int theWidgetWidth = 350;
    private String theWidgetTitle = "";    
    
    /**
     * Set the x position of the widget
     * 
     * @param xPos the x location in pixels relative to the Konfabulator windows top
     *        left corner.
     */
    public void setWidgetX(int xPos) {
        theWidgetX = xPos;
    }

    /**
     * Set the y position of the widget
     * 
     * @param yPos the y location in pixels relative to the Konfabulator windows top
     *        left corner.
     */
    public void setWidgetY(int yPos) {
        theWidgetY = yPos;
    }
    
    /**
    * Set the height of the widget in pixels.
    */
    public void setWidgetHeight(int height) {
        theWidgetHeight = height;
    }
    
    /**
     * Set the width of the widget in pixels
     */
    public void setWidgetWidth(int width) {
        theWidgetWidth = width;
    }
    
    /**
     * Set the text to appear in the widgets title bar.
     * 
     * @param title
     *            the String to appear in the Widgets title bar.
     */
    public void setWidgetTitle(String title) {
        theWidgetTitle = title;
    }
    
    /**
     * Generates Fuse Chart Server formated XML string.
     * 
     * @return the XML string.
     */
    @Override
    public String toXML() throws ChartException {
        StringBuilder xfuse = new StringBuilder();
        xfuse.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // Opens the object element and writes the parent widget's geometry. The object element is
        // left open so a subclass can add its content and close it.
        xfuse.append("<object><parent>");
             xfuse.append("<parentType>widget</parentType>");
                 xfuse.append("<args>");
                     xfuse.append("<x>");
                     // Values are written as plain decimal integers with no range check, so zero
                     // or negative sizes pass through unchanged.
                     xfuse.append(theWidgetX);
                     xfuse.append("</x>");
                     xfuse.append("<y>");
                     xfuse.append(theWidgetY);
                     xfuse.append("</y>");
                     xfuse.append("<height>");
                     xfuse.append(theWidgetHeight);
                     xfuse.append("</height>");
                     xfuse.append("<width>");
                     xfuse.append(theWidgetWidth);
                     xfuse.append("</width>");
                     xfuse.append("<title>");
                     // The title is inserted as given, and a null title writes the text "null".
                     xfuse.append(theWidgetTitle);
                     xfuse.append("</title>");
                 xfuse.append("</args>");
        xfuse.append("</parent>");
        return xfuse.toString();
    }
}
