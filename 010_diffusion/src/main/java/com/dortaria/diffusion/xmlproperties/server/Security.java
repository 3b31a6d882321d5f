package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for security complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "security", propOrder = {

})
public class Security {

    // Both elements are optional and may come in either order, as the empty propOrder allows. Each
    // stays null when absent.
    @XmlElement(name = "authorisation-handler-class")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String authorisationHandlerClass;
    // Unlike the handler list inside it, this object is not created on demand. Callers must check
    // getAuthenticationHandlers() for null before reading the list.
    @XmlElement(name = "authentication-handlers")
    protected AuthenticationHandlers authenticationHandlers;

    /**
     * Gets the value of the authorisationHandlerClass property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getAuthorisationHandlerClass() {
        return authorisationHandlerClass;
    }

    /**
     * Sets the value of the authorisationHandlerClass property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setAuthorisationHandlerClass(String value) {
        this.authorisationHandlerClass = value;
    }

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
