package com.dortaria.diffusion.xmlproperties.license;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>
 * Java class for address complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="address">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute name="scheme" type="{}address-scheme" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "address", propOrder = { "value" })
public class Address {

    // The type has simple content, so the element's text binds to this field and the scheme
    // attribute binds to the field below.
    @XmlValue
    protected String value;
    // This attribute is optional, so scheme stays null when the XML leaves it out. When present it
    // must be one of the address-scheme tokens, "mac" or "ipaddress".
    @XmlAttribute
    protected AddressScheme scheme;

    /**
     * Gets the value of the value property.
     * 
     * @return possible object is {@link String }
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the scheme property.
     * 
     * @return possible object is {@link AddressScheme }
     */
    public AddressScheme getScheme() {
        return scheme;
    }

    /**
     * Sets the value of the scheme property.
     * 
     * @param value allowed object is {@link AddressScheme }
     */
    public void setScheme(AddressScheme value) {
        this.scheme = value;
    }

}
