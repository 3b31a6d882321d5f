package com.dortaria.diffusion.xmlproperties.server;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for security complex type.
 */

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "security", propOrder = {})
public class Security {

    // Security uses an empty propOrder, so this child may appear in any order relative to
    // siblings. It is null when the element is absent.
    @XmlElement(name = "authentication-handlers")
    protected AuthenticationHandlers authenticationHandlers;

    /**
     * Gets the value of the authenticationHandlers property.
     * 
     * @return
     *     possible object is
     *     {@link AuthenticationHandlers }
     *     
     */
    public AuthenticationHandlers getAuthenticationHandlers() {
        return authenticationHandlers;
    }

    /**
     * Sets the value of the authenticationHandlers property.
     * 
     * @param value
     *     allowed object is
     *     {@link AuthenticationHandlers }
     *     
     */
    public void setAuthenticationHandlers(AuthenticationHandlers value) {
        this.authenticationHandlers = value;
    }

}
