package com.dortaria.diffusion.xmlproperties.management;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PortXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for management complex type.
 * <p>The following schema fragment specifies the expected content contained
 * within this class.
 * <pre>
 * &lt;complexType name="management">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;all>
 *         &lt;element name="host" type="{http://www.w3.org/2001/XMLSchema}token" minOccurs="0"/>
 *         &lt;element name="registry-port" type="{http://www.w3.org/2001/XMLSchema}token" default="1099" minOccurs="0"/>
 *         &lt;element name="connection-port" type="{http://www.w3.org/2001/XMLSchema}token" default="1100" minOccurs="0"/>
 *         &lt;element name="key-store" type="key-store-definition" minOccurs="0"/>
 *       &lt;/all>
 *       &lt;attribute name="enabled" use="required" type="{http://www.w3.org/2001/XMLSchema}token" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "management", propOrder = {

})
@XmlRootElement(name = "management")
public class Management {

    // There is no @XmlElement, yet field access still binds this field as the optional element
    // "host". It is null when absent.
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String host;

    // type = String.class tells JAXB the XML side is the adapter's String form while the field
    // holds an Integer. defaultValue only records the schema default. The initializer is what
    // leaves 1099 when the element is absent, so change both together.
    @XmlElement(name = "registry-port", type = String.class, defaultValue = "1099")
    @XmlJavaTypeAdapter(PortXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer registryPort = 1099;

    // This pairs like registryPort. 1100 appears in both defaultValue and the initializer and must
    // stay in step.
    @XmlElement(name = "connection-port", type = String.class, defaultValue = "1100")
    @XmlJavaTypeAdapter(PortXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer connectionPort = 1100;

    // The key-store element is optional and stays null when absent. KeyStoreDefinition has no root
    // annotation, so it is read only here.
    @XmlElement(name = "key-store")
    protected KeyStoreDefinition keyStore;

    // enabled is an attribute on management, not a child element. required = true does not by
    // itself stop unmarshalling, so a missing attribute leaves null.
    @XmlAttribute(name = "enabled", required = true)
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean enabled;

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
     *     {@link Integer }
     *
     */
    public Integer getRegistryPort() {
        // Without a registry-port element or a setter call, this is the 1099 from the initializer.
        return registryPort;
    }

    /**
     * Sets the value of the registryPort property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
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
     *     {@link Integer }
     *
     */
    public Integer getConnectionPort() {
        // Without a connection-port element or a setter call, this is the 1100 from the
        // initializer.
        return connectionPort;
    }

    /**
     * Sets the value of the connectionPort property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setConnectionPort(Integer value) {
        this.connectionPort = value;
    }

    /**
     * Gets the value of the keyStore property.
     *
     * @return
     *     possible object is
     *     {@link KeyStoreDefinition }
     *
     */
    public KeyStoreDefinition getKeyStore() {
        return keyStore;
    }

    /**
     * Sets the value of the keyStore property.
     *
     * @param value
     *     allowed object is
     *     {@link KeyStoreDefinition }
     *
     */
    public void setKeyStore(KeyStoreDefinition value) {
        this.keyStore = value;
    }

    /**
     * Gets the value of the enabled property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isEnabled() {
        // Returns Boolean, not boolean. It is null when the attribute was missing, and unboxing
        // that null throws NullPointerException.
        return enabled;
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
