package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PositiveNonZeroIntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.ThreadPriorityXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for write-selectors complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "write-selectors", propOrder = {

})
public class WriteSelectors {

    // Elements may appear in any order because propOrder is empty. thread-priority has no default
    // and stays null when absent.
    @XmlElement(name = "thread-priority", type = String.class)
    @XmlJavaTypeAdapter(ThreadPriorityXmlAdapter.class)
    protected Integer threadPriority;
    // The adapter converts the XML text to and from Integer. The default "1" must give the 1 set
    // in the constructor.
    @XmlElement(type = String.class, defaultValue = "1")
    @XmlJavaTypeAdapter(PositiveNonZeroIntXmlAdapter.class)
    protected Integer size;
    // The default "4000" must convert through MillisXmlAdapter to 4000L, the constructor value.
    @XmlElement(type = String.class, defaultValue = "4000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long timeout;
    @XmlElement(name = "load-balancer")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String loadBalancer;
    // The default "1024" must match the queueSize of 1024 assigned in the constructor.
    @XmlElement(name = "queue-size", type = String.class, defaultValue = "1024")
    @XmlJavaTypeAdapter(PositiveNonZeroIntXmlAdapter.class)
    protected Integer queueSize;

    // This gives the defaults when an element is missing, because defaultValue applies only to an
    // element that is present but empty. Change the annotation and this constructor together.
    public WriteSelectors() {
        size = 1;
        timeout = 4000L;
        queueSize = 1024;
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
     * Gets the value of the timeout property.
     *
     * @return
     *     possible object is
     *     {@link Long }
     *
     */
    public Long getTimeout() {
        return timeout;
    }

    /**
     * Sets the value of the timeout property.
     *
     * @param value
     *     allowed object is
     *     {@link Long }
     *
     */
    public void setTimeout(Long value) {
        this.timeout = value;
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
     * Gets the value of the queueSize property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getQueueSize() {
        return queueSize;
    }

    /**
     * Sets the value of the queueSize property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setQueueSize(Integer value) {
        this.queueSize = value;
    }

}
