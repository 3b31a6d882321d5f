/*
 * Binds the thread-pools element: inbound and outbound names, a background thread count, a
 * writer-selector count, and a list of thread-pool-definition children. Each child is unmarshalled
 * into a ThreadPoolDefinition. Field access lets JAXB write the fields directly, with adapters
 * turning element text into the typed values.
 */
package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.IntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PositiveIntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "thread-pools", propOrder = {
    "inbound",
    "outbound",
    "backgroundThreadSize",
    "writerSelectors",
    "threadPoolDefinitions"
})
public class ThreadPools {

    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String inbound;
    // With no @XmlElement, field access still binds this as an optional element named outbound.
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String outbound;
    // The initializer supplies 10 when the element is absent, because JAXB starts from a freshly
    // constructed instance; the annotation's defaultValue repeats 10 for the schema.
    @XmlElement(name = "background-thread-size", type = String.class, defaultValue = "10")
    @XmlJavaTypeAdapter(IntXmlAdapter.class)
    protected Integer backgroundThreadSize = 10;
    @XmlElement(name = "writer-selectors", type = String.class)
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    protected Integer writerSelectors;
    // Each repeated thread-pool-definition element becomes one list entry, in document order.
    @XmlElement(name = "thread-pool-definition", required = true)
    protected List<ThreadPoolDefinition> threadPoolDefinitions;

    public String getInbound() {
        return inbound;
    }

    public void setInbound(String inbound) {
        this.inbound = inbound;
    }

    public String getOutbound() {
        return outbound;
    }

    public void setOutbound(String outbound) {
        this.outbound = outbound;
    }

    public Integer getBackgroundThreadSize() {
        return backgroundThreadSize;
    }

    public void setBackgroundThreadSize(Integer backgroundThreadSize) {
        this.backgroundThreadSize = backgroundThreadSize;
    }

    public Integer getWriterSelectors() {
        return writerSelectors;
    }

    public void setWriterSelectors(Integer writerSelectors) {
        this.writerSelectors = writerSelectors;
    }

    // Creates the list lazily, so callers never get null and can add definitions through the
    // returned live list. There is no setter, so this is the only way to change the list from
    // Java.
    public List<ThreadPoolDefinition> getThreadPoolDefinitions() {
        if (threadPoolDefinitions == null) {
            threadPoolDefinitions = new ArrayList<ThreadPoolDefinition>();
        }
        return threadPoolDefinitions;
    }
}
