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
 * 
 *                 Setup of Key Store for Secure Socket Layer
 * 
 *                 <a
 *                 href="http://download.oracle.com/javase/1.4.2/docs/tooldocs/windows/keytool.html"
 *                 >Key Store information here.</a>
 *             
 * 
 * <p>Java class for key-store-definition complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>&lt;complexType name="key-store-definition">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="file" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="password" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *       &lt;attribute name="mandatory" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "key-store-definition", propOrder = {

})
public class KeyStoreDefinition {

    /**
     * at path: /diffusion/connectors/connector/key-store
     */
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String file;
    /**
     * at path: /diffusion/connectors/connector/key-store
     */
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String password;
    /**
     * at path: /diffusion/connectors/connector/key-store
     */
    @XmlAttribute(name = "mandatory")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean mandatory;

    /**
     * Gets the value of the file property.
     * 
     * Value is owned by: /diffusion/connectors/connector/key-store
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getFile() {
        // Required, with no default. This is null if the file element was missing or never set.
        return file;
    }

    /**
     * Sets the value of the file property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector/key-store
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setFile(final String value) {
        // Stored as given, including null.
        this.file = value;
    }

    /**
     * Gets the value of the password property.
     * 
     * Value is owned by: /diffusion/connectors/connector/key-store
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getPassword() {
        // Read through StringXmlAdapter like the other strings. It is null if never read or set.
        return password;
    }

    /**
     * Sets the value of the password property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector/key-store
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setPassword(final String value) {
        // Stored as given, including null.
        this.password = value;
    }

    /**
     * Gets the value of the mandatory property, false if unset.
     * 
     * Value is owned by: /diffusion/connectors/connector/key-store
     * 
     * @return the mandatory flag
     * 
     */
    public boolean isMandatory() {
        // Returns a primitive, so callers never see null. An unset attribute falls back to a
        // default.
        if (mandatory == null) {
            // The default is parsed from the text "false" by the same adapter used for the
            // attribute, so it reads the same way a configured "false" would.
            return new BooleanXmlAdapter().unmarshal("false");
        } else {
            // Unboxes the value read or set.
            return mandatory;
        }
    }

    /**
     * Sets the value of the mandatory property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector/key-store
     * 
     * @param value allowed object is {@link Boolean }
     * 
     */
    public void setMandatory(final Boolean value) {
        // Setting null makes isMandatory fall back to the default on the next call.
        this.mandatory = value;
    }

}
