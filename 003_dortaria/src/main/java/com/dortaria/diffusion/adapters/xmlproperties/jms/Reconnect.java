package com.dortaria.diffusion.adapters.xmlproperties.jms;

import com.dortaria.diffusion.xmlproperties.datatypes.IntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for reconnect complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="reconnect">
 *   <complexContent>
 *     <sequence>
 *       <element name="max-reconnections" type="{}int-type" default="-1"/>
 *       <element name="interval" type="{}millis-type" default="5000"/>
 *     </sequence>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "reconnect", propOrder = {
    "maxReconnections",
    "interval"
})
public class Reconnect {

    // The initialisers hold the defaults because defaultValue covers only an empty element. type =
    // String.class marks the XML side as text that the adapter turns into an Integer.
    @XmlElement(name = "max-reconnections", required = true, defaultValue = "-1", type = String.class)
    @XmlJavaTypeAdapter(IntXmlAdapter.class)
    protected Integer maxReconnections = -1;
    // The interval is in milliseconds per its adapter, so 5000L means 5 seconds when the element
    // is absent.
    @XmlElement(required = true, defaultValue = "5000", type = String.class)
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    protected Long interval = 5000L;

    /**
     * Gets the value of the maxReconnections property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public Integer getMaxReconnections() {
        // Returned boxed. It is null only if setMaxReconnections was given null.
        return maxReconnections;
    }

    /**
     * Sets the value of the maxReconnections property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setMaxReconnections(Integer value) {
        this.maxReconnections = value;
    }

    /**
     * Gets the value of the interval property.
     *
     * @return
     *     possible object is
     *     {@link Long }
     *
     */
    public Long getInterval() {
        return interval;
    }

    /**
     * Sets the value of the interval property.
     *
     * @param value
     *     allowed object is
     *     {@link Long }
     *
     */
    public void setInterval(Long value) {
        this.interval = value;
    }

}
