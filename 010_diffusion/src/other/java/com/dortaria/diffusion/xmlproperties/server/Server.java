package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.BytesXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.IntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for server complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "server", propOrder = {

})
@XmlRootElement(name = "server")
public class Server {

    // Fields are bound directly (FIELD access), so the getters and setters play no part in the XML
    // mapping. The empty propOrder lets the child elements come in any order.
    @XmlElement(name = "server-name")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String serverName;
    // This is required, but has no default and no constructor value, so it stays null until it is
    // read or set. required is not checked when unmarshalling without a schema. The adapter turns
    // the text into the Integer.
    @XmlElement(name = "max-message-size", required = true, type = String.class)
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer maxMessageSize;
    // The default string goes through BytesXmlAdapter just like text that was read, and it must
    // yield the 4096 assigned in the constructor.
    @XmlElement(name = "default-load-message-capacity", type = String.class, defaultValue = "4096")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer defaultLoadMessageCapacity;
    // The default "1024" must convert through BytesXmlAdapter to the 1024 set in the constructor.
    @XmlElement(name = "default-delta-message-capacity", type = String.class, defaultValue = "1024")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer defaultDeltaMessageCapacity;
    // This value is converted with IntXmlAdapter rather than the byte adapter used by the
    // capacities above. The default "4" must match the constructor.
    @XmlElement(name = "message-length-size", type = String.class, defaultValue = "4")
    @XmlJavaTypeAdapter(IntXmlAdapter.class)
    protected Integer messageLengthSize;
    // Without @XmlElement, the element name comes from the field name. Renaming charset, security,
    // conflation, whois or hooks therefore changes the XML element they read.
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String charset;
    // Nested objects are null when their element is absent, because the constructor fills in only
    // the three numeric defaults. Every getter for these objects may return null.
    @XmlElement(required = true)
    protected Multiplexers multiplexers;
    @XmlElement(name = "write-selectors")
    protected WriteSelectors writeSelectors;
    protected Security security;
    protected Conflation conflation;
    @XmlElement(name = "client-queues", required = true)
    protected ClientQueues clientQueues;
    @XmlElement(name = "connection-timeouts")
    protected ConnectionTimeouts connectionTimeouts;
    @XmlElement(name = "date-formats")
    protected DateFormats dateFormats;
    @XmlElement(name = "thread-pools", required = true)
    protected ThreadPools threadPools;
    // This maps the whois element to WhoisDefinition by the field name alone.
    protected WhoisDefinition whois;
    @XmlElement(name = "auto-deployment")
    protected AutoDeployment autoDeployment;
    @XmlElement(name = "geo-ip")
    protected GeoIp geoIp;
    @XmlElement(name = "usr-lib")
    protected UsrLib usrLib;
    protected Hooks hooks;

    // An element default in the annotations applies only to an element that is present but empty.
    // These assignments cover the element being absent. Keep each value equal to its defaultValue:
    // 4096, 1024 and 4.
    public Server() {
        defaultLoadMessageCapacity = 4096;
        defaultDeltaMessageCapacity = 1024;
        messageLengthSize = 4;
    }

    /**
     * Gets the value of the serverName property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * Sets the value of the serverName property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setServerName(String value) {
        this.serverName = value;
    }

    /**
     * Gets the value of the maxMessageSize property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getMaxMessageSize() {
        return maxMessageSize;
    }

    /**
     * Sets the value of the maxMessageSize property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setMaxMessageSize(Integer value) {
        this.maxMessageSize = value;
    }

    /**
     * Gets the value of the defaultLoadMessageCapacity property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getDefaultLoadMessageCapacity() {
        return defaultLoadMessageCapacity;
    }

    /**
     * Sets the value of the defaultLoadMessageCapacity property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setDefaultLoadMessageCapacity(Integer value) {
        // Setters store the boxed value as given. Passing null clears a default, and the getter
        // then returns null.
        this.defaultLoadMessageCapacity = value;
    }

    /**
     * Gets the value of the defaultDeltaMessageCapacity property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getDefaultDeltaMessageCapacity() {
        return defaultDeltaMessageCapacity;
    }

    /**
     * Sets the value of the defaultDeltaMessageCapacity property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setDefaultDeltaMessageCapacity(Integer value) {
        this.defaultDeltaMessageCapacity = value;
    }

    /**
     * Gets the value of the messageLengthSize property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getMessageLengthSize() {
        return messageLengthSize;
    }

    /**
     * Sets the value of the messageLengthSize property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setMessageLengthSize(Integer value) {
        this.messageLengthSize = value;
    }

    /**
     * Gets the value of the charset property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getCharset() {
        return charset;
    }

    /**
     * Sets the value of the charset property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setCharset(String value) {
        this.charset = value;
    }

    /**
     * Gets the value of the multiplexers property.
     *
     * @return
     *     possible object is
     *     {@link Multiplexers }
     *
     */
    public Multiplexers getMultiplexers() {
        return multiplexers;
    }

    /**
     * Sets the value of the multiplexers property.
     *
     * @param value
     *     allowed object is
     *     {@link Multiplexers }
     *
     */
    public void setMultiplexers(Multiplexers value) {
        this.multiplexers = value;
    }

