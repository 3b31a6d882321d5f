package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for system-authentication-handler complex type.
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "system-authentication-handler")
public class SystemAuthenticationHandler {

    /**
     * This attribute is optional. A null value here means the getter reports the built-in scheme
     * instead.
     */
    @XmlAttribute(name = "hash-scheme")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String hashScheme;

    /**
     * Gets the value of the hashScheme property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHashScheme() {
        // When the attribute is absent or was set to null, the fallback goes through the same
        // StringXmlAdapter as parsed values, so it gets the same treatment. Setting null therefore
        // restores the fallback.
        if (hashScheme == null) {
            return new StringXmlAdapter().unmarshal("PBKDF-SHA256-1000");
        } else {
            return hashScheme;
        }
    }

    /**
     * Sets the value of the hashScheme property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHashScheme(String value) {
        this.hashScheme = value;
    }

}
