package com.dortaria.diffusion.adapters.xmlproperties.jms;

import com.dortaria.diffusion.xmlproperties.datatypes.JMSMessagePriorityAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for priority complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="priority">
 *   <complexContent>
 *     <attribute name="low" type="{}low-priority-type" />
 *     <attribute name="high" type="{}high-priority-type" />
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "priority")
public class Priority {

    /**
     * Boxed so absence can be detected. The int getter then substitutes the default.
     */
    @XmlAttribute(name = "low")
    @XmlJavaTypeAdapter(JMSMessagePriorityAdapter.class)
    protected Integer low;
    @XmlAttribute(name = "high")
    @XmlJavaTypeAdapter(JMSMessagePriorityAdapter.class)
    protected Integer high;

    /**
     * Gets the value of the low property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public int getLow() {
        // An absent low level becomes "3", parsed by the same adapter as the attribute, so an
        // adapter change alters the default as well.
        if (low == null) {
            return new JMSMessagePriorityAdapter().unmarshal("3");
        } else {
            return low;
        }
    }

    /**
     * Sets the value of the low property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setLow(Integer value) {
        this.low = value;
    }

    /**
     * Gets the value of the high property.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    public int getHigh() {
        // An absent high level becomes "7" in the same way. Nothing here checks that low does not
        // exceed high.
        if (high == null) {
            return new JMSMessagePriorityAdapter().unmarshal("7");
        } else {
            return high;
        }
    }

    /**
     * Sets the value of the high property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public void setHigh(Integer value) {
        this.high = value;
    }

}
