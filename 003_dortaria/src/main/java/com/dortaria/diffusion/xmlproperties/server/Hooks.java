package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The type information for hooks.
 * 
 * 
 *         The startup hook is a user-defined Java class that is run when a
 *         server starts.
 * 
 *         The shutdown hook is a user-defined Java class that is
 *         run when a server is orderly shutdown (e.g., via a CTRL-C
 *         signal or via the HTTP over Control stop message).
 *      
 *
 *
 * <p>Java class for hooks complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="hooks"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="startup-hook" minOccurs="0"&gt;
 *           &lt;simpleType&gt;
 *             &lt;restriction base="{}string"&gt;
 *               &lt;minLength value="1"/&gt;
 *             &lt;/restriction&gt;
 *           &lt;/simpleType&gt;
 *         &lt;/element&gt;
 *         &lt;element name="shutdown-hook" minOccurs="0"&gt;
 *           &lt;simpleType&gt;
 *             &lt;restriction base="{}string"&gt;
 *               &lt;minLength value="1"/&gt;
 *             &lt;/restriction&gt;
 *           &lt;/simpleType&gt;
 *         &lt;/element&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "hooks", propOrder = {
    "startupHook",
    "shutdownHook"
})
public class Hooks {

    // Optional; null when no startup-hook element is present. Only the class name is held here,
    // and loading and running it is left to the caller.
    @XmlElement(name = "startup-hook")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String startupHook;
    // Same as startupHook, for the class run at orderly shutdown.
    @XmlElement(name = "shutdown-hook")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String shutdownHook;

    /**
     * This is a user-defined hook class that is called at server startup.
     * @return String
     */
    public String getStartupHook() {
        // May be null, meaning no startup hook is configured.
        return startupHook;
    }

    /**
     * This is a user-defined hook class that is called at server startup.
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStartupHook(String value) {
        // Accepts any string. The schema's minLength of 1 is not checked here, so an empty name
        // can be set.
        this.startupHook = value;
    }

    /**
     * This is a user-defined hook class that is called at orderly server shutdown.
     * @return String
     */
    public String getShutdownHook() {
        // May be null, meaning no shutdown hook is configured.
        return shutdownHook;
    }

    /**
     * This is a user-defined hook class that is called at orderly server shutdown.
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setShutdownHook(String value) {
        this.shutdownHook = value;
    }

}
