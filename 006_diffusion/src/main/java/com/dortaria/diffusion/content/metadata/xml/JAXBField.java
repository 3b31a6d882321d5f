/*
 * Holds one field element's attributes, which JAXB binds straight onto the private fields. Every
 * attribute here except type comes back null when absent. MFieldImpl.initialiseFromJaxbField then
 * keeps its own scale and allowsEmpty defaults and parses default only when present. toJaxbObject
 * fills these attributes back in.
 */
package com.dortaria.diffusion.content.metadata.xml;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A single field in a record.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "field")
@XmlRootElement(name = "field")
public class JAXBField extends JAXBNode {

    @XmlAttribute(
        name = "type",
        required = true)
    private JAXBDataType theType;

    @XmlAttribute(name = "default")
    private String theDefault;

    @XmlAttribute(name = "scale")
    private BigInteger theScale;

    /**
     * Boxed so that a missing attribute stays null; MFieldImpl then keeps its false default.
     */
    @XmlAttribute(name = "allowsEmpty")
    private Boolean thisAllowsEmpty;

    /**
     * Read only for customString fields; MFieldCustomString throws IllegalStateException when it
     * is null.
     */
    @XmlAttribute(name = "customFieldHandlerClassName")
    private String theCustomFieldHandlerClassName;


    public JAXBDataType getType() {
        // A missing type reads as STRING, so MFieldImpl.create builds an MFieldString for it.
        if (theType == null) {
            return JAXBDataType.STRING;
        } else {
            return theType;
        }
    }

    public void setType(JAXBDataType value) {
        theType = value;
    }

    public String getDefault() {
        return theDefault;
    }

    public void setDefault(String value) {
        theDefault = value;
    }

    public BigInteger getScale() {
        return theScale;
    }

    public void setScale(BigInteger value) {
        theScale = value;
    }

    public Boolean isAllowsEmpty() {
        return thisAllowsEmpty;
    }

    public void setAllowsEmpty(Boolean value) {
        thisAllowsEmpty = value;
    }

    public String getCustomFieldHandlerClassName() {
        return theCustomFieldHandlerClassName;
    }

    public void setCustomFieldHandlerClassName(String customFieldHandlerClassName) {
        theCustomFieldHandlerClassName = customFieldHandlerClassName;
    }
}
