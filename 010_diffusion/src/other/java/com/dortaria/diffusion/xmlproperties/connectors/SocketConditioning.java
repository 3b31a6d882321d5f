package com.dortaria.diffusion.xmlproperties.connectors;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.BytesXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 
 *                 Low level socket options
 *             
 * 
 * <p>Java class for socket-conditioning complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>&lt;complexType name="socket-conditioning">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="input-buffer-size" type="bytes" default="4096" minOccurs="0"/>
 *         &lt;element name="output-buffer-size" type="bytes" default="65536" minOccurs="0"/>
 *         &lt;element name="keep-alive" type="boolean" default="true" minOccurs="0"/>
 *         &lt;element name="no-delay" type="boolean" default="true" minOccurs="0"/>
 *         &lt;element name="reuse-address" type="boolean" default="true" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "socket-conditioning", propOrder = {

})
public class SocketConditioning {

    /**
     * at path: /diffusion/connectors/connector/socket-conditioning
     */
    @XmlElement(name = "input-buffer-size", type = String.class, defaultValue = "4096")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer inputBufferSize = 4096;
    /**
     * at path: /diffusion/connectors/connector/socket-conditioning
     */
    @XmlElement(name = "output-buffer-size", type = String.class, defaultValue = "65536")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer outputBufferSize = 65536;
    /**
     * at path: /diffusion/connectors/connector/socket-conditioning
     */
    @XmlElement(name = "keep-alive", type = String.class, defaultValue = "true")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean keepAlive = true;
    /**
     * at path: /diffusion/connectors/connector/socket-conditioning
     */
    @XmlElement(name = "no-delay", type = String.class, defaultValue = "true")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean noDelay = true;
    /**
     * at path: /diffusion/connectors/connector/socket-conditioning
     */
    @XmlElement(name = "reuse-address", type = String.class, defaultValue = "true")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean reuseAddress = true;

    /**
     * Gets the value of the inputBufferSize property.
     * 
     * Value is owned by: /diffusion/connectors/connector/socket-conditioning
     * this property has a default value of {@link Integer#valueOf(String) 4096}
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getInputBufferSize() {
        // This is 4096 from the field initializer when input-buffer-size is absent. Configured
        // text is converted by BytesXmlAdapter.
        return inputBufferSize;
    }

    /**
     * Sets the value of the inputBufferSize property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector/socket-conditioning
     * this property has a default value of {@link Integer#valueOf(String) 4096}
     * 
     * @param value allowed object is {@link Integer }
     * 
     */
    public void setInputBufferSize(final Integer value) {
        // Takes an Integer directly, so no BytesXmlAdapter conversion or check applies. Null
        // replaces the 4096 default.
        this.inputBufferSize = value;
    }

    /**
     * Gets the value of the outputBufferSize property.
     * 
     * Value is owned by: /diffusion/connectors/connector/socket-conditioning
     * this property has a default value of {@link Integer#valueOf(String)
     * 65536}
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getOutputBufferSize() {
        // This is 65536 from the field initializer when output-buffer-size is absent. Configured
        // text is converted by BytesXmlAdapter.
        return outputBufferSize;
    }

    /**
     * Sets the value of the outputBufferSize property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector/socket-conditioning
     * this property has a default value of {@link Integer#valueOf(String)
     * 65536}
     * 
     * @param value allowed object is {@link Integer }
     * 
     */
    public void setOutputBufferSize(final Integer value) {
        // Stored as given with no check. Null replaces the 65536 default.
        this.outputBufferSize = value;
    }

    /**
     * Gets the value of the keepAlive property.
     * 
     * Value is owned by: /diffusion/connectors/connector/socket-conditioning
     * this property has a default value of {@link Boolean#valueOf(String)
     * true}
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isKeepAlive() {
        // Returns a boxed Boolean, true by default. Callers that unbox it will throw if it was set
        // to null.
        return keepAlive;
    }

    /**
     * Sets the value of the keepAlive property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector/socket-conditioning
     * this property has a default value of {@link Boolean#valueOf(String)
     * true}
     * 
     * @param value allowed object is {@link Boolean }
     * 
     */
    public void setKeepAlive(final Boolean value) {
        // Null is stored and replaces the true default. Callers unboxing the getter's result then
        // fail.
        this.keepAlive = value;
    }

    /**
     * Gets the value of the noDelay property.
     * 
     * Value is owned by: /diffusion/connectors/connector/socket-conditioning
     * this property has a default value of {@link Boolean#valueOf(String)
     * true}
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isNoDelay() {
        // Boxed, and true unless configured otherwise through BooleanXmlAdapter. It can be null
        // only after setNoDelay(null).
        return noDelay;
    }

    /**
     * Sets the value of the noDelay property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector/socket-conditioning
     * this property has a default value of {@link Boolean#valueOf(String)
     * true}
     * 
     * @param value allowed object is {@link Boolean }
     * 
     */
    public void setNoDelay(final Boolean value) {
        // Stored as given. Null replaces the true default.
        this.noDelay = value;
    }

    /**
     * Gets the value of the reuseAddress property.
     * 
     * Value is owned by: /diffusion/connectors/connector/socket-conditioning
     * this property has a default value of {@link Boolean#valueOf(String)
     * true}
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isReuseAddress() {
        // Boxed, and true unless configured otherwise. It can be null only after
        // setReuseAddress(null).
        return reuseAddress;
    }

    /**
     * Sets the value of the reuseAddress property.
     * 
     * 
     * Value is owned by: /diffusion/connectors/connector/socket-conditioning
     * this property has a default value of {@link Boolean#valueOf(String)
     * true}
     * 
     * @param value allowed object is {@link Boolean }
     * 
     */
    public void setReuseAddress(final Boolean value) {
        // Stored as given. Null replaces the true default rather than restoring it.
        this.reuseAddress = value;
    }

}
