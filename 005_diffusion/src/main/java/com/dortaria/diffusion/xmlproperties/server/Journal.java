package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The empty propOrder lets the three child elements appear in any order, each at most once;
 * enabled is an attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "journal", propOrder = {

})
public class Journal {

    // All three string elements are optional and stay null when absent; none has a default.
    @XmlElement(name = "config-directory")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String configDirectory;
    @XmlElement(name = "config-file")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String configFile;
    @XmlElement(name = "session-properties")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String sessionProperties;
    @XmlAttribute(name = "enabled")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean enabled;

    /**
     * Gets the value of the configDirectory property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConfigDirectory() {
        return configDirectory;
    }

    /**
     * Sets the value of the configDirectory property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConfigDirectory(String value) {
        this.configDirectory = value;
    }

    /**
     * Gets the value of the configFile property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConfigFile() {
        return configFile;
    }

    /**
     * Sets the value of the configFile property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConfigFile(String value) {
        this.configFile = value;
    }

    /**
     * Gets the value of the sessionProperties property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSessionProperties() {
        return sessionProperties;
    }

    /**
     * Sets the value of the sessionProperties property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSessionProperties(String value) {
        this.sessionProperties = value;
    }

    /**
     * Gets the value of the enabled property.
     * 
     */
    public boolean isEnabled() {
        // Unlike GeoIp and Persistence, the fallback here is "false", so an absent attribute gives
        // whatever BooleanXmlAdapter makes of "false". setEnabled(null) brings this default back.
        if (enabled == null) {
            return new BooleanXmlAdapter().unmarshal("false");
        } else {
            return enabled;
        }
    }

    /**
     * Sets the value of the enabled property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setEnabled(Boolean value) {
        this.enabled = value;
    }

}
