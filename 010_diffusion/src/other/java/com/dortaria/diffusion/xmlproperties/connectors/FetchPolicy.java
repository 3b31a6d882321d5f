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
 *                 <b>HIDDEN</b>
 *             
 * 
 * <p>Java class for fetch-policy complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>&lt;complexType name="fetch-policy">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         ...
 *         &lt;element name="batch-size" type="positiveInt"/>
 *         ...
 *         ...
 *         &lt;element name="delay" type="millis"/>
 *         ...
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fetch-policy", propOrder = {

})
public class FetchPolicy {

    /**
     * at path: /diffusion/connectors/connector/fetch-policy
     */
    @XmlElement(name = "batch-size", required = true, type = String.class)
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    protected Integer batchSize;
    /**
     * at path: /diffusion/connectors/connector/fetch-policy
     */
    @XmlElement(required = true, type = String.class)
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long delay;

    /**
     * Gets the value of the batchSize property.
     * 
     * Value is owned by: /diffusion/connectors/connector/fetch-policy
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getBatchSize() {
        // The text is converted by PositiveIntXmlAdapter. Required but without an initializer, so
        // this is null if never read or set. The enclosing fetch-policy may itself be absent.
        return batchSize;
    }

    /**
     * Sets the value of the batchSize property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector/fetch-policy
     * 
     * @param value allowed object is {@link Integer }
     * 
     */
    public void setBatchSize(final Integer value) {
        // Takes an Integer directly and does not go through PositiveIntXmlAdapter.
        this.batchSize = value;
    }

    /**
     * Gets the value of the delay property.
     * 
     * Value is owned by: /diffusion/connectors/connector/fetch-policy
     * 
     * @return possible object is {@link Long }
     * 
     */
    public Long getDelay() {
        // The text is converted by MillisXmlAdapter. Required but without a default, so this is
        // null if never read or set.
        return delay;
    }

    /**
     * Sets the value of the delay property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector/fetch-policy
     * 
     * @param value allowed object is {@link Long }
     * 
     */
    public void setDelay(final Long value) {
        // Takes a Long directly and does not go through MillisXmlAdapter. Null is stored as given.
        this.delay = value;
    }

}
