/*
 * Holds the settings of a gauge widget and writes them as XML. toXFuse emits a fragment naming
 * com.dortaria.fuseboard.controls.DiffusionGauge whose <vars> hold only a fixed 80 percent width
 * and height, the x and y positions and the current value. toXML puts the output of
 * BaseWidget.toXML in front of that fragment and closes it with an </object> tag.
 * generateUpdateXML builds a separate, self-contained document that carries nothing but the
 * current value.
 */
package com.dortaria.fuseboard.controls.gauge;

import com.dortaria.fuseboard.controls.BaseWidget;
import com.dortaria.fuseboard.exceptions.ChartException;

public class DiffusionGauge extends BaseWidget 
{

    /**
     * The minimum through needle-offset fields are only stored and returned by their accessors;
     * none of them is written by toXFuse or generateUpdateXML.
     */
    private int theMinimum = 0;
    private int theMaximum = 100;
    private int theValue = 0;
    /**
     * Default start angle of 225 and sweep of 270, kept as plain ints with no range check in the
     * setters.
     */
    private int theStartAngle = 225;
    private int theSweepAngle = 270;
    private String theNeedlePlacement = "center";
    private int theNeedleBaseOffset = 20;
    
    /**
     * Position defaults to 0,0; toXFuse writes these as the x and y variables.
     */
    private int theX = 0;
    private int theY = 0;
    
    
    public int getMinimum() {
        return theMinimum;
    }

    public void setMinimum(int minimum) {
        this.theMinimum = minimum;
    }

    public int getMaximum() {
        return theMaximum;
    }

    public void setMaximum(int maximum) {
        this.theMaximum = maximum;
    }

    public int getValue() {
        return theValue;
    }

    /**
     * No check against the minimum or maximum; any int is stored and written as is.
     */
    public void setValue(int value) {
        this.theValue = value;
    }

    public int getStartAngle() {
        return theStartAngle;
    }

    public void setStartAngle(int startAngle) {
        this.theStartAngle = startAngle;
    }

    public int getSweepAngle() {
        return theSweepAngle;
    }

    public void setSweepAngle(int sweepAngle) {
        this.theSweepAngle = sweepAngle;
    }

    public String getNeedlePlacement() {
        return theNeedlePlacement;
    }

    public void setNeedlePlacement(String needlePlacement) {
        this.theNeedlePlacement = needlePlacement;
    }

    public int getNeedleBaseOffset() {
        return theNeedleBaseOffset;
    }

    public void setNeedleBaseOffset(int needleBaseOffset) {
        this.theNeedleBaseOffset = needleBaseOffset;
    }

    public String toXFuse() throws ChartException
    {                
        StringBuilder sb = new StringBuilder();
                
        sb.append("<xfuse>");

        sb.append("<new>com.dortaria.fuseboard.controls.DiffusionGauge</new>");
        sb.append("<vars>");
        
        // Width and height are always written as 80 percent, regardless of any other field.
        sb.append("<percentWidth>80</percentWidth>");
        sb.append("<percentHeight>80</percentHeight>");
        
        sb.append("<x>");
        sb.append(Integer.toString(theX));
        sb.append("</x>");
        
        sb.append("<y>");
        sb.append(Integer.toString(theY));
        sb.append("</y>");
        
        sb.append("<value>");
        sb.append(Integer.toString(theValue));
        sb.append("</value>");
        
        sb.append("</vars>");

        sb.append("</xfuse>");
        
        return sb.toString();
    }
    
    /**
     * The output is the base widget text, then this gauge's xfuse fragment, then a literal
     * </object>, concatenated in that order.
     */
    public String toXML() throws ChartException
    {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toXML());
        sb.append(this.toXFuse());
        sb.append("</object>");
        return sb.toString();
    }
    
    /**
     * Unlike toXFuse, this output starts with an XML declaration and has no <new> element, so it
     * holds only the changed value.
     */
    public String generateUpdateXML()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<xfuse>");
        sb.append("<vars>");
        sb.append("<value>");
        // Appending the int writes its decimal form, so a value of 42 yields <value>42</value>.
        sb.append(this.theValue);
        sb.append("</value>");
        sb.append("</vars>");
        sb.append("</xfuse>");
        return sb.toString();
    }
    public int getX() {
        return this.theX;
    }

    public void setX(int x) {
        this.theX = x;
    }

    public int getY() {
        return this.theY;
    }

    public void setY(int y) {
        this.theY = y;
    }
}
