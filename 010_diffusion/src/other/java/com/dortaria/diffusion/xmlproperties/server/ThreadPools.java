package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.IntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for thread-pools complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "thread-pools", propOrder = {
    "inbound",
    "outbound",
    "backgroundThreadSize",
    "threadPoolDefinitions"
})
public class ThreadPools {

    // propOrder fixes the marshalling order as inbound, outbound, background-thread-size, then the
    // thread-pool-definition list. It must name every bound field, so a renamed field needs its
    // entry changed too.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String inbound;
    // This has no @XmlElement, so it reads the outbound element by field name. It is optional and
    // null when absent.
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String outbound;
    // The default "10" must convert through IntXmlAdapter to the 10 that the constructor sets.
    @XmlElement(name = "background-thread-size", type = String.class, defaultValue = "10")
    @XmlJavaTypeAdapter(IntXmlAdapter.class)
    protected Integer backgroundThreadSize;
    @XmlElement(name = "thread-pool-definition", required = true)
    protected List<ThreadPoolDefinition> threadPoolDefinitions;

    // This covers the element being absent, where the annotation default is not applied. Keep it
    // equal to defaultValue.
    public ThreadPools() {
        backgroundThreadSize = 10;
    }

    /**
     * Gets the value of the inbound property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getInbound() {
        return inbound;
    }

    /**
     * Sets the value of the inbound property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setInbound(String value) {
        this.inbound = value;
    }

    /**
     * Gets the value of the outbound property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getOutbound() {
        return outbound;
    }

    /**
     * Sets the value of the outbound property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setOutbound(String value) {
        this.outbound = value;
    }

    /**
     * Gets the value of the backgroundThreadSize property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getBackgroundThreadSize() {
        return backgroundThreadSize;
    }

    /**
     * Sets the value of the backgroundThreadSize property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setBackgroundThreadSize(Integer value) {
        this.backgroundThreadSize = value;
    }

    /**
     * Gets the value of the threadPoolDefinitions property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the threadPoolDefinitions property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getThreadPoolDefinitions().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ThreadPoolDefinition }
     *
     *
     */
    public List<ThreadPoolDefinition> getThreadPoolDefinitions() {
        // The field is null until a thread-pool-definition element is read or this getter runs.
        // After that it is never null, and edits to the returned list change this object.
        if (threadPoolDefinitions == null) {
            threadPoolDefinitions = new ArrayList<ThreadPoolDefinition>();
        }
        return this.threadPoolDefinitions;
    }

}
