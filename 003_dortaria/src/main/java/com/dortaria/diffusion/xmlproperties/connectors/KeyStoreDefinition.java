package com.dortaria.diffusion.xmlproperties.connectors;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * file and password are elements listed in propOrder, while mandatory is an attribute and is left
 * out. Neither element has a default, so an absent one leaves null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "key-store-definition", propOrder = {
    "file",
    "password"
})
public class KeyStoreDefinition {

    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String file;
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String password;
    // Nullable so that an absent attribute can be told apart from an explicit value. isMandatory
    // reports absence as false.
    @XmlAttribute(name = "mandatory")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean mandatory;

    /**
     * Gets the value of the file property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getFile() {
        return this.file;
    }

    /**
     * Sets the value of the file property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setFile(String value) {
        this.file = value;
    }

    /**
     * Gets the value of the password property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * Sets the value of the password property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setPassword(String value) {
        this.password = value;
    }

    /**
     * Gets the value of the mandatory property, false if not set.
     *
     * @return the mandatory flag
     */
    public boolean isMandatory() {
        // BooleanXmlAdapter parses the default from "false", keeping it consistent with document
        // values. This is the reverse of Policy.isAutomatic, whose default is true.
        if (mandatory == null) {
            return new BooleanXmlAdapter().unmarshal("false");
        } else {
            return mandatory;
        }
    }

    /**
     * Sets the value of the mandatory property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     */
    public void setMandatory(Boolean value) {
        this.mandatory = value;
    }
}
