package com.dortaria.diffusion.xmlproperties.replication;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.IntXmlAdapter;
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
 * <p>Java class for replication complex type.
 * <p>The following schema fragment specifies the expected content contained
 * within this class.
 * <pre>
 * &lt;complexType name="replication">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;all>
 *         &lt;element name="provider" type="{http://www.w3.org/2001/XMLSchema}token"/>
 *         &lt;element name="connector" type="{http://www.w3.org/2001/XMLSchema}token" minOccurs="0"/>
 *         &lt;element name="external-host" type="{http://www.w3.org/2001/XMLSchema}token" minOccurs="0"/>
 *         &lt;element name="external-port" type="{http://www.w3.org/2001/XMLSchema}token" minOccurs="0"/>
 *         &lt;element name="quorum" type="{http://www.w3.org/2001/XMLSchema}token" minOccurs="0"/>
 *         &lt;element name="sessionReplication" type="sessionReplication"/>
 *         &lt;element name="topicReplication" type="topicReplication"/>
 *         &lt;element name="configurationReplication" type="configurationReplication" minOccurs="0"/>
 *       &lt;/all>
 *       &lt;attribute name="kubernetes-enabled" type="{http://www.w3.org/2001/XMLSchema}token" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "replication", propOrder = {

})
@XmlRootElement(name = "replication")
public class Replication {

    // The empty propOrder matches xs:all, so child elements may come in any order. provider is the
    // one required token, but a missing element still leaves null unless a schema validates the
    // input.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String provider;

    // There is no @XmlElement, so the optional element name is the field name, "connector". It is
    // null when absent.
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String connector;

    // The element name is set explicitly because the field name differs from "external-host".
    @XmlElement(name = "external-host")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String externalHost;

    // There is no initializer or default, so this stays null when external-port is absent. type =
    // String.class marks the adapter's XML-side type for the Integer field.
    @XmlElement(name = "external-port", type = String.class)
    @XmlJavaTypeAdapter(PortXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer externalPort;

    // The element is "quorum", taken from the field name. It is read through IntXmlAdapter rather
    // than PortXmlAdapter, and stays null when absent.
    @XmlElement(type = String.class)
    @XmlJavaTypeAdapter(IntXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer quorum;

    // The element name is the camelCase field name "sessionReplication", not a hyphenated form. It
    // is required by schema, but is null if omitted.
    @XmlElement(required = true)
    protected SessionReplication sessionReplication;

    // The element name is "topicReplication". The required rule and the null-on-omission behaviour
    // match sessionReplication.
    @XmlElement(required = true)
    protected TopicReplication topicReplication;

    // With no annotation this binds the optional element "configurationReplication". It is null
    // when absent.
    protected ConfigurationReplication configurationReplication;

    // The optional attribute is named "kubernetes-enabled". The field stays null when the
    // attribute is left out.
    @XmlAttribute(name = "kubernetes-enabled")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean kubernetesEnabled;

    /**
     * Gets the value of the provider property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getProvider() {
        return provider;
    }

    /**
     * Sets the value of the provider property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setProvider(String value) {
        this.provider = value;
    }

    /**
     * Gets the value of the connector property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getConnector() {
        return connector;
    }

    /**
     * Sets the value of the connector property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setConnector(String value) {
        this.connector = value;
    }

    /**
     * Gets the value of the externalHost property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getExternalHost() {
        return externalHost;
    }

    /**
     * Sets the value of the externalHost property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setExternalHost(String value) {
        this.externalHost = value;
    }

    /**
     * Gets the value of the externalPort property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getExternalPort() {
        return externalPort;
    }

    /**
     * Sets the value of the externalPort property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setExternalPort(Integer value) {
        this.externalPort = value;
    }

    /**
     * Gets the value of the quorum property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getQuorum() {
        return quorum;
    }

    /**
     * Sets the value of the quorum property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setQuorum(Integer value) {
        this.quorum = value;
    }

    /**
     * Gets the value of the sessionReplication property.
     *
     * @return
     *     possible object is
     *     {@link SessionReplication }
     *
     */
    public SessionReplication getSessionReplication() {
        return sessionReplication;
    }

    /**
     * Sets the value of the sessionReplication property.
     *
     * @param value
     *     allowed object is
     *     {@link SessionReplication }
     *
     */
    public void setSessionReplication(SessionReplication value) {
        this.sessionReplication = value;
    }

    /**
     * Gets the value of the topicReplication property.
     *
     * @return
     *     possible object is
     *     {@link TopicReplication }
     *
     */
    public TopicReplication getTopicReplication() {
        return topicReplication;
    }

    /**
     * Sets the value of the topicReplication property.
     *
     * @param value
     *     allowed object is
     *     {@link TopicReplication }
     *
     */
    public void setTopicReplication(TopicReplication value) {
        this.topicReplication = value;
    }

    /**
     * Gets the value of the configurationReplication property.
     *
     * @return
     *     possible object is
     *     {@link ConfigurationReplication }
     *
     */
    public ConfigurationReplication getConfigurationReplication() {
        return configurationReplication;
    }

    /**
     * Sets the value of the configurationReplication property.
     *
     * @param value
     *     allowed object is
     *     {@link ConfigurationReplication }
     *
     */
    public void setConfigurationReplication(ConfigurationReplication value) {
        this.configurationReplication = value;
    }

    /**
     * Gets the value of the kubernetesEnabled property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isKubernetesEnabled() {
        // Null means the attribute was not given. Check for it before unboxing.
        return kubernetesEnabled;
    }

    /**
     * Sets the value of the kubernetesEnabled property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setKubernetesEnabled(Boolean value) {
        this.kubernetesEnabled = value;
    }

}
