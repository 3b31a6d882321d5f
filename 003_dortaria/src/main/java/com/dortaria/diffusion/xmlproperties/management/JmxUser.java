package com.dortaria.diffusion.xmlproperties.management;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Java class for user complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "user", propOrder = {
    "name",
    "password",
    "readOnly"
})
public class JmxUser {

    // None of the three fields has an initializer, so each is null until unmarshalling or a setter
    // fills it.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String password;

    // type = String.class means the adapter reads the text and converts it to a Boolean.
    @XmlElement(name = "read-only", required = true, type = String.class)
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean readOnly;

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the password property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the value of the password property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPassword(String value) {
        this.password = value;
    }

    /**
     * Gets the value of the readOnly property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean}
     *     
     */
    public Boolean isReadOnly() {
        // This can return null when read-only was not set, so unboxing the result can throw.
        return readOnly;
    }

    /**
     * Sets the value of the readOnly property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean}
     *     
     */
    public void setReadOnly(Boolean value) {
        this.readOnly = value;
    }

}
