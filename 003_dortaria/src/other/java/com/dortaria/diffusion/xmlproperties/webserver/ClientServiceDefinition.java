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
 * Client service config settings.
 *
 * <p>
 * Java class for client-service complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "client-service", propOrder = { "messageSequenceTimeout", "websocketOrigin", "corsOrigin",
        "websocketSecureResponse", "closeCallbackRequests", "compressionThreshold", "maxInboundRequestSize",
        "cometBytesBeforeNewPoll", "cometInitialMessagePadding" })
public class ClientServiceDefinition {

    // Field access means JAXB fills these fields directly and keeps the initializer value whenever
    // an element is absent. Each initializer mirrors its defaultValue, and the two should be
    // changed together. The adapters convert from the string form given by type = String.class.
    // For example, 2000 ms is two seconds.
    @XmlElement(name = "message-sequence-timeout", type = String.class, defaultValue = "2000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long messageSequenceTimeout = 2000L;
    // Neither origin element has a default, so their getters return null when the element is
    // absent.
    @XmlElement(name = "websocket-origin")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String websocketOrigin;
    @XmlElement(name = "cors-origin")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String corsOrigin;
    // These two defaults are boxed false. Their is-getters return Boolean, not boolean, so a null
    // stored through the setter reaches the caller unchanged.
    @XmlElement(name = "websocket-secure-response", type = String.class, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean websocketSecureResponse = false;
    @XmlElement(name = "close-callback-requests", type = String.class, defaultValue = "false")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean closeCallbackRequests = false;
    // propOrder lists field names and fixes the element order on output, so a renamed field must
    // also be renamed there.
    @XmlElement(name = "compression-threshold", type = String.class, defaultValue = "512")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer compressionThreshold = 512;
    // Among the byte sizes, only this one has no default, so it stays null when the element is
    // absent. Callers must treat null as unset.
    @XmlElement(name = "max-inbound-request-size", type = String.class)
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer maxInboundRequestSize;
    // 30720 bytes is 30 × 1024, and the padding default of 1024 bytes is one kibibyte.
    @XmlElement(name = "comet-bytes-before-new-poll", type = String.class, defaultValue = "30720")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer cometBytesBeforeNewPoll = 30720;
    @XmlElement(name = "comet-initial-message-padding", type = String.class, defaultValue = "1024")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer cometInitialMessagePadding = 1024;
    // The name attribute has no default, so getName returns null if the attribute was absent.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;
    @XmlAttribute(name = "debug")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean debug;

    /**
     * Gets the value of the messageSequenceTimeout property.
     *
     * @return possible object is
     * {@link Long }
     *
     */
    public Long getMessageSequenceTimeout() {
        return messageSequenceTimeout;
    }

    /**
     * Sets the value of the messageSequenceTimeout property.
     *
     * @param value allowed object is
     * {@link Long }
     *
     */
    public void setMessageSequenceTimeout(Long value) {
        // Null may be stored here, and the getter then returns null rather than the 2000 ms
        // default.
        this.messageSequenceTimeout = value;
    }

    /**
     * Gets the value of the websocketOrigin property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getWebsocketOrigin() {
        return websocketOrigin;
    }

    /**
     * Sets the value of the websocketOrigin property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setWebsocketOrigin(String value) {
        this.websocketOrigin = value;
    }

    /**
     * Gets the value of the corsOrigin property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getCorsOrigin() {
        return corsOrigin;
    }

    /**
     * Sets the value of the corsOrigin property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setCorsOrigin(String value) {
        this.corsOrigin = value;
    }

    /**
     * Gets the value of the websocketSecureResponse property.
     *
     * @return possible object is
     * {@link Boolean }
     *
     */
    public Boolean isWebsocketSecureResponse() {
        // This returns Boolean and can be null after a null was set. Unboxing the result into
        // boolean would then throw NullPointerException.
        return websocketSecureResponse;
    }

    /**
     * Sets the value of the websocketSecureResponse property.
     *
     * @param value allowed object is
     * {@link Boolean }
     *
     */
    public void setWebsocketSecureResponse(Boolean value) {
        this.websocketSecureResponse = value;
    }

    /**
     * Gets the value of the closeCallbackRequests property.
     *
     * @return possible object is
     * {@link Boolean }
     *
     */
    public Boolean isCloseCallbackRequests() {
        // This is the same nullable Boolean as isWebsocketSecureResponse.
        return closeCallbackRequests;
    }

    /**
     * Sets the value of the closeCallbackRequests property.
     *
     * @param value allowed object is
     * {@link Boolean }
     *
     */
    public void setCloseCallbackRequests(Boolean value) {
        this.closeCallbackRequests = value;
    }

    /**
     * Gets the value of the compressionThreshold property.
     *
     * @return possible object is
     * {@link Integer }
     *
     */
    public Integer getCompressionThreshold() {
        return compressionThreshold;
    }

    /**
     * Sets the value of the compressionThreshold property.
     *
     * @param value allowed object is
     * {@link Integer }
     *
     */
    public void setCompressionThreshold(Integer value) {
        this.compressionThreshold = value;
    }

    /**
     * Gets the value of the maxInboundRequestSize property.
     *
     * @return possible object is
     * {@link Integer }
     *
     */
    public Integer getMaxInboundRequestSize() {
        // This returns null when the element was absent.
        return maxInboundRequestSize;
    }

    /**
     * Sets the value of the maxInboundRequestSize property.
     *
     * @param value allowed object is
     * {@link Integer }
     *
     */
    public void setMaxInboundRequestSize(Integer value) {
        this.maxInboundRequestSize = value;
    }

    /**
     * Gets the value of the cometBytesBeforeNewPoll property.
     *
     * @return possible object is
     * {@link Integer }
     *
     */
    public Integer getCometBytesBeforeNewPoll() {
        return cometBytesBeforeNewPoll;
    }

    /**
     * Sets the value of the cometBytesBeforeNewPoll property.
     *
     * @param value allowed object is
     * {@link Integer }
     *
     */
    public void setCometBytesBeforeNewPoll(Integer value) {
        this.cometBytesBeforeNewPoll = value;
    }

    /**
     * Gets the value of the cometInitialMessagePadding property.
     *
     * @return possible object is
     * {@link Integer }
     *
     */
    public Integer getCometInitialMessagePadding() {
        return cometInitialMessagePadding;
    }

    /**
     * Sets the value of the cometInitialMessagePadding property.
     *
     * @param value allowed object is
     * {@link Integer }
     *
     */
    public void setCometInitialMessagePadding(Integer value) {
        this.cometInitialMessagePadding = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is
     * {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the debug property.
     *
     */
    public boolean isDebug() {
        if (debug == null) {
            // An absent debug attribute yields what debug="false" would unmarshal to. Unlike the
            // two Boolean getters above, this method never returns null.
            return new BooleanXmlAdapter().unmarshal("false");
        } else {
            return debug;
        }
    }

    /**
     * Sets the value of the debug property.
     *
     */
    public void setDebug(Boolean value) {
        this.debug = value;
    }

}
