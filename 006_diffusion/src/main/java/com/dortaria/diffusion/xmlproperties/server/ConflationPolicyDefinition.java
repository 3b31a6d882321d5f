package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for conflation-policy complex type.
 *
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="conflation-policy">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="mode" type="{http://www.w3.org/2001/XMLSchema}string" default="replace" minOccurs="0"/>
 *         &lt;element name="matcher" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="merger" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD) @XmlType(name = "conflation-policy",
    propOrder = {"mode", "matcher", "merger"})
public class ConflationPolicyDefinition {

    // With FIELD access JAXB binds these fields directly, so the getters and setters take no part
    // in binding. The initialiser keeps mode as "replace" when the element is absent.
    @XmlElement(defaultValue = "replace") @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String mode = "replace";
    // matcher and merger have no default and stay null when their elements are absent.
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String matcher;
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String merger;
    // The only attribute, marked required to match use="required" in the schema.
    @XmlAttribute(name = "name", required = true) @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    /**
     * Gets the value of the mode property.
     *
     * @return
     *     possible object is {@link String }
     *
     */
    public String getMode() {
        return mode;
    }

    /**
     * Sets the value of the mode property.
     *
     * @param value
     *     allowed object is {@link String }
     *
     */
    public void setMode(String value) {
        // Setting null replaces the "replace" default, and getMode then returns null.
        this.mode = value;
    }

    /**
     * Gets the value of the matcher property.
     *
     * @return
     *     possible object is {@link String }
     *
     */
    public String getMatcher() {
        return matcher;
    }

    /**
     * Sets the value of the matcher property.
     *
     * @param value
     *     allowed object is {@link String }
     *
     */
    public void setMatcher(String value) {
        this.matcher = value;
    }

    /**
     * Gets the value of the merger property.
     *
     * @return
     *     possible object is {@link String }
     *
     */
    public String getMerger() {
        return merger;
    }

    /**
     * Sets the value of the merger property.
     *
     * @param value
     *     allowed object is {@link String }
     *
     */
    public void setMerger(String value) {
        this.merger = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return
     *     possible object is {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value
     *     allowed object is {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

}
