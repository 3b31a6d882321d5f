package com.dortaria.diffusion.xmlproperties.connectors;

import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PositiveIntXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 
 *                 Reconnection Configuration. All elements in this section are
 *                 required if <strong>reconnect</strong> is present for a
 *                 connector.
 *             
 * 
 * <p>Java class for reconnect complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>&lt;complexType name="reconnect">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="keep-alive" type="millis"/>
 *         &lt;element name="max-depth" type="positiveInt" default="0" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "reconnect", propOrder = {

})
public class Reconnect {

    /**
     * at path: /diffusion/connectors/connector/reconnect
     */
    @XmlElement(name = "keep-alive", required = true, type = String.class)
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long keepAlive;
    /**
     * at path: /diffusion/connectors/connector/reconnect
     */
    @XmlElement(name = "max-depth", type = String.class, defaultValue = "0")
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    protected Integer maxDepth = 0;

    /**
     * Gets the value of the keepAlive property.
     * 
     * Value is owned by: /diffusion/connectors/connector/reconnect
     * 
     * @return possible object is {@link Long }
     * 
     */
    public Long getKeepAlive() {
        // Required with no default. This is null if keep-alive was absent or never set, otherwise
        // the text converted by MillisXmlAdapter.
        return keepAlive;
    }

    /**
     * Sets the value of the keepAlive property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector/reconnect
     * 
     * @param value allowed object is {@link Long }
     * 
     */
    public void setKeepAlive(final Long value) {
        // Takes a Long directly and does not go through MillisXmlAdapter. Null is stored as given.
        this.keepAlive = value;
    }

    /**
     * Gets the value of the maxDepth property.
     * 
     * Value is owned by: /diffusion/connectors/connector/reconnect
     * this property has a default value of {@link Integer#valueOf(String) 0}
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getMaxDepth() {
        // This is 0 from the field initializer when max-depth is absent. Configured text is
        // converted by PositiveIntXmlAdapter.
        return maxDepth;
    }

    /**
     * Sets the value of the maxDepth property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector/reconnect
     * this property has a default value of {@link Integer#valueOf(String) 0}
     * 
     * @param value allowed object is {@link Integer }
     * 
     */
    public void setMaxDepth(final Integer value) {
        // Not checked here. Null replaces the default of 0 rather than restoring it.
        this.maxDepth = value;
    }

}
