package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PositiveIntXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Elements are written in propOrder: size, latency-warning, monitor-period, then
 * max-event-queue-size.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "multiplexer", propOrder = {
    "size",
    "latencyWarning",
    "monitorPeriod",
    "maxEventQueueSize"
})
public class Multiplexer {

    // No defaultValue or initializer, so size alone reads as null when the element is absent. The
    // element name comes from the field name size.
    @XmlElement(type = String.class)
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer size;
    // The initializers hold the defaults when an element is absent, since the unmarshaller sets
    // only the fields it reads. Keep them equal to defaultValue.
    @XmlElement(name = "latency-warning", type = String.class, defaultValue = "1000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Long latencyWarning = 1000L;
    // 5000 is five times the latency-warning default of 1000.
    @XmlElement(name = "monitor-period", type = String.class, defaultValue = "5000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Long monitorPeriod = 5000L;
    // 131072 is 128 × 1024, or 2 to the 17th.
    @XmlElement(name = "max-event-queue-size", type = String.class, defaultValue = "131072")
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer maxEventQueueSize = 131072;

    /**
     * Gets the value of the size property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getSize() {
        return size;
    }

    /**
     * Sets the value of the size property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setSize(Integer value) {
        this.size = value;
    }

    /**
     * Gets the value of the latencyWarning property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getLatencyWarning() {
        return latencyWarning;
    }

    /**
     * Sets the value of the latencyWarning property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setLatencyWarning(Long value) {
        this.latencyWarning = value;
    }

    /**
     * Gets the value of the monitorPeriod property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getMonitorPeriod() {
        return monitorPeriod;
    }

    /**
     * Sets the value of the monitorPeriod property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setMonitorPeriod(Long value) {
        this.monitorPeriod = value;
    }

    /**
     * Gets the value of the maxEventQueueSize property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getMaxEventQueueSize() {
        return maxEventQueueSize;
    }

    /**
     * Sets the value of the maxEventQueueSize property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setMaxEventQueueSize(Integer value) {
        this.maxEventQueueSize = value;
    }

}
