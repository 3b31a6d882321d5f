package com.dortaria.diffusion.xmlproperties.connectors;

import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PositiveIntXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * keep-alive is required with no default, so it is null when absent. max-depth defaults to 0.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "reconnect", propOrder = {
    "keepAlive",
    "maxDepth"
})
public class Reconnect {

    @XmlElement(name = "keep-alive", required = true, type = String.class)
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long keepAlive;
    // The initialiser gives 0 when the element is absent, and defaultValue matches it, so change
    // both together. The adapter converts the string form to an Integer only during XML binding.
    @XmlElement(name = "max-depth", type = String.class, defaultValue = "0")
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    protected Integer maxDepth = 0;

    /**
     * Gets the value of the keepAlive property.
     *
     * @return
     *     possible object is
     *     {@link Long }
     */
    public Long getKeepAlive() {
        return this.keepAlive;
    }

    /**
     * Sets the value of the keepAlive property.
     *
     * @param value
     *     allowed object is
     *     {@link Long }
     */
    public void setKeepAlive(Long value) {
        this.keepAlive = value;
    }

    /**
     * Gets the value of the maxDepth property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     */
    public Integer getMaxDepth() {
        return this.maxDepth;
    }

    /**
     * Sets the value of the maxDepth property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     */
    public void setMaxDepth(Integer value) {
        this.maxDepth = value;
    }
}
