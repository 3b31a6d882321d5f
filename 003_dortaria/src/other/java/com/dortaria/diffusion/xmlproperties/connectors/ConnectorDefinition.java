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
 * propOrder fixes the element order on output and must list every element field by its Java name.
 * name is an attribute and is left out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "connector", propOrder = {
    "type",
    "host",
    "port",
    "acceptors",
    "backlog",
    "socketConditioning",
    "webServer",
    "policyFile",
    "validationPolicyFile",
    "keyStore",
    "queueDefinition",
    "reconnect",
    "ignoreErrorsFrom",
    "threadPoolDefinition",
    "systemPingFrequency",
    "fetchPolicy"
})
public class ConnectorDefinition {

    // type and host carry no XmlElement annotation, so their element names are the field names. An
    // absent element leaves the field null.
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String type;
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String host;
    // The XML form is a string, which PortXmlAdapter turns into an Integer. required marks the
    // schema only, so without schema validation a missing port leaves this null.
    @XmlElement(required = true, type = String.class)
    @XmlJavaTypeAdapter(PortXmlAdapter.class)
    protected Integer port;
    // The initialiser supplies 2 when the element is absent, because unmarshalling starts from a
    // constructed object and only sets fields it finds. Keep defaultValue equal to it.
    @XmlElement(type = String.class, defaultValue = "2")
    @XmlJavaTypeAdapter(PositiveNonZeroIntXmlAdapter.class)
    protected Integer acceptors = 2;
    // Same pattern with 1000: the initialiser covers an absent element, defaultValue is kept in
    // step with it, and PositiveNonZeroIntXmlAdapter does the conversion.
    @XmlElement(type = String.class, defaultValue = "1000")
    @XmlJavaTypeAdapter(PositiveNonZeroIntXmlAdapter.class)
    protected Integer backlog = 1000;
    // Required but with no initialiser, so an absent element leaves null. SocketConditioning's own
    // defaults apply only once an element creates the instance.
    @XmlElement(name = "socket-conditioning", required = true)
    protected SocketConditioning socketConditioning;
    @XmlElement(name = "web-server")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String webServer;
    @XmlElement(name = "policy-file")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String policyFile;
    @XmlElement(name = "validation-policy-file")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String validationPolicyFile;
    // Null when absent. KeyStoreDefinition supplies a default only for its mandatory flag, and
    // only once an element exists.
    @XmlElement(name = "key-store")
    protected KeyStoreDefinition keyStore;
    @XmlElement(name = "queue-definition")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String queueDefinition;
    // The element name defaults to reconnect. This is null when absent, so callers must check it
    // before reading keep-alive or max-depth.
    protected Reconnect reconnect;
    @XmlElement(name = "ignore-errors-from")
    protected IgnoreErrorsFrom ignoreErrorsFrom;
    @XmlElement(name = "thread-pool-definition")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String threadPoolDefinition;
    // Read as a string and converted into a Long by MillisXmlAdapter. With no initialiser, an
    // absent element gives null rather than zero.
    @XmlElement(name = "system-ping-frequency", type = String.class)
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long systemPingFrequency;
    // Null when absent. When present, both of FetchPolicy's elements are marked required.
    @XmlElement(name = "fetch-policy")
    protected FetchPolicy fetchPolicy;
    // The only attribute. required affects the schema alone, so a connector without a name may
    // still unmarshal with null here.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    /**
     * Gets the value of the type property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getType() {
        return this.type;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the host property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getHost() {
        return this.host;
    }

    /**
     * Sets the value of the host property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setHost(String value) {
        this.host = value;
    }

    /**
     * Gets the value of the port property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     */
    public Integer getPort() {
        // May return null, so callers that unbox to int must check first.
        return this.port;
    }

    /**
     * Sets the value of the port property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     */
    public void setPort(Integer value) {
        this.port = value;
    }

    /**
     * Gets the value of the acceptors property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     */
    public Integer getAcceptors() {
        return this.acceptors;
    }

    /**
     * Sets the value of the acceptors property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     */
    public void setAcceptors(Integer value) {
        // Setters store the value as given. Adapter conversion, and any checks the adapter makes,
        // apply only when XML is read or written, so null or zero can be set here directly.
        this.acceptors = value;
    }

    /**
     * Gets the value of the backlog property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     */
    public Integer getBacklog() {
        return this.backlog;
    }

    /**
     * Sets the value of the backlog property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     */
    public void setBacklog(Integer value) {
        this.backlog = value;
    }

    /**
     * Gets the value of the socketConditioning property.
     *
     * @return
     *     possible object is
     *     {@link SocketConditioning }
     */
    public SocketConditioning getSocketConditioning() {
        return this.socketConditioning;
    }

    /**
     * Sets the value of the socketConditioning property.
     *
     * @param value
     *     allowed object is
     *     {@link SocketConditioning }
     */
    public void setSocketConditioning(SocketConditioning value) {
        this.socketConditioning = value;
    }

    /**
     * Gets the value of the webServer property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getWebServer() {
        return this.webServer;
    }

    /**
     * Sets the value of the webServer property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setWebServer(String value) {
        this.webServer = value;
    }

    /**
     * Gets the value of the policyFile property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getPolicyFile() {
        return this.policyFile;
    }

    /**
     * Sets the value of the policyFile property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setPolicyFile(String value) {
        this.policyFile = value;
    }

    /**
     * Gets the value of the validationPolicyFile property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getValidationPolicyFile() {
        return this.validationPolicyFile;
    }

    /**
     * Sets the value of the validationPolicyFile property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setValidationPolicyFile(String value) {
        this.validationPolicyFile = value;
    }

    /**
     * Gets the value of the keyStore property.
     *
     * @return
     *     possible object is
     *     {@link KeyStoreDefinition }
     */
    public KeyStoreDefinition getKeyStore() {
        return this.keyStore;
    }

    /**
     * Sets the value of the keyStore property.
     *
     * @param value
     *     allowed object is
     *     {@link KeyStoreDefinition }
     */
    public void setKeyStore(KeyStoreDefinition value) {
        this.keyStore = value;
    }

    /**
     * Gets the value of the queueDefinition property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getQueueDefinition() {
        return this.queueDefinition;
    }

    /**
     * Sets the value of the queueDefinition property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setQueueDefinition(String value) {
        this.queueDefinition = value;
    }

    /**
     * Gets the value of the reconnect property.
     *
     * @return
     *     possible object is
     *     {@link Reconnect }
     */
    public Reconnect getReconnect() {
        return this.reconnect;
    }

    /**
     * Sets the value of the reconnect property.
     *
     * @param value
     *     allowed object is
     *     {@link Reconnect }
     */
    public void setReconnect(Reconnect value) {
        this.reconnect = value;
    }

    /**
     * Gets the value of the ignoreErrorsFrom property.
     *
     * @return
     *     possible object is
     *     {@link IgnoreErrorsFrom }
     */
    public IgnoreErrorsFrom getIgnoreErrorsFrom() {
        return this.ignoreErrorsFrom;
    }

    /**
     * Sets the value of the ignoreErrorsFrom property.
     *
     * @param value
     *     allowed object is
     *     {@link IgnoreErrorsFrom }
     */
    public void setIgnoreErrorsFrom(IgnoreErrorsFrom value) {
        this.ignoreErrorsFrom = value;
    }

    /**
     * Gets the value of the threadPoolDefinition property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getThreadPoolDefinition() {
        return this.threadPoolDefinition;
    }

    /**
     * Sets the value of the threadPoolDefinition property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setThreadPoolDefinition(String value) {
        this.threadPoolDefinition = value;
    }

    /**
     * Gets the value of the systemPingFrequency property.
     *
     * @return
     *     possible object is
     *     {@link Long }
     */
    public Long getSystemPingFrequency() {
        return this.systemPingFrequency;
    }

    /**
     * Sets the value of the systemPingFrequency property.
     *
     * @param value
     *     allowed object is
     *     {@link Long }
     */
    public void setSystemPingFrequency(Long value) {
        this.systemPingFrequency = value;
    }

    /**
     * Gets the value of the fetchPolicy property.
     *
     * @return
     *     possible object is
     *     {@link FetchPolicy }
     */
    public FetchPolicy getFetchPolicy() {
        return this.fetchPolicy;
    }

    /**
     * Sets the value of the fetchPolicy property.
     *
     * @param value
     *     allowed object is
     *     {@link FetchPolicy }
     */
    public void setFetchPolicy(FetchPolicy value) {
        this.fetchPolicy = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return
     *     possible object is
     *     {@link String }
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }
}
