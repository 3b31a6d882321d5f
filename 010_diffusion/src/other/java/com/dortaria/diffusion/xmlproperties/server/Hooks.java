package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for hooks complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "hooks", propOrder = {

})
public class Hooks {

    // The empty propOrder leaves the two hooks unordered, so either may come first in the XML.
    // Both are optional and stay null when absent, and their text passes through StringXmlAdapter
    // on both read and write.
    @XmlElement(name = "startup-hook")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String startupHook;
    @XmlElement(name = "shutdown-hook")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String shutdownHook;

    /**
     * Gets the value of the startupHook property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getStartupHook() {
        return startupHook;
    }

    /**
     * Sets the value of the startupHook property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setStartupHook(String value) {
        this.startupHook = value;
    }

    /**
     * Gets the value of the shutdownHook property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getShutdownHook() {
        return shutdownHook;
    }

    /**
     * Sets the value of the shutdownHook property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setShutdownHook(String value) {
        this.shutdownHook = value;
    }

}
