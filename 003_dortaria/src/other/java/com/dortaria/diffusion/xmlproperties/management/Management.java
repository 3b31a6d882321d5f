package com.dortaria.diffusion.xmlproperties.management;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PortXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Java class for management complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "management", propOrder = {
    "host",
    "registryPort",
    "connectionPort",
    "registerTopics",
    "users"
})
@XmlRootElement(name = "management")
public class Management {

    // There is no @XmlElement here, but FIELD access still maps this field as the element "host".
    // It is null when absent.
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String host;

    // PortXmlAdapter converts the text. The default 1099 must match the initializer.
    @XmlElement(name = "registry-port", type = String.class, defaultValue = "1099")
    @XmlJavaTypeAdapter(PortXmlAdapter.class)
    protected Integer registryPort;

    // The default 1100 must match the initializer.
    @XmlElement(name = "connection-port", type = String.class, defaultValue = "1100")
    @XmlJavaTypeAdapter(PortXmlAdapter.class)
    protected Integer connectionPort;

    @XmlElement(name = "register-topics", type = String.class, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean registerTopics;

    // This has no initializer, so getUsers() can return null, unlike Users.getUsers().
    @XmlElement(required = true)
    protected Users users;

    // This attribute has no initializer, so isEnabled() returns null when it is absent.
    @XmlAttribute(name = "enabled", required = true)
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean enabled;

    {
        // These run before unmarshalling and cover absent elements. The values must equal the
        // defaultValue strings on their fields.
        registryPort = 1099;
        connectionPort = 1100;
        registerTopics = false;
    }

    /**
     * Gets the value of the host property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHost() {
        return host;
    }

    /**
     * Sets the value of the host property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHost(String value) {
        this.host = value;
    }

    /**
     * Gets the value of the registryPort property.
     * 
     * @return
     *     possible object is
     *     {@link Integer}
     *     
     */
    public Integer getRegistryPort() {
        return registryPort;
    }

    /**
     * Sets the value of the registryPort property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer}
     *     
     */
    public void setRegistryPort(Integer value) {
        this.registryPort = value;
    }

    /**
     * Gets the value of the connectionPort property.
     * 
     * @return
     *     possible object is
     *     {@link Integer}
     *     
     */
    public Integer getConnectionPort() {
        return connectionPort;
    }

    /**
     * Sets the value of the connectionPort property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer}
     *     
     */
    public void setConnectionPort(Integer value) {
        this.connectionPort = value;
    }

    /**
     * Gets the value of the registerTopics property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean}
     *     
     */
    public Boolean isRegisterTopics() {
        return registerTopics;
    }

    /**
     * Sets the value of the registerTopics property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean}
     *     
     */
    public void setRegisterTopics(Boolean value) {
        this.registerTopics = value;
    }

    /**
     * Gets the value of the users property.
     * 
     * @return
     *     possible object is
     *     {@link Users }
     *     
     */
    public Users getUsers() {
        return users;
    }

    /**
     * Sets the value of the users property.
     * 
     * @param value
     *     allowed object is
     *     {@link Users }
     *     
     */
    public void setUsers(Users value) {
        this.users = value;
    }

    /**
     * Gets the value of the enabled property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean}
     *     
     */
    public Boolean isEnabled() {
        // This may be null, so unboxing the result can throw.
        return enabled;
    }

    /**
     * Sets the value of the enabled property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean}
     *     
     */
    public void setEnabled(Boolean value) {
        this.enabled = value;
    }

}
