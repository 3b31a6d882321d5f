package com.dortaria.diffusion.xmlproperties.connectors;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for key-store-definition.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;complexType name="key-store-definition">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="file" type="string"/>
 *         &lt;element name="password" type="string"/>
 *       &lt;/sequence>
 *       &lt;attribute name="mandatory" type="boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "key-store-definition", propOrder = {

})
public class KeyStoreDefinition {

    // The empty propOrder lets file and password appear in either order. Both are marked required,
    // though that is not checked without schema validation, so either getter may return null.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String file;
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String password;
    // This attribute has no initializer, so the field stays null when mandatory is omitted.
    // isMandatory supplies the default.
    @XmlAttribute(name = "mandatory")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean mandatory;

    /**
     * Gets the value of the file property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getFile() {
        return file;
    }

    /**
     * Sets the value of the file property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setFile(String value) {
        this.file = value;
    }

    /**
     * Gets the value of the password property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the value of the password property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setPassword(String value) {
        this.password = value;
    }

    /**
     * Gets the value of the mandatory property.
     * 
     * @return the mandatory property, or the unmarshalled default "false" if
     *         it is not set
     * 
     */
    public boolean isMandatory() {
        // A missing attribute is resolved by running the schema default "false" through the same
        // adapter used for parsed values. The result therefore matches what an explicit
        // mandatory="false" would give.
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
     *            allowed object is {@link Boolean }
     * 
     */
    public void setMandatory(Boolean value) {
        // Passing null makes isMandatory fall back to the default again.
        this.mandatory = value;
    }

}
