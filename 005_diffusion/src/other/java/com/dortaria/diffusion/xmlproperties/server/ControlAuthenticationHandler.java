package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Carries only the handler name, held as an attribute of the control-authentication-handler
 * element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "control-authentication-handler")
public class ControlAuthenticationHandler {

    /**
     * Required in the schema, yet left null if the attribute is missing and no validation runs;
     * the text passes through StringXmlAdapter.
     */
    @XmlAttribute(name = "handler-name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String handlerName;

    /**
     * Gets the value of the handlerName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHandlerName() {
        return handlerName;
    }

    /**
     * Sets the value of the handlerName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHandlerName(String value) {
        this.handlerName = value;
    }

}
