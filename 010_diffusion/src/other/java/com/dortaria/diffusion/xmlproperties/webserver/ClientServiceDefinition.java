package com.dortaria.diffusion.xmlproperties.webserver;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.BytesXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for the client-service complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "client-service", propOrder = {

})
public class ClientServiceDefinition {

    // When the element is absent, the initializer supplies the default, so keep it equal to
    // defaultValue. Read as milliseconds, 2000 is two seconds.
    @XmlElement(name = "message-sequence-timeout", type = String.class, defaultValue = "2000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long messageSequenceTimeout = 2000L;
    // Neither origin field has a default, so both stay null when their elements are absent.
    @XmlElement(name = "websocket-origin")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String websocketOrigin;
    @XmlElement(name = "cors-origin")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String corsOrigin;
    // Both flags default to false through their initializers when their elements are absent.
    @XmlElement(name = "websocket-secure-response", type = String.class, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean websocketSecureResponse = Boolean.valueOf(false);
    @XmlElement(name = "close-callback-requests", type = String.class, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean closeCallbackRequests = Boolean.valueOf(false);
    // The byte-sized settings are Integers, so no value above 2147483647 can be stored.
    @XmlElement(name = "compression-threshold", type = String.class, defaultValue = "512")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer compressionThreshold = 512;
    // Unlike its neighbours, this field has neither an initializer nor a defaultValue. It is null
    // when the element is absent, and callers must handle that.
    @XmlElement(name = "max-inbound-request-size", type = String.class)
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer maxInboundRequestSize;
    // 30720 is 30 × 1024.
    @XmlElement(name = "comet-bytes-before-new-poll", type = String.class, defaultValue = "30720")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer cometBytesBeforeNewPoll = 30720;
    // 1024 is 1 × 1024.
    @XmlElement(name = "comet-initial-message-padding", type = String.class, defaultValue = "1024")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer cometInitialMessagePadding = 1024;
    // The schema requires name, but no initializer backs it, so it is null when unmarshalled
    // without the attribute.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;
    // debug is kept as a nullable Boolean so that an absent attribute differs from an explicit
    // false. isDebug hides that difference by returning a primitive.
    @XmlAttribute(name = "debug")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean debug;

    /**
     * Gets the value of the messageSequenceTimeout property.
     * 
     * @return possible object is {@link Long }
     */
    public Long getMessageSequenceTimeout() {
        return messageSequenceTimeout;
    }

    /**
     * Sets the value of the messageSequenceTimeout property.
     * 
     * @param value allowed object is {@link Long }
     */
    public void setMessageSequenceTimeout(Long value) {
        this.messageSequenceTimeout = value;
    }

    /**
     * Gets the value of the websocketOrigin property.
     * 
     * @return possible object is {@link String }
     */
    public String getWebsocketOrigin() {
        return websocketOrigin;
    }

    /**
     * Sets the value of the websocketOrigin property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setWebsocketOrigin(String value) {
        this.websocketOrigin = value;
    }

    /**
     * Gets the value of the corsOrigin property.
     * 
     * @return possible object is {@link String }
     */
    public String getCorsOrigin() {
        return corsOrigin;
    }

    /**
     * Sets the value of the corsOrigin property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setCorsOrigin(String value) {
        this.corsOrigin = value;
    }

    /**
     * Gets the value of the websocketSecureResponse property.
     * 
     * @return possible object is {@link Boolean }
     */
    public Boolean isWebsocketSecureResponse() {
        return websocketSecureResponse;
    }

    /**
     * Sets the value of the websocketSecureResponse property.
     * 
     * @param value allowed object is {@link Boolean }
     */
    public void setWebsocketSecureResponse(Boolean value) {
        this.websocketSecureResponse = value;
    }

    /**
     * Gets the value of the closeCallbackRequests property.
     * 
     * @return possible object is {@link Boolean }
     */
    public Boolean isCloseCallbackRequests() {
        return closeCallbackRequests;
    }

    /**
     * Sets the value of the closeCallbackRequests property.
     * 
     * @param value allowed object is {@link Boolean }
     */
    public void setCloseCallbackRequests(Boolean value) {
        this.closeCallbackRequests = value;
    }

    /**
     * Gets the value of the compressionThreshold property.
     * 
     * @return possible object is {@link Integer }
     */
    public Integer getCompressionThreshold() {
        return compressionThreshold;
    }

    /**
     * Sets the value of the compressionThreshold property.
     * 
     * @param value allowed object is {@link Integer }
     */
    public void setCompressionThreshold(Integer value) {
        this.compressionThreshold = value;
    }

    /**
     * Gets the value of the maxInboundRequestSize property.
     * 
     * @return possible object is {@link Integer }
     */
    public Integer getMaxInboundRequestSize() {
        return maxInboundRequestSize;
    }

    /**
     * Sets the value of the maxInboundRequestSize property.
     * 
     * @param value allowed object is {@link Integer }
     */
    public void setMaxInboundRequestSize(Integer value) {
        this.maxInboundRequestSize = value;
    }

    /**
     * Gets the value of the cometBytesBeforeNewPoll property.
     * 
     * @return possible object is {@link Integer }
     */
    public Integer getCometBytesBeforeNewPoll() {
        return cometBytesBeforeNewPoll;
    }

    /**
     * Sets the value of the cometBytesBeforeNewPoll property.
     * 
     * @param value allowed object is {@link Integer }
     */
    public void setCometBytesBeforeNewPoll(Integer value) {
        this.cometBytesBeforeNewPoll = value;
    }

    /**
     * Gets the value of the cometInitialMessagePadding property.
     * 
     * @return possible object is {@link Integer }
     */
    public Integer getCometInitialMessagePadding() {
        return cometInitialMessagePadding;
    }

    /**
     * Sets the value of the cometInitialMessagePadding property.
     * 
     * @param value allowed object is {@link Integer }
     */
    public void setCometInitialMessagePadding(Integer value) {
        this.cometInitialMessagePadding = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link String }
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value allowed object is {@link String }
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the debug property, false when unset.
     * 
     * @return the debug flag
     */
    public boolean isDebug() {
        if (debug == null) {
            // The fallback goes through the adapter, so an unset flag reads the same as
            // debug="false". The primitive return type keeps null from ever reaching callers.
            return new BooleanXmlAdapter().unmarshal("false");
        } else {
            return debug;
        }
    }

    /**
     * Sets the value of the debug property.
     * 
     * @param value allowed object is {@link Boolean }
     */
    public void setDebug(Boolean value) {
        // Passing null restores the unset state, and isDebug then returns its fallback again.
        this.debug = value;
    }

}
