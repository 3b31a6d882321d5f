package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.LongBytesXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PercentXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PositiveIntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for queue-definition complex type.
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "queue-definition", propOrder = {
    "maxDepth",
    "maxBytes",
    "conflates",
    "upperThreshold",
    "lowerThreshold"
})
public class QueueDefinition {

    // Field initializers supply the defaults when the element is absent, so each one must match
    // its defaultValue. The XML text is a string token that PositiveIntXmlAdapter converts to
    // Integer. Integer.MAX_VALUE is 2147483647, the same as the defaultValue string.
    @XmlElement(name = "max-depth", type = String.class, defaultValue = "2147483647")
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer maxDepth = Integer.MAX_VALUE;

    // LongBytesXmlAdapter yields a Long, so this limit can exceed the int range used for maxDepth.
    // Long.MAX_VALUE is 9223372036854775807, the same as the defaultValue string.
    @XmlElement(name = "max-bytes", type = String.class, defaultValue = "9223372036854775807")
    @XmlJavaTypeAdapter(LongBytesXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Long maxBytes = Long.MAX_VALUE;

    // Conflation is on unless the configuration sets it off. The boxed Boolean still lets
    // setConflates(null) clear it, so isConflates can return null.
    @XmlElement(type = String.class, defaultValue = "true")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Boolean conflates = true;

    // There is no default, so this stays null when the element is absent. Callers must treat null
    // as "not configured" rather than as a percentage.
    @XmlElement(name = "upper-threshold", type = String.class)
    @XmlJavaTypeAdapter(PercentXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer upperThreshold;

    // As with upperThreshold, this is null when absent. Nothing in this class checks that it is
    // below upperThreshold.
    @XmlElement(name = "lower-threshold", type = String.class)
    @XmlJavaTypeAdapter(PercentXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer lowerThreshold;

    // This attribute is required by the schema, but the field has no initializer. An instance
    // built in code has a null name until setName is called.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    /**
     * Gets the value of the maxDepth property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getMaxDepth() {
        return maxDepth;
    }

    /**
     * Sets the value of the maxDepth property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setMaxDepth(Integer value) {
        this.maxDepth = value;
    }

    /**
     * Gets the value of the maxBytes property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getMaxBytes() {
        return maxBytes;
    }

    /**
     * Sets the value of the maxBytes property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setMaxBytes(Long value) {
        this.maxBytes = value;
    }

    /**
     * Gets the value of the conflates property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isConflates() {
        return conflates;
    }

    /**
     * Sets the value of the conflates property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setConflates(Boolean value) {
        this.conflates = value;
    }

    /**
     * Gets the value of the upperThreshold property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getUpperThreshold() {
        return upperThreshold;
    }

    /**
     * Sets the value of the upperThreshold property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setUpperThreshold(Integer value) {
        this.upperThreshold = value;
    }

    /**
     * Gets the value of the lowerThreshold property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getLowerThreshold() {
        return lowerThreshold;
    }

    /**
     * Sets the value of the lowerThreshold property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setLowerThreshold(Integer value) {
        this.lowerThreshold = value;
    }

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

}
