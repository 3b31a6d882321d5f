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
 * This is the only root element shown here, so a management document can be unmarshalled straight
 * into this class. Fields are bound and elements may come in any order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "management", propOrder = {

})
@XmlRootElement(name = "management")
public class Management {

    // With field access, this unannotated field still binds as an optional "host" element. It has
    // no default and stays null when absent.
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String host;

    // Both port initializers mirror their defaultValue, because an absent element leaves the
    // initializer in place.
    @XmlElement(name = "registry-port", type = String.class, required = false, defaultValue = "1099")
    @XmlJavaTypeAdapter(PortXmlAdapter.class)
    protected Integer registryPort = 1099;

    @XmlElement(name = "connection-port", type = String.class, required = false, defaultValue = "1100")
    @XmlJavaTypeAdapter(PortXmlAdapter.class)
    protected Integer connectionPort = 1100;

    @XmlElement(name = "register-topics", type = String.class, required = false, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean registerTopics = false;

    // Users has no initializer, so a missing element gives null despite required = true, unless a
    // schema validates the input.
    @XmlElement(required = true)
    protected Users users;

    // enabled is a required attribute with no initializer. When absent it is null, and unboxing
    // isEnabled would throw NullPointerException.
    @XmlAttribute(name = "enabled", required = true)
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean enabled;

    /**
     * Gets the value of the host property.
     */
    public String getHost() {
        return host;
    }

    /**
     * Sets the value of the host property.
     */
    public void setHost(String value) {
        this.host = value;
    }

    /**
     * Gets the value of the registryPort property.
     */
    public Integer getRegistryPort() {
        return registryPort;
    }

    /**
     * Sets the value of the registryPort property.
     */
    public void setRegistryPort(Integer value) {
        this.registryPort = value;
    }

    /**
     * Gets the value of the connectionPort property.
     */
    public Integer getConnectionPort() {
        return connectionPort;
    }

    /**
     * Sets the value of the connectionPort property.
     */
    public void setConnectionPort(Integer value) {
        this.connectionPort = value;
    }

    /**
     * Gets the value of the registerTopics property.
     */
    public Boolean isRegisterTopics() {
        return registerTopics;
    }

    /**
     * Sets the value of the registerTopics property.
     */
    public void setRegisterTopics(Boolean value) {
        this.registerTopics = value;
    }

    /**
     * Gets the value of the users property.
     */
    public Users getUsers() {
        return users;
    }

    /**
     * Sets the value of the users property.
     */
    public void setUsers(Users value) {
        this.users = value;
    }

    /**
     * Gets the value of the enabled property.
     */
    public Boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the value of the enabled property.
     */
    public void setEnabled(Boolean value) {
        this.enabled = value;
    }

}
