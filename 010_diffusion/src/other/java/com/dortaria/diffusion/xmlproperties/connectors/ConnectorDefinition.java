package com.dortaria.diffusion.xmlproperties.connectors;

import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PortXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PositiveNonZeroIntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 
 *                 Definition of an individual connector.
 *             
 * 
 * <p>Java class for connector complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>&lt;complexType name="connector">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="type" type="connectorType" default="all"/>
 *         &lt;element name="api-type" type="connectorApiType" default="classic"/>
 *         &lt;element name="host" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="port" type="port"/>
 *         &lt;element name="acceptors" type="positiveNonZeroInt" default="2" minOccurs="0"/>
 *         &lt;element name="backlog" type="positiveNonZeroInt" default="1000" minOccurs="0"/>
 *         &lt;element name="socket-conditioning" type="socket-conditioning"/>
 *         &lt;element name="web-server" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="policy-file" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="validation-policy-file" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="key-store" type="key-store-definition" minOccurs="0"/>
 *         &lt;element name="queue-definition" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element ref="reconnect" minOccurs="0"/>
 *         &lt;element name="ignore-errors-from" type="ignore-errors-from" minOccurs="0"/>
 *         &lt;element name="thread-pool-definition" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="system-ping-frequency" type="millis" minOccurs="0"/>
 *         &lt;element name="fetch-policy" type="fetch-policy" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "connector", propOrder = {

})
public class ConnectorDefinition {

