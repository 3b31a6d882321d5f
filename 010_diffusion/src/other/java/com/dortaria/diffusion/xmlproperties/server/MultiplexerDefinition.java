package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PositiveIntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.ThreadPriorityXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for multiplexer-definition complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "multiplexer-definition", propOrder = {

})
public class MultiplexerDefinition {

    // type = String.class makes the XML text a string that the adapter converts to and from the
    // Integer field. The empty propOrder lets these elements appear in any order.
    @XmlElement(type = String.class, defaultValue = "2")
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    protected Integer size;
    // There is no default and no constructor value, so threadPriority stays null unless the
    // element is given, and callers must handle null.
    @XmlElement(name = "thread-priority", type = String.class)
    @XmlJavaTypeAdapter(ThreadPriorityXmlAdapter.class)
    protected Integer threadPriority;
    @XmlElement(name = "load-balancer")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String loadBalancer;
    // The default string must convert through MillisXmlAdapter to the 0L that the constructor
    // sets.
    @XmlElement(name = "latency-warning", type = String.class, defaultValue = "0")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long latencyWarning;
    @XmlElement(name = "max-event-queue-size", type = String.class, defaultValue = "131072")
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    protected Integer maxEventQueueSize;
    // This is read from the name attribute, not from a child element. required is not checked when
    // unmarshalling without a schema.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    // An annotation default applies only to an element that is present but empty. These
    // assignments supply the same values when the element is missing, so each pair must match: 2,
    // 0 and 131072 (128 × 1024).
    public MultiplexerDefinition() {
        size = 2;
        latencyWarning = 0L;
        maxEventQueueSize = 131072;
    }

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
     * Gets the value of the threadPriority property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getThreadPriority() {
        return threadPriority;
    }

    /**
     * Sets the value of the threadPriority property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setThreadPriority(Integer value) {
        this.threadPriority = value;
    }

    /**
     * Gets the value of the loadBalancer property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getLoadBalancer() {
        return loadBalancer;
    }

    /**
     * Sets the value of the loadBalancer property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setLoadBalancer(String value) {
        this.loadBalancer = value;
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
