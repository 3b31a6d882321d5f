package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.BytesXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.IntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Elements are written in propOrder with links last; name is an attribute, so it does not appear
 * in propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fanout-connection", propOrder = {
    "url",
    "principal",
    "password",
    "retryDelay",
    "reconnectTimeout",
    "recoveryBufferSize",
    "inputBufferSize",
    "outputBufferSize",
    "maximumQueueSize",
    "connectionTimeout",
    "writeTimeout",
    "links"
})
public class FanoutConnection {

    // No element name is given, so the field name url is used. Marked required, but it stays null
    // if missing and nothing validates.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String url;
    // principal and password are optional and stay null when absent; neither has a default.
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String principal;
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String password;
    // The initializer supplies the default when the element is absent, because the unmarshaller
    // only assigns fields for elements it reads. Keep it equal to defaultValue. 1000 is one second
    // if read as milliseconds.
    @XmlElement(name = "retry-delay", type = String.class, defaultValue = "1000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Long retryDelay = 1000L;
    // 60000 is sixty times the retryDelay default of 1000, one minute if read as milliseconds.
    @XmlElement(name = "reconnect-timeout", type = String.class, defaultValue = "60000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Long reconnectTimeout = 60000L;
    // A count, not a byte size: this uses IntXmlAdapter, while the two buffer sizes use
    // BytesXmlAdapter.
    @XmlElement(name = "recovery-buffer-size", type = String.class, defaultValue = "10000")
    @XmlJavaTypeAdapter(IntXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer recoveryBufferSize = 10000;
    // 1048576 is 1024 × 1024; outputBufferSize has the same default.
    @XmlElement(name = "input-buffer-size", type = String.class, defaultValue = "1048576")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer inputBufferSize = 1048576;
    @XmlElement(name = "output-buffer-size", type = String.class, defaultValue = "1048576")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer outputBufferSize = 1048576;
    // 10000 matches the recoveryBufferSize default, but the two fields are set independently.
    @XmlElement(name = "maximum-queue-size", type = String.class, defaultValue = "10000")
    @XmlJavaTypeAdapter(IntXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer maximumQueueSize = 10000;
    // connectionTimeout and writeTimeout both default to 2000. Here connection-timeout is written
    // before write-timeout, the reverse of the order in ConnectionTimeouts.
    @XmlElement(name = "connection-timeout", type = String.class, defaultValue = "2000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Long connectionTimeout = 2000L;
    @XmlElement(name = "write-timeout", type = String.class, defaultValue = "2000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Long writeTimeout = 2000L;
    // Required in the schema; the list reads as empty, not null, when no link element is present.
    @XmlElement(name = "link", required = true)
    protected List<FanoutLink> links;
    // Optional attribute; null when absent.
    @XmlAttribute(name = "name")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    /**
     * Gets the value of the url property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the value of the url property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUrl(String value) {
        this.url = value;
    }

    /**
     * Gets the value of the principal property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPrincipal() {
        return principal;
    }

    /**
     * Sets the value of the principal property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPrincipal(String value) {
        this.principal = value;
    }

    /**
     * Gets the value of the password property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the value of the password property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPassword(String value) {
        this.password = value;
    }

    /**
     * Gets the value of the retryDelay property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getRetryDelay() {
        return retryDelay;
    }

    /**
     * Sets the value of the retryDelay property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setRetryDelay(Long value) {
        // Passing null stores null, not the 1000 default; the getter does not fall back. The other
        // defaulted setters behave the same way.
        this.retryDelay = value;
    }

    /**
     * Gets the value of the reconnectTimeout property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getReconnectTimeout() {
        return reconnectTimeout;
    }

    /**
     * Sets the value of the reconnectTimeout property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setReconnectTimeout(Long value) {
        this.reconnectTimeout = value;
    }

    /**
     * Gets the value of the recoveryBufferSize property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getRecoveryBufferSize() {
        return recoveryBufferSize;
    }

    /**
     * Sets the value of the recoveryBufferSize property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setRecoveryBufferSize(Integer value) {
        this.recoveryBufferSize = value;
    }

    /**
     * Gets the value of the inputBufferSize property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getInputBufferSize() {
        return inputBufferSize;
    }

    /**
     * Sets the value of the inputBufferSize property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setInputBufferSize(Integer value) {
        this.inputBufferSize = value;
    }

    /**
     * Gets the value of the outputBufferSize property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getOutputBufferSize() {
        return outputBufferSize;
    }

    /**
     * Sets the value of the outputBufferSize property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setOutputBufferSize(Integer value) {
        this.outputBufferSize = value;
    }

    /**
     * Gets the value of the maximumQueueSize property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getMaximumQueueSize() {
        return maximumQueueSize;
    }

    /**
     * Sets the value of the maximumQueueSize property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setMaximumQueueSize(Integer value) {
        this.maximumQueueSize = value;
    }

    /**
     * Gets the value of the connectionTimeout property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * Sets the value of the connectionTimeout property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setConnectionTimeout(Long value) {
        this.connectionTimeout = value;
    }

    /**
     * Gets the value of the writeTimeout property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getWriteTimeout() {
        return writeTimeout;
    }

    /**
     * Sets the value of the writeTimeout property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setWriteTimeout(Long value) {
        this.writeTimeout = value;
    }

    /**
     * Gets the value of the links property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the links property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLinks().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FanoutLink }
     * 
     * 
     */
    public List<FanoutLink> getLinks() {
        // Lazily created; callers add links to the returned list, since there is no setter.
        if (links == null) {
            links = new ArrayList<FanoutLink>();
        }
        return this.links;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

}
