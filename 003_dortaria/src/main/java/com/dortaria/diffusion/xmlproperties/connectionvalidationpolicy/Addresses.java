package com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Bound through its fields, so JAXB reads and writes the lists directly and never calls the
 * getters. propOrder must name the fields exactly. On output, every address element comes before
 * every hostname, which comes before every resolved-name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addresses", propOrder = {
    "addresses",
    "hostnames",
    "resolvedNames"
})
public class Addresses {

    // Each repeated address element becomes one list entry, converted through StringXmlAdapter.
    // The list stays null until unmarshalling finds an address or a getter runs.
    @XmlElement(name = "address")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected List<String> addresses;
    
    @XmlElement(name = "hostname")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected List<String> hostnames;
    
    @XmlElement(name = "resolved-name")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected List<String> resolvedNames;

    /**
     * Gets the value of the address property.
     *
     * <p>
     * This accessor method returns a reference to the
     * live list, not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object. This is why there
     * is not a <CODE>set</CODE> method for the address property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAddresses().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     *
     *
     */
    public List<String> getAddresses() {
        // Created on first access so callers never see null. An addresses element with no address
        // children and a new object both give an empty list here.
        if (addresses == null) {
            addresses = new ArrayList<String>();
        }
        return this.addresses;
    }

    /**
     * Gets the value of the hostname property.
     *
     * <p>
     * This accessor method returns a reference to the
     * live list, not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object. This is why there
     * is not a <CODE>set</CODE> method for the hostname property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getHostnames().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     *
     *
     */
    public List<String> getHostnames() {
        if (hostnames == null) {
            hostnames = new ArrayList<String>();
        }
        return this.hostnames;
    }

    /**
     * Gets the value of the resolvedName property.
     *
     * <p>
     * This accessor method returns a reference to the
     * live list, not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object. This is why there
     * is not a <CODE>set</CODE> method for the resolvedName property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getResolvedNames().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     *
     *
     */
    public List<String> getResolvedNames() {
        if (resolvedNames == null) {
            resolvedNames = new ArrayList<String>();
        }
        return this.resolvedNames;
    }
}
