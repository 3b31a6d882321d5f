package com.dortaria.diffusion.adapters.xmlproperties.jms;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for jms-config element declaration.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <element name="jms-config">
 *   <complexType>
 *     <complexContent>
 *       <sequence>
 *         <element ref="{}binding"/>
 *         <element ref="{}mapping"/>
 *       </sequence>
 *     </complexContent>
 *   </complexType>
 * </element>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jms-config", propOrder = {
    "binding",
    "mapping"
})
@XmlRootElement(name = "jms-config")
public class JmsConfig {

    // The root jms-config element holds exactly one binding followed by one mapping, in propOrder
    // order.
    @XmlElement(required = true)
    protected Binding binding;
    // Required like binding. Without schema validation a missing element leaves the field null,
    // and callers get null from getMapping.
    @XmlElement(required = true)
    protected Mapping mapping;

    /**
     * Gets the value of the binding property.
     *
     * @return
     *     possible object is
     *     {@link Binding }
     *
     */
    public Binding getBinding() {
        return binding;
    }

    /**
     * Sets the value of the binding property.
     *
     * @param value
     *     allowed object is
     *     {@link Binding }
     *
     */
    public void setBinding(Binding value) {
        this.binding = value;
    }

    /**
     * Gets the value of the mapping property.
     *
     * @return
     *     possible object is
     *     {@link Mapping }
     *
     */
    public Mapping getMapping() {
        return mapping;
    }

    /**
     * Sets the value of the mapping property.
     *
     * @param value
     *     allowed object is
     *     {@link Mapping }
     *
     */
    public void setMapping(Mapping value) {
        this.mapping = value;
    }

}
