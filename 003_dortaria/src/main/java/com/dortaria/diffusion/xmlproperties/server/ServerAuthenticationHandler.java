package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Path to the fully qualified class for an authentication-handler.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "server-authentication-handler")
public class ServerAuthenticationHandler {

    /**
     * The fully qualified class for the authentication handler e.g. <strong><br>
     * <br>
     * class="security.MyTestServerHandler"</strong>
     */
    @XmlAttribute(name = "class", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String clazz;

    /**
     * Gets the value of the clazz property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getClazz() {
        // The field is named clazz because class is a reserved word, while the XML attribute is
        // still "class".
        return clazz;
    }

    /**
     * Sets the value of the clazz property.
     * 
     * @param value
     *          allowed object is {@link String }
     * 
     */
    public void setClazz(String value) {
        // The name is kept as text only, and nothing here loads or checks the class.
        this.clazz = value;
    }

}
