package com.dortaria.diffusion.xmlproperties.statistics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

/**
 * Holds reporter elements as raw DOM nodes rather than one bound class per element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "reporters", propOrder = {
    "anies"
})
public class Reporters {

    // Every child element is kept as an Element in document order, whatever its name.
    @XmlAnyElement
    protected List<Element> anies;

    /**
     * Gets the value of the anies property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the anies property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAnies().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Element }
     * 
     * 
     */
    public List<Element> getAnies() {
        // Created on first access, so callers get an empty list rather than null when no child
        // element was read.
        if (anies == null) {
            anies = new ArrayList<Element>();
        }
        return this.anies;
    }

}
