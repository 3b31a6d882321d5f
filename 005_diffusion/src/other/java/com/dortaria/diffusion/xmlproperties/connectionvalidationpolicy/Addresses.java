package com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for addresses complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="addresses"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="address" type="{http://www.w3.org/2001/XMLSchema}token" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element name="hostname" type="{http://www.w3.org/2001/XMLSchema}token" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element name="resolved-name" type="{http://www.w3.org/2001/XMLSchema}token" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "addresses",
        propOrder = {"addresses", "hostnames", "resolvedNames"})
public class Addresses {

    // Each address element is passed through StringXmlAdapter; the list stays null when the
    // element is absent until the getter is called.
    @XmlElement(name = "address")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected List<String> addresses;

    // Hostname elements may repeat or be absent; null here means none were read.
    @XmlElement(name = "hostname")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected List<String> hostnames;

    // Resolved-name elements may repeat or be absent; null here means none were read.
    @XmlElement(name = "resolved-name")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected List<String> resolvedNames;

    /**
     * Gets the value of the addresses property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the address property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>
     * getAddresses().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link String }
     *
     * @return A live list of Strings
     */
    public List<String> getAddresses() {
        // A null list is replaced with an empty one, so callers never receive null and additions
        // persist in this object.
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        return addresses;
    }

    /**
     * Gets the value of the hostnames property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the hostname property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>
     * getHostnames().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link String }
     *
     * @return A live list of Strings
     */
    public List<String> getHostnames() {
        // A null list is replaced with an empty one, so callers never receive null and additions
        // persist in this object.
        if (hostnames == null) {
            hostnames = new ArrayList<>();
        }
        return hostnames;
    }

    /**
     * Gets the value of the resolvedNames property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the resolvedName property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>
     * getResolvedNames().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link String }
     *
     * @return A live list of Strings
     */
    public List<String> getResolvedNames() {
        // A null list is replaced with an empty one, so callers never receive null and additions
        // persist in this object.
        if (resolvedNames == null) {
            resolvedNames = new ArrayList<>();
        }
        return resolvedNames;
    }
}
