package com.dortaria.diffusion.xmlproperties.aliases;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for alias complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>&lt;complexType name="alias">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="source" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="destination" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "alias", propOrder = {

})
public class Alias {

    /**
     * at path: /diffusion/aliases
     */
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String source;
    /**
     * at path: /diffusion/aliases
     */
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String destination;
    /**
     * at path: /diffusion/aliases
     */
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    /**
     * Gets the value of the source property.
     * 
     * Value is owned by: /diffusion/aliases
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSource() {
        // With field access JAXB sets the field directly from the XML, through StringXmlAdapter.
        // This is null when the element was absent or never set.
        return source;
    }

    /**
     * Sets the value of the source property.
     * 
     * 
     * Value is owned by: /diffusion/aliases
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setSource(final String value) {
        // Null is accepted and stored as given. There is no default to fall back on.
        this.source = value;
    }

    /**
     * Gets the value of the destination property.
     * 
     * Value is owned by: /diffusion/aliases
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDestination() {
        // Same rules as source: the value comes through StringXmlAdapter and is null if never read
        // or set.
        return destination;
    }

    /**
     * Sets the value of the destination property.
     * 
     * 
     * Value is owned by: /diffusion/aliases
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setDestination(final String value) {
        // Stored as given, including null. There is no default.
        this.destination = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * Value is owned by: /diffusion/aliases
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getName() {
        // Bound to an XML attribute, not an element. It is null if the attribute was missing or
        // never set.
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * 
     * Value is owned by: /diffusion/aliases
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setName(final String value) {
        // Null is accepted. Marshalling then has no value to write for this attribute.
        this.name = value;
    }

}
