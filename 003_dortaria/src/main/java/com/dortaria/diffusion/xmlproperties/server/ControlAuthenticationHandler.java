package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Nominates a control authentication handler by its handler-name.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "control-authentication-handler")
public class ControlAuthenticationHandler {

    /**
     * The name of the control authentication handler.
     */
    @XmlAttribute(name = "handler-name", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String handlerName;

    /**
     * Gets the value of the handlerName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getHandlerName() {
        // Null until set or read from the handler-name attribute.
        return handlerName;
    }

    /**
     * Sets the value of the handlerName property.
     * 
     * @param value
     *          allowed object is {@link String }
     * 
     */
    public void setHandlerName(String value) {
        // Stored as given. StringXmlAdapter applies only during XML conversion.
        this.handlerName = value;
    }

}
