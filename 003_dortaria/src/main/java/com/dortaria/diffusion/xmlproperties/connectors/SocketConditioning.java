package com.dortaria.diffusion.xmlproperties.connectors;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.BytesXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Every field has an initialiser, so a new instance, or an element with no children, starts with
 * buffers of 4096 and 65536 bytes and all three flags true.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "socket-conditioning", propOrder = {
    "inputBufferSize",
    "outputBufferSize",
    "keepAlive",
    "noDelay",
    "reuseAddress"
})
public class SocketConditioning {

    // 4096 is 4 × 1024 and 65536 is 64 × 1024. Keep each initialiser equal to its defaultValue so
    // the object and the schema agree.
    @XmlElement(name = "input-buffer-size", type = String.class, defaultValue = "4096")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer inputBufferSize = 4096;
    @XmlElement(name = "output-buffer-size", type = String.class, defaultValue = "65536")
    @XmlJavaTypeAdapter(BytesXmlAdapter.class)
    protected Integer outputBufferSize = 65536;
    // The flags use Boolean, not boolean, so setKeepAlive(null) is allowed and isKeepAlive then
    // returns null. Callers that unbox the result must check it.
    @XmlElement(name = "keep-alive", type = String.class, defaultValue = "true")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean keepAlive = true;
    @XmlElement(name = "no-delay", type = String.class, defaultValue = "true")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean noDelay = true;
    @XmlElement(name = "reuse-address", type = String.class, defaultValue = "true")
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean reuseAddress = true;

    /**
     * Gets the value of the inputBufferSize property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     */
    public Integer getInputBufferSize() {
        return this.inputBufferSize;
    }

    /**
     * Sets the value of the inputBufferSize property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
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
     */
    public Integer getOutputBufferSize() {
        return this.outputBufferSize;
    }

    /**
     * Sets the value of the outputBufferSize property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     */
    public void setOutputBufferSize(Integer value) {
        this.outputBufferSize = value;
    }

    /**
     * Gets the value of the keepAlive property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     */
    public Boolean isKeepAlive() {
        // Unlike Policy.isAutomatic, these getters apply no default of their own. The default
        // exists only as the field's starting value.
        return this.keepAlive;
    }

    /**
     * Sets the value of the keepAlive property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     */
    public void setKeepAlive(Boolean value) {
        this.keepAlive = value;
    }

    /**
     * Gets the value of the noDelay property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     */
    public Boolean isNoDelay() {
        return this.noDelay;
    }

    /**
     * Sets the value of the noDelay property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     */
    public void setNoDelay(Boolean value) {
        this.noDelay = value;
    }

    /**
     * Gets the value of the reuseAddress property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     */
    public Boolean isReuseAddress() {
        return this.reuseAddress;
    }

    /**
     * Sets the value of the reuseAddress property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     */
    public void setReuseAddress(Boolean value) {
        this.reuseAddress = value;
    }
}
