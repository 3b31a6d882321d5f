package com.dortaria.diffusion.xmlproperties.pushnotification;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Java class for C2DM-definition complex Type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "C2DM-definition", propOrder = {"email", "password", "collapse"})
public class C2DMDefinition {

    // Email and password are required elements, read as text through StringXmlAdapter.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String email;
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String password;
    // Without @XmlElement the element name defaults to the field name "collapse". It is optional
    // and stays null when absent.
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String collapse;
    // Required attribute naming this definition.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    /**
     * Gets the value of the email property.
     *
     * @return possible object is {@link String }
     */
    public String getEmail() {
        return email;
    }

    /**
     * Sets the value of the email property.
     *
     * @param value allowed object is {@link String }
     */
    public void setEmail(String value) {
        this.email = value;
    }

    /**
     * Gets the value of the password property.
     *
     * @return possible object is {@link String }
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the value of the password property.
     *
     * @param value allowed object is  {@link String }
     */
    public void setPassword(String value) {
        this.password = value;
    }

    /**
     * Gets the value of the collapse property.
     *
     * @return possible object is {@link String }
     */
    public String getCollapse() {
        return collapse;
    }

    /**
     * Sets the value of the collapse property.
     *
     * @param value allowed object is {@link String }
     */
    public void setCollapse(String value) {
        this.collapse = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }
}
