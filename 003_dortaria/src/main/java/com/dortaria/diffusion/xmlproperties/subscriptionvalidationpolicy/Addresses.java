package com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for addresses complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "addresses", propOrder = { "addresses", "hostnames", "resolvedNames" })
public class Addresses {

    // Field access means JAXB reads and writes these fields directly and does not call the getters
    // below. Each list maps to repeated elements with no wrapper, so <address>, <hostname> and
    // <resolved-name> may each appear zero or more times. The names in propOrder are field names
    // and must change whenever a field is renamed.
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
     * Gets the value of the addresses property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the addresses property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAddresses().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     *
     */
    public List<String> getAddresses() {
        // An absent element leaves the field null. Creating the list here means callers always get
        // a list, empty rather than null, and any additions they make are kept.
        if (addresses == null) {
            addresses = new ArrayList<String>();
        }
        return this.addresses;
    }

    /**
     * Gets the value of the hostnames property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the hostnames property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getHostnames().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     *
     */
    public List<String> getHostnames() {
        // This uses the same lazy creation as getAddresses, so it never returns null.
        if (hostnames == null) {
            hostnames = new ArrayList<String>();
        }
        return this.hostnames;
    }

    /**
     * Gets the value of the resolvedNames property.
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the resolvedNames property.
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getResolvedNames().add(newItem);
     * </pre>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     *
     */
    public List<String> getResolvedNames() {
        // This uses the same lazy creation as getAddresses, so it never returns null.
        if (resolvedNames == null) {
            resolvedNames = new ArrayList<String>();
        }
        return this.resolvedNames;
    }

}