    /**
     * at path: /diffusion/connectors/connector
     */
    @XmlElement(defaultValue = "all")
    protected ConnectorType type = ConnectorType.ALL;
    /**
     * at path: /diffusion/connectors/connector
     */
    @XmlElement(name = "api-type", defaultValue = "classic")
    protected ConnectorApiType apiType = ConnectorApiType.CLASSIC;
    /**
     * at path: /diffusion/connectors/connector
     */
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String host;
    /**
     * at path: /diffusion/connectors/connector
     */
    @XmlElement(required = true, type = String.class)
    @XmlJavaTypeAdapter(PortXmlAdapter.class)
    protected Integer port;
    /**
     * at path: /diffusion/connectors/connector
     */
    @XmlElement(type = String.class, defaultValue = "2")
    @XmlJavaTypeAdapter(PositiveNonZeroIntXmlAdapter.class)
    protected Integer acceptors = 2;
    /**
     * at path: /diffusion/connectors/connector
     */
    @XmlElement(type = String.class, defaultValue = "1000")
    @XmlJavaTypeAdapter(PositiveNonZeroIntXmlAdapter.class)
    protected Integer backlog = 1000;
    /**
     * at path: /diffusion/connectors/connector
     */
    @XmlElement(name = "socket-conditioning", required = true)
    protected SocketConditioning socketConditioning;
    /**
     * at path: /diffusion/connectors/connector
     */
    @XmlElement(name = "web-server")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String webServer;
    /**
     * at path: /diffusion/connectors/connector
     */
    @XmlElement(name = "policy-file")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String policyFile;
    /**
     * at path: /diffusion/connectors/connector
     */
    @XmlElement(name = "validation-policy-file")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String validationPolicyFile;
    /**
     * at path: /diffusion/connectors/connector
     */
    @XmlElement(name = "key-store")
    protected KeyStoreDefinition keyStore;
    /**
     * at path: /diffusion/connectors/connector
     */
    @XmlElement(name = "queue-definition")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String queueDefinition;
    /**
     * at path: /diffusion/connectors/connector
     */
    protected Reconnect reconnect;
    /**
     * at path: /diffusion/connectors/connector
     */
    @XmlElement(name = "ignore-errors-from")
    protected IgnoreErrorsFrom ignoreErrorsFrom;
    /**
     * at path: /diffusion/connectors/connector
     */
    @XmlElement(name = "thread-pool-definition")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String threadPoolDefinition;
    /**
     * at path: /diffusion/connectors/connector
     */
    @XmlElement(name = "system-ping-frequency", type = String.class)
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long systemPingFrequency;
    /**
     * at path: /diffusion/connectors/connector
     */
    @XmlElement(name = "fetch-policy")
    protected FetchPolicy fetchPolicy;
    /**
     * at path: /diffusion/connectors/connector
     */
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    /**
     * Gets the value of the type property.
     * 
     * Value is owned by: /diffusion/connectors/connector
     * this property has a default value of {@link ConnectorType#ALL}
     * 
     * @return possible object is {@link ConnectorType }
     * 
     */
    public ConnectorType getType() {
        // The field initializer supplies ALL when the element is absent, because unmarshalling
        // only sets fields for elements it reads.
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector
     * this property has a default value of {@link ConnectorType#ALL}
     * 
     * @param value allowed object is {@link ConnectorType }
     * 
     */
    public void setType(final ConnectorType value) {
        // Null replaces the ALL default. getType then returns null.
        this.type = value;
    }

    /**
     * Gets the value of the apiType property.
     * 
     * Value is owned by: /diffusion/connectors/connector
     * this property has a default value of {@link ConnectorApiType#CLASSIC}
     * 
     * @return possible object is {@link ConnectorApiType }
     * 
     */
    public ConnectorApiType getApiType() {
        // CLASSIC comes from the field initializer when api-type is absent from the XML.
        return apiType;
    }

    /**
     * Sets the value of the apiType property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector
     * this property has a default value of {@link ConnectorApiType#CLASSIC}
     * 
     * @param value allowed object is {@link ConnectorApiType }
     * 
     */
    public void setApiType(final ConnectorApiType value) {
        // Null replaces the CLASSIC default rather than restoring it.
        this.apiType = value;
    }

    /**
     * Gets the value of the host property.
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getHost() {
        // Optional with no default. It is null when host was not configured.
        return host;
    }

    /**
     * Sets the value of the host property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setHost(final String value) {
        // Stored as given, including null.
        this.host = value;
    }

    /**
     * Gets the value of the port property.
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getPort() {
        // The XML text is converted by PortXmlAdapter. The element is marked required but has no
        // initializer, so this is null if never read or set.
        return port;
    }

    /**
     * Sets the value of the port property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @param value allowed object is {@link Integer }
     * 
     */
    public void setPort(final Integer value) {
        // Takes an Integer directly, so values set here do not pass through PortXmlAdapter.
        this.port = value;
    }

    /**
     * Gets the value of the acceptors property.
     * 
     * Value is owned by: /diffusion/connectors/connector
     * this property has a default value of {@link Integer#valueOf(String) 2}
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getAcceptors() {
        // This is 2 unless the XML gives acceptors, because the initializer runs before
        // unmarshalling.
        return acceptors;
    }

    /**
     * Sets the value of the acceptors property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector
     * this property has a default value of {@link Integer#valueOf(String) 2}
     * 
     * @param value allowed object is {@link Integer }
     * 
     */
    public void setAcceptors(final Integer value) {
        // Bypasses PositiveNonZeroIntXmlAdapter. Null replaces the default of 2.
        this.acceptors = value;
    }

    /**
     * Gets the value of the backlog property.
     * 
     * Value is owned by: /diffusion/connectors/connector
     * this property has a default value of {@link Integer#valueOf(String) 1000}
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getBacklog() {
        // This is 1000 from the initializer when backlog is absent. Configured text is converted
        // by PositiveNonZeroIntXmlAdapter.
        return backlog;
    }

    /**
     * Sets the value of the backlog property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector
     * this property has a default value of {@link Integer#valueOf(String) 1000}
     * 
     * @param value allowed object is {@link Integer }
     * 
     */
    public void setBacklog(final Integer value) {
        // Not checked here. Null or any int is stored as given.
        this.backlog = value;
    }

    /**
     * Gets the value of the socketConditioning property.
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @return possible object is {@link SocketConditioning }
     * 
     */
    public SocketConditioning getSocketConditioning() {
        // Required but without an initializer, so this is null if the element is absent. The
        // defaults in SocketConditioning apply only once an instance exists.
        return socketConditioning;
    }

    /**
     * Sets the value of the socketConditioning property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @param value allowed object is {@link SocketConditioning }
     * 
     */
    public void setSocketConditioning(final SocketConditioning value) {
        // Stored as given, including null.
        this.socketConditioning = value;
    }

    /**
     * Gets the value of the webServer property.
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getWebServer() {
        // Optional string, null when not configured.
        return webServer;
    }

    /**
     * Sets the value of the webServer property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setWebServer(final String value) {
        // Stored as given, including null.
        this.webServer = value;
    }

    /**
     * Gets the value of the policyFile property.
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getPolicyFile() {
        // Optional string, null when not configured.
        return policyFile;
    }

    /**
     * Sets the value of the policyFile property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setPolicyFile(final String value) {
        // Stored as given, including null.
        this.policyFile = value;
    }

    /**
     * Gets the value of the validationPolicyFile property.
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getValidationPolicyFile() {
        // Optional string, null when not configured.
        return validationPolicyFile;
    }

    /**
     * Sets the value of the validationPolicyFile property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setValidationPolicyFile(final String value) {
        // Stored as given, including null.
        this.validationPolicyFile = value;
    }

    /**
     * Gets the value of the keyStore property.
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @return possible object is {@link KeyStoreDefinition }
     * 
     */
    public KeyStoreDefinition getKeyStore() {
        // The key-store element is optional, so this is null when none is configured.
        return keyStore;
    }

    /**
     * Sets the value of the keyStore property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @param value allowed object is {@link KeyStoreDefinition }
     * 
     */
    public void setKeyStore(final KeyStoreDefinition value) {
        // Stored as given. Null means no key store.
        this.keyStore = value;
    }

    /**
     * Gets the value of the queueDefinition property.
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getQueueDefinition() {
        // Optional string, null when not configured.
        return queueDefinition;
    }

    /**
     * Sets the value of the queueDefinition property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setQueueDefinition(final String value) {
        // Stored as given, including null.
        this.queueDefinition = value;
    }

    /**
     * Gets the value of the reconnect property.
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @return possible object is {@link Reconnect }
     * 
     */
    public Reconnect getReconnect() {
        // Has no @XmlElement, so with field access the element name comes from the field name. It
        // is null when reconnect is absent.
        return reconnect;
    }

    /**
     * Sets the value of the reconnect property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @param value allowed object is {@link Reconnect }
     * 
     */
    public void setReconnect(final Reconnect value) {
        // Stored as given. Null means no reconnect settings.
        this.reconnect = value;
    }

    /**
     * Gets the value of the ignoreErrorsFrom property.
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @return possible object is {@link IgnoreErrorsFrom }
     * 
     */
    public IgnoreErrorsFrom getIgnoreErrorsFrom() {
        // Optional and null when absent.
        return ignoreErrorsFrom;
    }

    /**
     * Sets the value of the ignoreErrorsFrom property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @param value allowed object is {@link IgnoreErrorsFrom }
     * 
     */
    public void setIgnoreErrorsFrom(final IgnoreErrorsFrom value) {
        // Stored as given, including null.
        this.ignoreErrorsFrom = value;
    }

    /**
     * Gets the value of the threadPoolDefinition property.
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getThreadPoolDefinition() {
        // Optional string, null when not configured.
        return threadPoolDefinition;
    }

    /**
     * Sets the value of the threadPoolDefinition property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setThreadPoolDefinition(final String value) {
        // Stored as given, including null.
        this.threadPoolDefinition = value;
    }

    /**
     * Gets the value of the systemPingFrequency property.
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @return possible object is {@link Long }
     * 
     */
    public Long getSystemPingFrequency() {
        // Optional with no default. This is null when absent, otherwise the text converted by
        // MillisXmlAdapter.
        return systemPingFrequency;
    }

    /**
     * Sets the value of the systemPingFrequency property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @param value allowed object is {@link Long }
     * 
     */
    public void setSystemPingFrequency(final Long value) {
        // Takes a Long directly and does not go through MillisXmlAdapter.
        this.systemPingFrequency = value;
    }

    /**
     * Gets the value of the fetchPolicy property.
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @return possible object is {@link FetchPolicy }
     * 
     */
    public FetchPolicy getFetchPolicy() {
        // The fetch-policy element is optional, so this is null when none is configured.
        return fetchPolicy;
    }

    /**
     * Sets the value of the fetchPolicy property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @param value allowed object is {@link FetchPolicy }
     * 
     */
    public void setFetchPolicy(final FetchPolicy value) {
        // Stored as given, including null.
        this.fetchPolicy = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getName() {
        // Bound to the required name attribute. It is null if the attribute was missing or never
        // set.
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setName(final String value) {
        // Stored as given, including null.
        this.name = value;
    }

}
