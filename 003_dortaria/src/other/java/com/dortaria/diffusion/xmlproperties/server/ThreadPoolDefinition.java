/*
 * Binds one named thread-pool-definition: a name attribute, three required pool sizes, a
 * keep-alive, a priority, an optional listener element and an optional rejection handler class
 * name. Sizes pass through PositiveIntXmlAdapter, keep-alive through MillisXmlAdapter and priority
 * through ThreadPriorityXmlAdapter. ThreadPools holds a list of these, one per element.
 */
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
 * propOrder lists only the seven child elements; name is an attribute, so it is left out of the
 * order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "thread-pool-definition", propOrder = {
    "coreSize",
    "maxSize",
    "queueSize",
    "keepAlive",
    "priority",
    "threadPoolListener",
    "rejectionHandlerClass"
})
public class ThreadPoolDefinition {

    // The three sizes have no initializers, so each is null when its element is missing and the
    // document is not validated.
    @XmlElement(name = "core-size", required = true, type = String.class)
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    protected Integer coreSize;
    @XmlElement(name = "max-size", required = true, type = String.class)
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    protected Integer maxSize;
    @XmlElement(name = "queue-size", required = true, type = String.class)
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    protected Integer queueSize;
    // Keep-alive defaults to 0L and priority to 5 when their elements are absent; the long literal
    // is needed for the boxed Long field.
    @XmlElement(name = "keep-alive", type = String.class, defaultValue = "0")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long keepAlive = 0L;
    @XmlElement(type = String.class, defaultValue = "5")
    @XmlJavaTypeAdapter(ThreadPriorityXmlAdapter.class)
    protected Integer priority = 5;
    // Unmarshalled into a ThreadPoolListener when a thread-pool-listener child is present, and
    // null otherwise.
    @XmlElement(name = "thread-pool-listener")
    protected ThreadPoolListener threadPoolListener;
    @XmlElement(name = "rejection-handler-class")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String rejectionHandlerClass;
    // Read from the name attribute on the thread-pool-definition element rather than from a child
    // element, passing through StringXmlAdapter.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    public Integer getCoreSize() {
        return coreSize;
    }

    public void setCoreSize(Integer coreSize) {
        this.coreSize = coreSize;
    }

    public Integer getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(Integer maxSize) {
        this.maxSize = maxSize;
    }

    public Integer getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(Integer queueSize) {
        this.queueSize = queueSize;
    }

    // Returns a boxed Long; callers that unbox it must guard against a null stored through the
    // setter.
    public Long getKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(Long keepAlive) {
        this.keepAlive = keepAlive;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public ThreadPoolListener getThreadPoolListener() {
        return threadPoolListener;
    }

    public void setThreadPoolListener(ThreadPoolListener threadPoolListener) {
        this.threadPoolListener = threadPoolListener;
    }

    public String getRejectionHandlerClass() {
        return rejectionHandlerClass;
    }

    public void setRejectionHandlerClass(String rejectionHandlerClass) {
        this.rejectionHandlerClass = rejectionHandlerClass;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
