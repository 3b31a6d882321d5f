package com.dortaria.diffusion.xmlproperties.webserver;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.BytesXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The definition of a REST API
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rest-api", propOrder = {
    "maxInboundRequestSize"
})
public class RestApi {

    // No default, so this is null when absent; Integer caps it at 2147483647 bytes.
    @XmlElement(name = "max-inbound-request-size", type = String.class)
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer maxInboundRequestSize;
    // Bound through RestApiType by constant name; null when the attribute is absent.
    @XmlAttribute(name = "type")
    protected RestApiType type;
    @XmlAttribute(name = "debug")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean debug;

    /**
     * @return the maximum size of an inbound HTTP message for this REST API type
     */
    public Integer getMaxInboundRequestSize() {
        return maxInboundRequestSize;
    }

    /**
     * @param value the maximum size of an inbound HTTP message for this REST API type
     */
    public void setMaxInboundRequestSize(Integer value) {
        this.maxInboundRequestSize = value;
    }

    /**
     * @return the type of this REST API
     */
    public RestApiType getType() {
        return type;
    }

    /**
     * @param value the type of this REST API
     */
    public void setType(RestApiType value) {
        this.type = value;
    }

    /**
     * @return {@code true} if this REST API should be placed in debug mode
     */
    public boolean isDebug() {
        // An absent debug attribute falls back to the adapter's reading of "false", so the getter
        // never returns null.
        if (debug == null) {
            return new BooleanXmlAdapter().unmarshal("false");
        } else {
            return debug;
        }
    }

    /**
     * @param value {@code true} if this REST API should be placed in debug mode
     */
    public void setDebug(Boolean value) {
        this.debug = value;
    }

}
