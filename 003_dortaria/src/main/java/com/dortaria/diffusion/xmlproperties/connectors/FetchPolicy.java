package com.dortaria.diffusion.xmlproperties.connectors;

import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PositiveIntXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Both elements are required and have no defaults. An instance built in code, or from a document
 * lacking them, holds null, and unboxing either getter's result would then throw
 * NullPointerException.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fetch-policy", propOrder = {
    "batchSize",
    "delay"
})
public class FetchPolicy {

    @XmlElement(name = "batch-size", required = true, type = String.class)
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    protected Integer batchSize;
    // delay is read as a string and converted into a Long by MillisXmlAdapter. batch-size uses
    // PositiveIntXmlAdapter instead.
    @XmlElement(required = true, type = String.class)
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long delay;

    /**
     * Gets the value of the batchSize property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     */
    public Integer getBatchSize() {
        return this.batchSize;
    }

    /**
     * Sets the value of the batchSize property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     */
    public void setBatchSize(Integer value) {
        this.batchSize = value;
    }

    /**
     * Gets the value of the delay property.
     *
     * @return
     *     possible object is
     *     {@link Long }
     */
    public Long getDelay() {
        return this.delay;
    }

    /**
     * Sets the value of the delay property.
     *
     * @param value
     *     allowed object is
     *     {@link Long }
     */
    public void setDelay(Long value) {
        this.delay = value;
    }
}
