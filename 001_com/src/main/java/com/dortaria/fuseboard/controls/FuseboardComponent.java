package com.dortaria.fuseboard.controls;

import com.dortaria.fuseboard.exceptions.ChartException;

/**
 * Generic interface for Fuseboard components.  The toXML Method provides 
 * an XFuse protocol string for the implementing class.
 * 
 */
public interface FuseboardComponent {
    
    /**
     * Returns the component as an XFuse XML string. A ChartException means the string could not be
     * built.
     */
    public String toXML() throws ChartException;

}
