package com.dortaria.diffusion.xmlproperties.aliases;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Java class for the alias complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "alias", propOrder = {})
public class Alias {
    // The empty propOrder leaves the order of the source and destination elements unspecified.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String source;
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String destination;
    // The name is carried as an attribute of the alias element, while source and destination are
    // child elements.
    @XmlAttribute(name = "name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String name;

    /**
     * Get the source alias's value.
     * @return source alias.
     */
    public String getSource() {
        return source;
    }

    /**
     * Set the source alias.
     * @param value source alias, not {@code null}.
     */
    public void setSource(String value) {
        this.source = value;
    }

    /**
     * Get the destination of the source alias.
     * @return destination value.
     */
    public String getDestination() {
        return destination;
    }

    /**
     * Set the destination of the source alias.
     * @param value destination value.
     */
    public void setDestination(String value) {
        this.destination = value;
    }

    /**
     * Return the name of this {@link Alias}.
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the {@link Alias} name.
     * @param value name, not {@code null}.
     */
    public void setName(String value) {
        this.name = value;
    }
}
