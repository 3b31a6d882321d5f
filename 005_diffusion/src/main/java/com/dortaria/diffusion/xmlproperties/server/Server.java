package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.BytesXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for server complex type.
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "server", propOrder = {})
@XmlRootElement(name = "server")
public class Server {

    // The empty propOrder lets the children of server appear in any order. Every child field here
    // is null when its element is absent.
    @XmlElement(name = "server-name")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String serverName;

    @XmlElement(name = "persistence-directory")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String persistenceDirectory;

    // BytesXmlAdapter turns the configured size into an Integer, unlike the Long used for queue
    // max-bytes. The field is required in the schema but has no initializer, so it is null on an
    // instance built in code.
    @XmlElement(name = "max-message-size", required = true, type = String.class)
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer maxMessageSize;

    // Fields without @XmlElement still bind under field access, using the field name as the
    // element name. Renaming such a field renames the XML element it reads.
    protected Multiplexer multiplexer;

    protected Security security;

    // This is required in the schema but has no initializer, so it stays null until set or
    // unmarshalled.
    @XmlElement(name = "client-queues", required = true)
    protected ClientQueues clientQueues;

    @XmlElement(name = "connection-timeouts")
    protected ConnectionTimeouts connectionTimeouts;

    // Like clientQueues, this is required in the schema but has no initializer, so it is null
    // until set or unmarshalled.
    @XmlElement(name = "thread-pools", required = true)
    protected ThreadPools threadPools;

    // This element is optional. A null value means no selector-thread-pools element was given.
    @XmlElement(name = "selector-thread-pools")
    protected SelectorThreadPools selectorThreadPools;

    @XmlElement(name = "geo-ip")
    protected GeoIp geoIp;

    // The XML name "usr-lib" is kept as written. The nested UsrLib class holds the directory list.
    @XmlElement(name = "usr-lib")
    protected UsrLib usrLib;

    // The field name is used as the element name, so renaming any of the four unannotated fields
    // below breaks existing configuration files.
    protected Hooks hooks;

    protected Fanout fanout;

    protected Persistence persistence;

    protected Journal journal;

    // String values pass through StringXmlAdapter on read and on write, and are null when the
    // element is absent.
    @XmlElement(name = "default-log-directory")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String defaultLogDirectory;

    @XmlElement(name = "console-monitored-log")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String consoleMonitoredLog;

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
     * Gets the value of the persistenceDirectory property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPersistenceDirectory() {
        return persistenceDirectory;
    }

    /**
     * Sets the value of the persistenceDirectory property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPersistenceDirectory(String value) {
        this.persistenceDirectory = value;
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
     * Gets the value of the multiplexer property.
     * 
     * @return
     *     possible object is
     *     {@link Multiplexer }
     *     
     */
    public Multiplexer getMultiplexer() {
        return multiplexer;
    }

    /**
     * Sets the value of the multiplexer property.
     * 
     * @param value
     *     allowed object is
     *     {@link Multiplexer }
     *     
     */
    public void setMultiplexer(Multiplexer value) {
        this.multiplexer = value;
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
     * Gets the value of the selectorThreadPools property.
     * 
     * @return
     *     possible object is
     *     {@link SelectorThreadPools }
     *     
     */
    public SelectorThreadPools getSelectorThreadPools() {
        return selectorThreadPools;
    }

    /**
     * Sets the value of the selectorThreadPools property.
     * 
     * @param value
     *     allowed object is
     *     {@link SelectorThreadPools }
     *     
     */
    public void setSelectorThreadPools(SelectorThreadPools value) {
        this.selectorThreadPools = value;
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

    /**
     * Gets the value of the fanout property.
     * 
     * @return
     *     possible object is
     *     {@link Fanout }
     *     
     */
    public Fanout getFanout() {
        return fanout;
    }

    /**
     * Sets the value of the fanout property.
     * 
     * @param value
     *     allowed object is
     *     {@link Fanout }
     *     
     */
    public void setFanout(Fanout value) {
        this.fanout = value;
    }

    /**
     * Gets the value of the persistence property.
     * 
     * @return
     *     possible object is
     *     {@link Persistence }
     *     
     */
    public Persistence getPersistence() {
        return persistence;
    }

    /**
     * Sets the value of the persistence property.
     * 
     * @param value
     *     allowed object is
     *     {@link Persistence }
     *     
     */
    public void setPersistence(Persistence value) {
        this.persistence = value;
    }

    /**
     * Gets the value of the journal property.
     * 
     * @return
     *     possible object is
     *     {@link Journal }
     *     
     */
    public Journal getJournal() {
        return journal;
    }

    /**
     * Sets the value of the journal property.
     * 
     * @param value
     *     allowed object is
     *     {@link Journal }
     *     
     */
    public void setJournal(Journal value) {
        this.journal = value;
    }

    /**
     * Gets the value of the defaultLogDirectory property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDefaultLogDirectory() {
        return defaultLogDirectory;
    }

    /**
     * Sets the value of the defaultLogDirectory property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDefaultLogDirectory(String value) {
        this.defaultLogDirectory = value;
    }

    /**
     * Gets the value of the consoleMonitoredLog property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConsoleMonitoredLog() {
        return consoleMonitoredLog;
    }

    /**
     * Sets the value of the consoleMonitoredLog property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConsoleMonitoredLog(String value) {
        this.consoleMonitoredLog = value;
    }

}
