package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.PositiveIntXmlAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for selector-thread-pool-definition complex type.
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "selector-thread-pool-definition", propOrder = {
    "size"
})
public class SelectorThreadPoolDefinition {

    // The initializer gives one selector thread when the element is absent, so it must stay in
    // step with defaultValue "1". PositiveIntXmlAdapter converts the token to Integer.
    @XmlElement(type = String.class, defaultValue = "1")
    @XmlJavaTypeAdapter(PositiveIntXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Integer size = 1;

    // This is required in the schema, but it stays null on an instance built in code until setName
    // is called.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    /**
     * Gets the value of the size property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getSize() {
        return size;
    }

    /**
     * Sets the value of the size property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setSize(Integer value) {
        this.size = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

}
