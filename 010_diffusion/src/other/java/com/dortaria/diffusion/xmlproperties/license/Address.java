package com.dortaria.diffusion.xmlproperties.license;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for address complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "address", propOrder = {"value"})
public class Address {

    // Under FIELD access JAXB binds these fields directly. The element text goes to value, and the
    // scheme attribute goes to scheme.
    @XmlValue
    protected String value;
    // This is not marked required, so scheme stays null when the attribute is absent.
    @XmlAttribute(name = "scheme")
    protected AddressScheme scheme;

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the scheme property.
     * 
     * @return
     *     possible object is
     *     {@link AddressScheme }
     *     
     */
    public AddressScheme getScheme() {
        return scheme;
    }

    /**
     * Sets the value of the scheme property.
     * 
     * @param value
     *     allowed object is
     *     {@link AddressScheme }
     *     
     */
    public void setScheme(AddressScheme value) {
        this.scheme = value;
    }

}
