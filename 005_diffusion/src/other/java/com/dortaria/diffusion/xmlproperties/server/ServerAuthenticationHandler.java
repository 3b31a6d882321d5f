package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for server-authentication-handler complex type.
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "server-authentication-handler")
public class ServerAuthenticationHandler {

    /**
     * The field is named clazz because class is a reserved word. The XML attribute is still
     * "class", and it is required by the schema.
     */
    @XmlAttribute(name = "class", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String clazz;

    /**
     * Gets the value of the clazz property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClazz() {
        return clazz;
    }

    /**
     * Sets the value of the clazz property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClazz(String value) {
        this.clazz = value;
    }

}
