package com.dortaria.diffusion.xmlproperties.statistics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for reporters complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="reporters">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}reporter" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "reporters", propOrder = {
    "reporters"
})
public class Reporters {

    // Each reporter element becomes one entry, in document order. The element name is singular,
    // the field plural, and propOrder lists the field name.
    @XmlElement(name = "reporter")
    protected List<Reporter> reporters;

    /**
     * Gets the value of the reporters property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the reporters property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReporters().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Reporter }
     * 
     * 
     */
    public List<Reporter> getReporters() {
        // This never returns null. Callers and JAXB share this one list, so anything added here is
        // written on marshal.
        if (reporters == null) {
            reporters = new ArrayList<Reporter>();
        }
        return this.reporters;
    }

}
