package com.dortaria.diffusion.xmlproperties.connectors;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.LongBytesXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PortXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PositiveNonZeroIntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for connector.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;complexType name="connector">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="required" type="boolean" default="true" minOccurs="0"/>
 *         &lt;element name="host" type="string" minOccurs="0"/>
 *         &lt;element name="port" type="port"/>
 *         &lt;element name="backlog" type="positive-non-zero-int" default="1000" minOccurs="0"/>
 *         &lt;element name="socket-conditioning" type="socket-conditioning"/>
 *         &lt;element name="max-queued-bytes" type="long-bytes" default="9223372036854775807" minOccurs="0"/>
 *         &lt;element name="web-server" type="string" default="default" minOccurs="0"/>
 *         &lt;element name="validation-policy-file" type="string" minOccurs="0"/>
 *         &lt;element name="key-store" type="key-store-definition" minOccurs="0"/>
 *         &lt;element name="queue-definition" type="string" minOccurs="0"/>
 *         &lt;element ref="reconnect" minOccurs="0"/>
 *         &lt;element name="ignore-errors-from" type="ignore-errors-from" minOccurs="0"/>
 *         &lt;element name="thread-pool-definition" type="string" minOccurs="0"/>
 *         &lt;element name="selector-thread-pool-definition" type="string" minOccurs="0"/>
 *         &lt;element name="system-ping-frequency" type="millis" minOccurs="0"/>
 *         &lt;element name="proxy-protocol" type="proxyProtocol" default="NONE" minOccurs="0"/>
 *         &lt;element name="connection-timeout" type="millis" minOccurs="0"/>
 *         &lt;element name="compression-schemes" type="compression-schemes" minOccurs="0"/>
 *         &lt;element name="start-conditions" type="start-condition-list" minOccurs="0"/>
 *         &lt;element ref="protocols" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="string" />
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

    // The empty propOrder lets child elements appear in any order. For each defaulted field,
    // defaultValue covers an element that is present but empty, while the field initializer covers
    // an absent element. The two must always name the same value, and both here give true.
    @XmlElement(type = String.class, defaultValue = "true")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Boolean required = true;
    // Optional. It stays null when the host element is absent, since no initializer is given.
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String host;
    // required = true shapes the schema but is not checked by plain unmarshalling. Port can still
    // be null unless the unmarshaller validates against the schema.
    @XmlElement(required = true, type = String.class)
    @XmlJavaTypeAdapter(PortXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer port;
    // The default 1000 is written twice, in defaultValue and in the initializer. Change both
    // together.
    @XmlElement(type = String.class, defaultValue = "1000")
    @XmlJavaTypeAdapter(PositiveNonZeroIntXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer backlog = 1000;
    // This is required like port, yet no instance is created by default. getSocketConditioning
    // returns null unless the element is present or a value is set.
    @XmlElement(name = "socket-conditioning", required = true)
    protected SocketConditioning socketConditioning;
    // The default 9223372036854775807 is Long.MAX_VALUE written as text. The initializer and
    // defaultValue must stay equal.
    @XmlElement(name = "max-queued-bytes", type = String.class,
            defaultValue = "9223372036854775807")
    @XmlJavaTypeAdapter(LongBytesXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Long maxQueuedBytes = Long.MAX_VALUE;
    // No type = String.class is needed because the field is already a String, but the text still
    // passes through StringXmlAdapter. The default is the literal word default, set in both
    // places.
    @XmlElement(name = "web-server", defaultValue = "default")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String webServer = "default";
    // Each plain string reference here is null when its element is absent. Nothing in this class
    // supplies a fallback for it.
    @XmlElement(name = "validation-policy-file")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String validationPolicyFile;
    // A nested element that is null when absent. Readers must check it before calling getFile or
    // isMandatory.
    @XmlElement(name = "key-store")
    protected KeyStoreDefinition keyStore;
    @XmlElement(name = "queue-definition")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String queueDefinition;
    // With field access and no annotation, this maps to a child element named after the field,
    // reconnect, matching the ref in the schema. It is null when absent.
    protected Reconnect reconnect;
    @XmlElement(name = "ignore-errors-from")
    protected IgnoreErrorsFrom ignoreErrorsFrom;
    @XmlElement(name = "thread-pool-definition")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String threadPoolDefinition;
    @XmlElement(name = "selector-thread-pool-definition")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String selectorThreadPoolDefinition;
    // Both timing fields go through MillisXmlAdapter and carry no default. Null means the element
    // was absent.
    @XmlElement(name = "system-ping-frequency", type = String.class)
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Long systemPingFrequency;
    // No adapter is used, so the text must match a constant name exactly, NONE or HA_PROXY. The
    // initializer supplies NONE when the element is absent.
    @XmlElement(name = "proxy-protocol", defaultValue = "NONE")
    @XmlSchemaType(name = "token")
    protected ProxyProtocol proxyProtocol = ProxyProtocol.NONE;
    @XmlElement(name = "connection-timeout", type = String.class)
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Long connectionTimeout;
    // Null when the element is absent, unlike the list inside it, which is created on demand.
    @XmlElement(name = "compression-schemes")
    protected CompressionSchemes compressionSchemes;
    @XmlElement(name = "start-conditions")
    protected StartConditionList startConditions;
    // Like reconnect, this is mapped by field name to a protocols element and is null when absent.
    protected Protocols protocols;
    // This is the only attribute on a connector. Its required flag is not enforced without schema
    // validation, so getName may return null.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    /**
     * Gets the value of the required property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isRequired() {
        // Returns the boxed value. Callers unboxing it get a NullPointerException if
        // setRequired(null) was called.
        return required;
    }

    /**
     * Sets the value of the required property.
     * 
     * @param value
     *            allowed object is {@link Boolean }
     * 
     */
    public void setRequired(Boolean value) {
        // Passing null clears the value, and the default true is not restored.
        this.required = value;
    }

    /**
     * Gets the value of the host property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getHost() {
        return host;
    }

    /**
     * Sets the value of the host property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setHost(String value) {
        this.host = value;
    }

    /**
     * Gets the value of the port property.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getPort() {
        return port;
    }

    /**
     * Sets the value of the port property.
     * 
     * @param value
     *            allowed object is {@link Integer }
     * 
     */
    public void setPort(Integer value) {
        this.port = value;
    }

    /**
     * Gets the value of the backlog property.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getBacklog() {
        return backlog;
    }

    /**
     * Sets the value of the backlog property.
     * 
     * @param value
     *            allowed object is {@link Integer }
     * 
     */
    public void setBacklog(Integer value) {
        // Stores the value as given without any range check. Only XML text passes through
        // PositiveNonZeroIntXmlAdapter.
        this.backlog = value;
    }

    /**
     * Gets the value of the socketConditioning property.
     * 
     * @return possible object is {@link SocketConditioning }
     * 
     */
    public SocketConditioning getSocketConditioning() {
        return socketConditioning;
    }

    /**
     * Sets the value of the socketConditioning property.
     * 
     * @param value
     *            allowed object is {@link SocketConditioning }
     * 
     */
    public void setSocketConditioning(SocketConditioning value) {
        this.socketConditioning = value;
    }

    /**
     * Gets the value of the maxQueuedBytes property.
     * 
     * @return possible object is {@link Long }
     * 
     */
    public Long getMaxQueuedBytes() {
        return maxQueuedBytes;
    }

    /**
     * Sets the value of the maxQueuedBytes property.
     * 
     * @param value
     *            allowed object is {@link Long }
     * 
     */
    public void setMaxQueuedBytes(Long value) {
        // Null clears the field, and the Long.MAX_VALUE default is not restored.
        this.maxQueuedBytes = value;
    }

    /**
     * Gets the value of the webServer property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getWebServer() {
        return webServer;
    }

    /**
     * Sets the value of the webServer property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setWebServer(String value) {
        this.webServer = value;
    }

    /**
     * Gets the value of the validationPolicyFile property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getValidationPolicyFile() {
        return validationPolicyFile;
    }

    /**
     * Sets the value of the validationPolicyFile property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setValidationPolicyFile(String value) {
        this.validationPolicyFile = value;
    }

    /**
     * Gets the value of the keyStore property.
     * 
     * @return possible object is {@link KeyStoreDefinition }
     * 
     */
    public KeyStoreDefinition getKeyStore() {
        return keyStore;
    }

    /**
     * Sets the value of the keyStore property.
     * 
     * @param value
     *            allowed object is {@link KeyStoreDefinition }
     * 
     */
    public void setKeyStore(KeyStoreDefinition value) {
        this.keyStore = value;
    }

    /**
     * Gets the value of the queueDefinition property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getQueueDefinition() {
        return queueDefinition;
    }

    /**
     * Sets the value of the queueDefinition property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setQueueDefinition(String value) {
        this.queueDefinition = value;
    }

    /**
     * Gets the value of the reconnect property.
     * 
     * @return possible object is {@link Reconnect }
     * 
     */
    public Reconnect getReconnect() {
        return reconnect;
    }

    /**
     * Sets the value of the reconnect property.
     * 
     * @param value
     *            allowed object is {@link Reconnect }
     * 
     */
    public void setReconnect(Reconnect value) {
        this.reconnect = value;
    }

    /**
     * Gets the value of the ignoreErrorsFrom property.
     * 
     * @return possible object is {@link IgnoreErrorsFrom }
     * 
     */
    public IgnoreErrorsFrom getIgnoreErrorsFrom() {
        return ignoreErrorsFrom;
    }

    /**
     * Sets the value of the ignoreErrorsFrom property.
     * 
     * @param value
     *            allowed object is {@link IgnoreErrorsFrom }
     * 
     */
    public void setIgnoreErrorsFrom(IgnoreErrorsFrom value) {
        this.ignoreErrorsFrom = value;
    }

    /**
     * Gets the value of the threadPoolDefinition property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getThreadPoolDefinition() {
        return threadPoolDefinition;
    }

    /**
     * Sets the value of the threadPoolDefinition property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setThreadPoolDefinition(String value) {
        this.threadPoolDefinition = value;
    }

    /**
     * Gets the value of the selectorThreadPoolDefinition property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSelectorThreadPoolDefinition() {
        return selectorThreadPoolDefinition;
    }

    /**
     * Sets the value of the selectorThreadPoolDefinition property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setSelectorThreadPoolDefinition(String value) {
        this.selectorThreadPoolDefinition = value;
    }

    /**
     * Gets the value of the systemPingFrequency property.
     * 
     * @return possible object is {@link Long }
     * 
     */
    public Long getSystemPingFrequency() {
        return systemPingFrequency;
    }

    /**
     * Sets the value of the systemPingFrequency property.
     * 
     * @param value
     *            allowed object is {@link Long }
     * 
     */
    public void setSystemPingFrequency(Long value) {
        this.systemPingFrequency = value;
    }

    /**
     * Gets the value of the proxyProtocol property.
     * 
     * @return possible object is {@link ProxyProtocol }
     * 
     */
    public ProxyProtocol getProxyProtocol() {
        return proxyProtocol;
    }

    /**
     * Sets the value of the proxyProtocol property.
     * 
     * @param value
     *            allowed object is {@link ProxyProtocol }
     * 
     */
    public void setProxyProtocol(ProxyProtocol value) {
        // Null is accepted and replaces the NONE default.
        this.proxyProtocol = value;
    }

    /**
     * Gets the value of the connectionTimeout property.
     * 
     * @return possible object is {@link Long }
     * 
     */
    public Long getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * Sets the value of the connectionTimeout property.
     * 
     * @param value
     *            allowed object is {@link Long }
     * 
     */
    public void setConnectionTimeout(Long value) {
        this.connectionTimeout = value;
    }

    /**
     * Gets the value of the compressionSchemes property.
     * 
     * @return possible object is {@link CompressionSchemes }
     * 
     */
    public CompressionSchemes getCompressionSchemes() {
        // May return null, so check before calling getCompressionSchemes on the result.
        return compressionSchemes;
    }

    /**
     * Sets the value of the compressionSchemes property.
     * 
     * @param value
     *            allowed object is {@link CompressionSchemes }
     * 
     */
    public void setCompressionSchemes(CompressionSchemes value) {
        this.compressionSchemes = value;
    }

    /**
     * Gets the value of the startConditions property.
     * 
     * @return possible object is {@link StartConditionList }
     * 
     */
    public StartConditionList getStartConditions() {
        return startConditions;
    }

    /**
     * Sets the value of the startConditions property.
     * 
     * @param value
     *            allowed object is {@link StartConditionList }
     * 
     */
    public void setStartConditions(StartConditionList value) {
        this.startConditions = value;
    }

    /**
     * Gets the value of the protocols property.
     * 
     * @return possible object is {@link Protocols }
     * 
     */
    public Protocols getProtocols() {
        return protocols;
    }

    /**
     * Sets the value of the protocols property.
     * 
     * @param value
     *            allowed object is {@link Protocols }
     * 
     */
    public void setProtocols(Protocols value) {
        this.protocols = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setName(String value) {
        this.name = value;
    }

}
