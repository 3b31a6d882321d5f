/*
 * Serves as the root of the bound document: JAXB maps a top-level server element onto this class.
 * Each nested element is unmarshalled into its own type, such as ThreadPools, WhoisDefinition or
 * WriteSelectors, and those types in turn own their children. Scalar settings for message sizes
 * and the charset sit directly here and are converted from text by adapters. Under field access, a
 * Server built by hand through setters gets no adapter conversion until it is marshalled.
 */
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
 * propOrder names all nineteen fields. A new bound field must be added here too, or JAXB rejects
 * the class when the context is built.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "server", propOrder = {
    "serverName",
    "maxMessageSize",
    "defaultLoadMessageCapacity",
    "defaultDeltaMessageCapacity",
    "messageLengthSize",
    "charset",
    "multiplexers",
    "writeSelectors",
    "security",
    "conflation",
    "clientQueues",
    "connectionTimeouts",
    "dateFormats",
    "threadPools",
    "whois",
    "autoDeployment",
    "geoIp",
    "usrLib",
    "hooks"
})
@XmlRootElement(name = "server")
public class Server {

    @XmlElement(name = "server-name")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String serverName;
    // Required but has no initializer, so it is null if max-message-size is missing and the
    // document is not validated. BytesXmlAdapter converts the text.
    @XmlElement(name = "max-message-size", required = true, type = String.class)
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer maxMessageSize;
    // The two capacity fields default to 4096 and 1024 through their initializers; their text goes
    // through BytesXmlAdapter like max-message-size.
    @XmlElement(name = "default-load-message-capacity", type = String.class, defaultValue = "4096")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer defaultLoadMessageCapacity = 4096;
    @XmlElement(name = "default-delta-message-capacity", type = String.class, defaultValue = "1024")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer defaultDeltaMessageCapacity = 1024;
    // Unlike the byte-size fields above, this one uses IntXmlAdapter; when the element is absent
    // it stays 4.
    @XmlElement(name = "message-length-size", type = String.class, defaultValue = "4")
    @XmlJavaTypeAdapter(IntXmlAdapter.class)
    protected Integer messageLengthSize = 4;
    // With no @XmlElement, this binds as an optional element named charset and is left null when
    // absent.
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String charset;
    // Required in the schema; without validation, a document lacking multiplexers leaves this
    // null.
    @XmlElement(required = true)
    protected Multiplexers multiplexers;
    @XmlElement(name = "write-selectors")
    protected WriteSelectors writeSelectors;
    // Security, conflation, whois and hooks carry no annotation and bind as optional elements
    // named after their fields.
    protected Security security;
    protected Conflation conflation;
    @XmlElement(name = "client-queues", required = true)
    protected ClientQueues clientQueues;
    @XmlElement(name = "connection-timeouts")
    protected ConnectionTimeouts connectionTimeouts;
    @XmlElement(name = "date-formats")
    protected DateFormats dateFormats;
    // Required. When present, JAXB builds a ThreadPools whose definition list is filled from that
    // element's children.
    @XmlElement(name = "thread-pools", required = true)
    protected ThreadPools threadPools;
    protected WhoisDefinition whois;
    @XmlElement(name = "auto-deployment")
    protected AutoDeployment autoDeployment;
    @XmlElement(name = "geo-ip")
    protected GeoIp geoIp;
    @XmlElement(name = "usr-lib")
    protected UsrLib usrLib;
    protected Hooks hooks;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public Integer getMaxMessageSize() {
        return maxMessageSize;
    }

    public void setMaxMessageSize(Integer maxMessageSize) {
        this.maxMessageSize = maxMessageSize;
    }

    public Integer getDefaultLoadMessageCapacity() {
        return defaultLoadMessageCapacity;
    }

    public void setDefaultLoadMessageCapacity(Integer defaultLoadMessageCapacity) {
        this.defaultLoadMessageCapacity = defaultLoadMessageCapacity;
    }

    public Integer getDefaultDeltaMessageCapacity() {
        return defaultDeltaMessageCapacity;
    }

    public void setDefaultDeltaMessageCapacity(Integer defaultDeltaMessageCapacity) {
        this.defaultDeltaMessageCapacity = defaultDeltaMessageCapacity;
    }

    public Integer getMessageLengthSize() {
        return messageLengthSize;
    }

    public void setMessageLengthSize(Integer messageLengthSize) {
        this.messageLengthSize = messageLengthSize;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public Multiplexers getMultiplexers() {
        return multiplexers;
    }

    public void setMultiplexers(Multiplexers multiplexers) {
        this.multiplexers = multiplexers;
    }

    // Null when the document has no write-selectors element, in which case none of the
    // WriteSelectors defaults exist yet.
    public WriteSelectors getWriteSelectors() {
        return writeSelectors;
    }

    public void setWriteSelectors(WriteSelectors writeSelectors) {
        this.writeSelectors = writeSelectors;
    }

    public Security getSecurity() {
        return security;
    }

    public void setSecurity(Security security) {
        this.security = security;
    }

    public Conflation getConflation() {
        return conflation;
    }

    public void setConflation(Conflation conflation) {
        this.conflation = conflation;
    }

    public ClientQueues getClientQueues() {
        return clientQueues;
    }

    public void setClientQueues(ClientQueues clientQueues) {
        this.clientQueues = clientQueues;
    }

    public ConnectionTimeouts getConnectionTimeouts() {
        return connectionTimeouts;
    }

    public void setConnectionTimeouts(ConnectionTimeouts connectionTimeouts) {
        this.connectionTimeouts = connectionTimeouts;
    }

    public DateFormats getDateFormats() {
        return dateFormats;
    }

    public void setDateFormats(DateFormats dateFormats) {
        this.dateFormats = dateFormats;
    }

    public ThreadPools getThreadPools() {
        return threadPools;
    }

    public void setThreadPools(ThreadPools threadPools) {
        this.threadPools = threadPools;
    }

    // Returns null when the document has no whois element, so callers must check it.
    public WhoisDefinition getWhois() {
        return whois;
    }

    public void setWhois(WhoisDefinition whois) {
        this.whois = whois;
    }

    public AutoDeployment getAutoDeployment() {
        return autoDeployment;
    }

    public void setAutoDeployment(AutoDeployment autoDeployment) {
        this.autoDeployment = autoDeployment;
    }

    public GeoIp getGeoIp() {
        return geoIp;
    }

    public void setGeoIp(GeoIp geoIp) {
        this.geoIp = geoIp;
    }

    public UsrLib getUsrLib() {
        return usrLib;
    }

    public void setUsrLib(UsrLib usrLib) {
        this.usrLib = usrLib;
    }

    public Hooks getHooks() {
        return hooks;
    }

    public void setHooks(Hooks hooks) {
        this.hooks = hooks;
    }
}
