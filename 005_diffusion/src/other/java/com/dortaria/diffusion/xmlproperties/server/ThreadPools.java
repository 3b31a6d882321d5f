package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.IntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for thread-pools complex type.
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "thread-pools", propOrder = {
    "inbound",
    "backgroundThreadSize",
    "threadPoolDefinitions"
})
public class ThreadPools {

    // This is required in the schema but has no initializer. It holds a string token, adapted by
    // StringXmlAdapter, and is null until set or unmarshalled.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String inbound;

    // The initializer of 10 covers an absent element and must match defaultValue "10". This field
    // is converted by IntXmlAdapter, not the PositiveIntXmlAdapter used for pool sizes.
    @XmlElement(name = "background-thread-size", type = String.class, defaultValue = "10")
    @XmlJavaTypeAdapter(IntXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer backgroundThreadSize = 10;

    // Each thread-pool-definition element becomes one entry. The list is created lazily by the
    // getter, and there is no setter.
    @XmlElement(name = "thread-pool-definition", required = true)
    protected List<ThreadPoolDefinition> threadPoolDefinitions;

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
        // The list is created on first access, so this getter never returns null. The returned
        // list is the live field, and changes to it change this object.
        if (threadPoolDefinitions == null) {
            threadPoolDefinitions = new ArrayList<ThreadPoolDefinition>();
        }
        return this.threadPoolDefinitions;
    }

}
