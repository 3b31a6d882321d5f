package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The empty propOrder lets startup-hook and shutdown-hook appear in either order in the XML, each
 * at most once.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "hooks", propOrder = {

})
public class Hooks {

    // Both hooks are optional. A missing element leaves the field null, and no default is supplied
    // for either one.
    @XmlElement(name = "startup-hook")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String startupHook;
    @XmlElement(name = "shutdown-hook")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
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
