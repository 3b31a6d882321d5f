package com.dortaria.diffusion.xmlproperties.connectors;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.BytesXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for socket-conditioning.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;complexType name="socket-conditioning">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="input-buffer-size" type="bytes" default="131072" minOccurs="0"/>
 *         &lt;element name="output-buffer-size" type="bytes" default="131072" minOccurs="0"/>
 *         &lt;element name="keep-alive" type="boolean" default="true" minOccurs="0"/>
 *         &lt;element name="no-delay" type="boolean" default="true" minOccurs="0"/>
 *         &lt;element name="reuse-address" type="boolean" default="true" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "socket-conditioning", propOrder = {

})
public class SocketConditioning {

    // The empty propOrder lets the five children appear in any order. Each default is written
    // twice, as defaultValue for an empty element and as the initializer for an absent one, so
    // each pair must change together.
    @XmlElement(name = "input-buffer-size", type = String.class,
            defaultValue = "131072")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer inputBufferSize = 131072;
    // 131072 is 128 × 1024 bytes, matching inputBufferSize. BytesXmlAdapter parses the text into
    // an Integer.
    @XmlElement(name = "output-buffer-size", type = String.class,
            defaultValue = "131072")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer outputBufferSize = 131072;
    // The flags use the boxed Boolean, so an explicit null can be set. The is getters then return
    // null, and unboxing them throws.
    @XmlElement(name = "keep-alive", type = String.class, defaultValue = "true")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Boolean keepAlive = true;
    @XmlElement(name = "no-delay", type = String.class, defaultValue = "true")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Boolean noDelay = true;
    @XmlElement(name = "reuse-address", type = String.class,
            defaultValue = "true")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Boolean reuseAddress = true;

    /**
     * Gets the value of the inputBufferSize property.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getInputBufferSize() {
        // Returns an Integer, so a null set through setInputBufferSize reaches callers unchanged.
        return inputBufferSize;
    }

    /**
     * Sets the value of the inputBufferSize property.
     * 
     * @param value
     *            allowed object is {@link Integer }
     * 
     */
    public void setInputBufferSize(Integer value) {
        // There is no range check here, because values set directly bypass BytesXmlAdapter.
        this.inputBufferSize = value;
    }

    /**
     * Gets the value of the outputBufferSize property.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getOutputBufferSize() {
        return outputBufferSize;
    }

    /**
     * Sets the value of the outputBufferSize property.
     * 
     * @param value
     *            allowed object is {@link Integer }
     * 
     */
    public void setOutputBufferSize(Integer value) {
        this.outputBufferSize = value;
    }

    /**
     * Gets the value of the keepAlive property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isKeepAlive() {
        return keepAlive;
    }

    /**
     * Sets the value of the keepAlive property.
     * 
     * @param value
     *            allowed object is {@link Boolean }
     * 
     */
    public void setKeepAlive(Boolean value) {
        // Null clears the flag rather than restoring the default true.
        this.keepAlive = value;
    }

    /**
     * Gets the value of the noDelay property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isNoDelay() {
        return noDelay;
    }

    /**
     * Sets the value of the noDelay property.
     * 
     * @param value
     *            allowed object is {@link Boolean }
     * 
     */
    public void setNoDelay(Boolean value) {
        this.noDelay = value;
    }

    /**
     * Gets the value of the reuseAddress property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isReuseAddress() {
        return reuseAddress;
    }

    /**
     * Sets the value of the reuseAddress property.
     * 
     * @param value
     *            allowed object is {@link Boolean }
     * 
     */
    public void setReuseAddress(Boolean value) {
        this.reuseAddress = value;
    }

}
