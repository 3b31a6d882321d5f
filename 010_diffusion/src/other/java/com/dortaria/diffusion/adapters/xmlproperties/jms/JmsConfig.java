package com.dortaria.diffusion.adapters.xmlproperties.jms;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for jms-config complex type.
 *
 * <pre>
 * &lt;complexType name="jms-config">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;all>
 *         &lt;element name="binding" type="{}binding"/>
 *         &lt;element name="mapping" type="{}mapping"/>
 *       &lt;/all>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jms-config", propOrder = { })
@XmlRootElement(name = "jms-config")
public class JmsConfig {
    // This class is the document root, jms-config. Both children are required by the schema and
    // may come in either order. Unmarshalling without schema validation leaves a missing one null,
    // so callers of the getters should check.
    @XmlElement(required = true)
    protected Binding binding;
    @XmlElement(required = true)
    protected Mapping mapping;

    /**
     * Gets the value of the binding property.
     *
     * @return possible object is {@link Binding }
     *
     */
    public Binding getBinding() {
        return binding;
    }

    /**
     * Sets the value of the binding property.
     *
     * @param value
     *            allowed object is {@link Binding }
     *
     */
    public void setBinding(Binding value) {
        this.binding = value;
    }

    /**
     * Gets the value of the mapping property.
     *
     * @return possible object is {@link Mapping }
     *
     */
    public Mapping getMapping() {
        return mapping;
    }

    /**
     * Sets the value of the mapping property.
     *
     * @param value
     *            allowed object is {@link Mapping }
     *
     */
    public void setMapping(Mapping value) {
        this.mapping = value;
    }

}
