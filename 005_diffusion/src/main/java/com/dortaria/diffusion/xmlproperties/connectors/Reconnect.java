package com.dortaria.diffusion.xmlproperties.connectors;

import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.PositiveIntXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Used for defining the reconnect configuration.
 * 
 * <p>
 * Java class for reconnect definition type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="reconnect" &gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="keep-alive" type="millis" minOccurs="0"/&gt;
 *         &lt;element name="max-depth" type="positive-int" default="0" minOccurs="0"/&gt;
 *         &lt;element name="recovery-buffer-size" type="positive-int" default="128" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "reconnect", propOrder = {

})
public class Reconnect {

    // The empty propOrder lets the three children appear in any order. keep-alive has no default,
    // so it stays null when absent. MillisXmlAdapter turns its text into a Long.
    @XmlElement(name = "keep-alive", type = String.class)
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Long keepAlive;
    // The default 0 is written both in defaultValue, used for an empty element, and in the
    // initializer, used for an absent one. Keep them equal.
    @XmlElement(name = "max-depth", type = String.class,
            defaultValue = "0")
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer maxDepth = 0;
    // This follows the same pairing as maxDepth, here with 128 in both places.
    @XmlElement(name = "recovery-buffer-size", type = String.class,
            defaultValue = "128")
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer recoveryBufferSize = 128;

    /**
     * Gets the value of the keepAlive property.
     * 
     * @return possible object is {@link Long }
     * 
     */
    public Long getKeepAlive() {
        return keepAlive;
    }

    /**
     * Sets the value of the keepAlive property.
     * 
     * @param value
     *            allowed object is {@link Long }
     * 
     */
    public void setKeepAlive(Long value) {
        this.keepAlive = value;
    }

    /**
     * Gets the value of the maxDepth property.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getMaxDepth() {
        return maxDepth;
    }

    /**
     * Sets the value of the maxDepth property.
     * 
     * @param value
     *            allowed object is {@link Integer }
     * 
     */
    public void setMaxDepth(Integer value) {
        // Setters store the value as given with no range check. Only XML text goes through
        // PositiveIntXmlAdapter.
        this.maxDepth = value;
    }

    /**
     * Gets the value of the recoveryBufferSize property.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    public Integer getRecoveryBufferSize() {
        return recoveryBufferSize;
    }

    /**
     * Sets the value of the recoveryBufferSize property.
     * 
     * @param value
     *            allowed object is {@link Integer }
     * 
     */
    public void setRecoveryBufferSize(Integer value) {
        this.recoveryBufferSize = value;
    }

}
