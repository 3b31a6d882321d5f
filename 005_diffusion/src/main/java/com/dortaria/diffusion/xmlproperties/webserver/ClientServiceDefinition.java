package com.dortaria.diffusion.xmlproperties.webserver;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.BytesXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Child elements may appear in any order; name is a required attribute and debug an optional one.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "client-service", propOrder = {
})
public class ClientServiceDefinition {

    // Default 4000 ms, four seconds, kept by the initializer when the element is absent.
    @XmlElement(name = "message-sequence-timeout", type = String.class, defaultValue = "4000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Long messageSequenceTimeout = 4000L;
    // No type override is needed because the field is already a String; the default .* matches any
    // text when read as a regular expression.
    @XmlElement(name = "websocket-origin", defaultValue = ".*")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String websocketOrigin = ".*";
    // No default, so this stays null when cors-origin is absent.
    @XmlElement(name = "cors-origin")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String corsOrigin;
    // No default either: null when absent, so callers must check before unboxing; Integer caps it
    // at 2147483647 bytes.
    @XmlElement(name = "max-inbound-request-size", type = String.class)
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer maxInboundRequestSize;
    @XmlElement(name = "disable-cookies", type = String.class, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Boolean disableCookies = false;
    // Required in the schema, but the field itself has no default.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;
    @XmlAttribute(name = "debug")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean debug;

    /**
     * @return The time to wait for a message sequence to complete, in milli-seconds
     */
    public Long getMessageSequenceTimeout() {
        return messageSequenceTimeout;
    }

    /**
     * @param value The time to wait for a message sequence to complete, in milli-seconds
     */
    public void setMessageSequenceTimeout(Long value) {
        this.messageSequenceTimeout = value;
    }

    /**
     * @return Pattern for accepted websocket origins
     */
    public String getWebsocketOrigin() {
        return websocketOrigin;
    }

    /**
     * @param value Pattern for accepted websocket origins
     */
    public void setWebsocketOrigin(String value) {
        this.websocketOrigin = value;
    }

    /**
     * @return Pattern for accepted HTTP cross-origin origins
     */
    public String getCorsOrigin() {
        return corsOrigin;
    }

    /**
     * @param value Pattern for accepted HTTP cross-origin origins
     */
    public void setCorsOrigin(String value) {
        this.corsOrigin = value;
    }

    /**
     * @return the maximum size of an inbound HTTP message body for interactive clients
     */
    public Integer getMaxInboundRequestSize() {
        return maxInboundRequestSize;
    }

    /**
     * @param value the maximum size of an inbound HTTP message for interactive clients
     */
    public void setMaxInboundRequestSize(Integer value) {
        this.maxInboundRequestSize = value;
    }

    /**
     * Gets the value of the disableCookies property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isDisableCookies() {
        // Unlike isDebug, this returns the boxed Boolean, which is null after
        // setDisableCookies(null).
        return disableCookies;
    }

    /**
     * Sets the value of the disableCookies property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDisableCookies(Boolean value) {
        this.disableCookies = value;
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

    /**
     * Gets the value of the debug property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isDebug() {
        // Same fallback as the other debug getters: a null field gives the adapter's reading of
        // "false".
        if (debug == null) {
            return new BooleanXmlAdapter().unmarshal("false");
        } else {
            return debug;
        }
    }

    /**
     * Sets the value of the debug property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setDebug(Boolean value) {
        this.debug = value;
    }

}
