package com.dortaria.diffusion.adapters.xmlproperties.jms;

import com.dortaria.diffusion.xmlproperties.datatypes.IntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for reconnect complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "reconnect", propOrder = { })
public class Reconnect {
    // The type = String.class setting makes the XML side plain text, which IntXmlAdapter converts
    // to the Integer. The initializer -1 matches defaultValue and is what remains when the element
    // is absent.
    @XmlElement(name = "max-reconnections", required = true, type = String.class, defaultValue = "-1")
    @XmlJavaTypeAdapter(IntXmlAdapter.class)
    protected Integer maxReconnections = -1;
    // This follows the same pattern with MillisXmlAdapter: 5000 stays when the element is absent,
    // and a setter may still store null.
    @XmlElement(required = true, type = String.class, defaultValue = "5000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long interval = 5000L;

    /**
     * Gets the value of the maxReconnections property.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getMaxReconnections() {
        return maxReconnections;
    }

    /**
     * Sets the value of the maxReconnections property.
     *
     * @param value
     *            allowed object is {@link Integer }
     *
     */
    public void setMaxReconnections(Integer value) {
        this.maxReconnections = value;
    }

    /**
     * Gets the value of the interval property.
     *
     * @return possible object is {@link Long }
     *
     */
    public Long getInterval() {
        return interval;
    }

    /**
     * Sets the value of the interval property.
     *
     * @param value
     *            allowed object is {@link Long }
     *
     */
    public void setInterval(Long value) {
        this.interval = value;
    }
}
