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
 *         The type information for a multiplexer used by Diffusion.
 * 
 *         The default thread priority is inherited from the system property
 *         "java.thread.priority". This may be overridden here to a value in
 *         the range 1 (lowest) to 10 (highest).
 * 
 *         The size of the multiplexer (number of threads used for processing)
 *         can be listed here.
 * 
 *         To specify a particular load balancer, replace the default with a
 *         fully qualified class name for a class that implements the
 *         'com.dortaria.diffusion.protocol.client.multiplexer.LoadBalancer'
 *         interface.
 * 
 *         By default, the load balancer does nothing - this means that profile
 *         targeted threads and general (non-targeted) threads are available
 *         for processing.
 * 
 *         In addition, options such as the maximum event queue size for the
 *         multiplexer and latency warning levels are supported.
 *      
 *
 *
 * <p>Java class for multiplexer-definition complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="multiplexer-definition"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="size" type="{}positive-integer-string" default="2"/&gt;
 *         &lt;element name="thread-priority" type="{}thread-priority-string" minOccurs="0"/&gt;
 *         &lt;element name="load-balancer" minOccurs="0"&gt;
 *           &lt;simpleType&gt;
 *             &lt;restriction base="{}string"&gt;
 *               &lt;minLength value="1"/&gt;
 *             &lt;/restriction&gt;
 *           &lt;/simpleType&gt;
 *         &lt;/element&gt;
 *         &lt;element name="latency-warning" type="{}millis-string" default="0"/&gt;
 *         &lt;element name="max-event-queue-size" type="{}positive-integer-string" default="131072"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="name" use="required"&gt;
 *         &lt;simpleType&gt;
 *           &lt;restriction base="{}string"&gt;
 *             &lt;minLength value="1"/&gt;
 *           &lt;/restriction&gt;
 *         &lt;/simpleType&gt;
 *       &lt;/attribute&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "multiplexer-definition", propOrder = {
    "size",
    "threadPriority",
    "loadBalancer",
    "latencyWarning",
    "maxEventQueueSize"
})
public class MultiplexerDefinition {

    // The element name defaults to the field name, size. JAXB only sets fields it reads, so the
    // initializer gives 2 threads when the element is missing; keep it equal to defaultValue.
    @XmlElement(type = String.class, defaultValue = "2")
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    protected Integer size = 2;
    // Null when absent, which the class doc says leaves the priority inherited from
    // java.thread.priority. When given, the doc allows 1 (lowest) to 10 (highest).
    @XmlElement(name = "thread-priority", type = String.class)
    @XmlJavaTypeAdapter(ThreadPriorityXmlAdapter.class)
    protected Integer threadPriority;
    // Null means no load balancer class is configured here. The class doc describes the default as
    // one that does nothing.
    @XmlElement(name = "load-balancer")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String loadBalancer;
    // Milliseconds, defaulting to 0 both by defaultValue and by the initializer; the two must stay
    // equal.
    @XmlElement(name = "latency-warning", type = String.class, defaultValue = "0")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long latencyWarning = 0L;
    // 131072 is 128 × 1024 events. As with the other defaults, the initializer and defaultValue
    // must agree.
    @XmlElement(name = "max-event-queue-size", type = String.class, defaultValue = "131072")
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    protected Integer maxEventQueueSize = 131072;
    // Required attribute; without schema validation a missing name leaves this null. The
    // Multiplexers doc says multiplexers are specified by name and allocated to a topic or queue.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    /**
     * The size in terms of number of threads.
     * @return Integer
     */
    public Integer getSize() {
        return size;
    }

    /**
     * The size in terms of number of threads.
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setSize(Integer value) {
        // Null is accepted and replaces the default of 2.
        this.size = value;
    }

    /**
     * The thread priority.
     * @return Integer
     */
    public Integer getThreadPriority() {
        return threadPriority;
    }

    /**
     * The thread priority.
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setThreadPriority(Integer value) {
        // Null restores the inherited priority described in the class doc.
        this.threadPriority = value;
    }

    /**
     * The fully qualified class name of the load balancer to use.
     * @return String
     */
    public String getLoadBalancer() {
        return loadBalancer;
    }

    /**
     * The fully qualified class name of the load balancer to use.
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLoadBalancer(String value) {
        this.loadBalancer = value;
    }

    /**
     * The latency warning level.
     * @return Long
     */
    public Long getLatencyWarning() {
        return latencyWarning;
    }

    /**
     * The latency warning level.
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setLatencyWarning(Long value) {
        this.latencyWarning = value;
    }

    /**
     * The maximum event queue size.
     * @return Integer
     */
    public Integer getMaxEventQueueSize() {
        return maxEventQueueSize;
    }

    /**
     * The maximum event queue size.
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setMaxEventQueueSize(Integer value) {
        // Null is accepted and replaces the 131072 default.
        this.maxEventQueueSize = value;
    }

    /**
     * Gets the value of the name property.
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

}