    /**
     * Gets the value of the writeSelectors property.
     *
     * @return
     *     possible object is
     *     {@link WriteSelectors }
     *
     */
    public WriteSelectors getWriteSelectors() {
        return writeSelectors;
    }

    /**
     * Sets the value of the writeSelectors property.
     *
     * @param value
     *     allowed object is
     *     {@link WriteSelectors }
     *
     */
    public void setWriteSelectors(WriteSelectors value) {
        this.writeSelectors = value;
    }

    /**
     * Gets the value of the security property.
     *
     * @return
     *     possible object is
     *     {@link Security }
     *
     */
    public Security getSecurity() {
        return security;
    }

    /**
     * Sets the value of the security property.
     *
     * @param value
     *     allowed object is
     *     {@link Security }
     *
     */
    public void setSecurity(Security value) {
        this.security = value;
    }

    /**
     * Gets the value of the conflation property.
     *
     * @return
     *     possible object is
     *     {@link Conflation }
     *
     */
    public Conflation getConflation() {
        return conflation;
    }

    /**
     * Sets the value of the conflation property.
     *
     * @param value
     *     allowed object is
     *     {@link Conflation }
     *
     */
    public void setConflation(Conflation value) {
        this.conflation = value;
    }

    /**
     * Gets the value of the clientQueues property.
     *
     * @return
     *     possible object is
     *     {@link ClientQueues }
     *
     */
    public ClientQueues getClientQueues() {
        return clientQueues;
    }

    /**
     * Sets the value of the clientQueues property.
     *
     * @param value
     *     allowed object is
     *     {@link ClientQueues }
     *
     */
    public void setClientQueues(ClientQueues value) {
        this.clientQueues = value;
    }

    /**
     * Gets the value of the connectionTimeouts property.
     *
     * @return
     *     possible object is
     *     {@link ConnectionTimeouts }
     *
     */
    public ConnectionTimeouts getConnectionTimeouts() {
        return connectionTimeouts;
    }

    /**
     * Sets the value of the connectionTimeouts property.
     *
     * @param value
     *     allowed object is
     *     {@link ConnectionTimeouts }
     *
     */
    public void setConnectionTimeouts(ConnectionTimeouts value) {
        this.connectionTimeouts = value;
    }

    /**
     * Gets the value of the dateFormats property.
     *
     * @return
     *     possible object is
     *     {@link DateFormats }
     *
     */
    public DateFormats getDateFormats() {
        return dateFormats;
    }

    /**
     * Sets the value of the dateFormats property.
     *
     * @param value
     *     allowed object is
     *     {@link DateFormats }
     *
     */
    public void setDateFormats(DateFormats value) {
        this.dateFormats = value;
    }

    /**
     * Gets the value of the threadPools property.
     *
     * @return
     *     possible object is
     *     {@link ThreadPools }
     *
     */
    public ThreadPools getThreadPools() {
        return threadPools;
    }

    /**
     * Sets the value of the threadPools property.
     *
     * @param value
     *     allowed object is
     *     {@link ThreadPools }
     *
     */
    public void setThreadPools(ThreadPools value) {
        this.threadPools = value;
    }

    /**
     * Gets the value of the whois property.
     *
     * @return
     *     possible object is
     *     {@link WhoisDefinition }
     *
     */
    public WhoisDefinition getWhois() {
        return whois;
    }

    /**
     * Sets the value of the whois property.
     *
     * @param value
     *     allowed object is
     *     {@link WhoisDefinition }
     *
     */
    public void setWhois(WhoisDefinition value) {
        this.whois = value;
    }

    /**
     * Gets the value of the autoDeployment property.
     *
     * @return
     *     possible object is
     *     {@link AutoDeployment }
     *
     */
    public AutoDeployment getAutoDeployment() {
        return autoDeployment;
    }

    /**
     * Sets the value of the autoDeployment property.
     *
     * @param value
     *     allowed object is
     *     {@link AutoDeployment }
     *
     */
    public void setAutoDeployment(AutoDeployment value) {
        this.autoDeployment = value;
    }

    /**
     * Gets the value of the geoIp property.
     *
     * @return
     *     possible object is
     *     {@link GeoIp }
     *
     */
    public GeoIp getGeoIp() {
        return geoIp;
    }

    /**
     * Sets the value of the geoIp property.
     *
     * @param value
     *     allowed object is
     *     {@link GeoIp }
     *
     */
    public void setGeoIp(GeoIp value) {
        this.geoIp = value;
    }

    /**
     * Gets the value of the usrLib property.
     *
     * @return
     *     possible object is
     *     {@link UsrLib }
     *
     */
    public UsrLib getUsrLib() {
        return usrLib;
    }

    /**
     * Sets the value of the usrLib property.
     *
     * @param value
     *     allowed object is
     *     {@link UsrLib }
     *
     */
    public void setUsrLib(UsrLib value) {
        this.usrLib = value;
    }

    /**
     * Gets the value of the hooks property.
     *
     * @return
     *     possible object is
     *     {@link Hooks }
     *
     */
    public Hooks getHooks() {
        return hooks;
    }

    /**
     * Sets the value of the hooks property.
     *
     * @param value
     *     allowed object is
     *     {@link Hooks }
     *
     */
    public void setHooks(Hooks value) {
        this.hooks = value;
    }

}
