/*
 * Maps a write-selectors element onto a thread priority, a selector count, a timeout, a
 * load-balancer string and a queue size, each converted from element text by its own adapter.
 * Every field except threadPriority and loadBalancer has an initializer, so an empty
 * write-selectors element yields size 1, timeout 4000 and queue size 1024.
 */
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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "write-selectors", propOrder = {
    "threadPriority",
    "size",
    "timeout",
    "loadBalancer",
    "queueSize"
})
public class WriteSelectors {

    // Has no initializer or defaultValue, so it stays null unless the element is given.
    @XmlElement(name = "thread-priority", type = String.class)
    @XmlJavaTypeAdapter(ThreadPriorityXmlAdapter.class)
    protected Integer threadPriority;
    // PositiveNonZeroIntXmlAdapter handles both this and queueSize. The Java defaults 1 and 1024
    // do not pass through it when no element is read.
    @XmlElement(type = String.class, defaultValue = "1")
    @XmlJavaTypeAdapter(PositiveNonZeroIntXmlAdapter.class)
    protected Integer size = 1;
    // The Long initializer must be the long literal 4000L to match the boxed type MillisXmlAdapter
    // produces.
    @XmlElement(type = String.class, defaultValue = "4000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long timeout = 4000L;
    @XmlElement(name = "load-balancer")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String loadBalancer;
    @XmlElement(name = "queue-size", type = String.class, defaultValue = "1024")
    @XmlJavaTypeAdapter(PositiveNonZeroIntXmlAdapter.class)
    protected Integer queueSize = 1024;

    // Returns a boxed Integer that may be null; unboxing it without a check throws
    // NullPointerException.
    public Integer getThreadPriority() {
        return threadPriority;
    }

    public void setThreadPriority(Integer threadPriority) {
        this.threadPriority = threadPriority;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public Long getTimeout() {
        return timeout;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    public String getLoadBalancer() {
        return loadBalancer;
    }

    public void setLoadBalancer(String loadBalancer) {
        this.loadBalancer = loadBalancer;
    }

    public Integer getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(Integer queueSize) {
        this.queueSize = queueSize;
    }
}
