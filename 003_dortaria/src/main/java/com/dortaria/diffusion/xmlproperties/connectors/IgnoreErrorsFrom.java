package com.dortaria.diffusion.xmlproperties.connectors;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Holds the repeated ip-address elements of an ignore-errors-from block, each kept as a string
 * through StringXmlAdapter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ignore-errors-from", propOrder = {
    "ipAddresses"
})
public class IgnoreErrorsFrom {

    @XmlElement(name = "ip-address", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected List<String> ipAddresses;

    /**
     * Gets the value of the ipAddress property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the ipAddress property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getIpAddresses().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getIpAddresses() {
        // required sets a schema minimum of one, but the list may still be empty here. It is
        // created empty on first access, and nothing in this class adds to it.
        if (ipAddresses == null) {
            ipAddresses = new ArrayList<String>();
        }
        return this.ipAddresses;
    }
}
