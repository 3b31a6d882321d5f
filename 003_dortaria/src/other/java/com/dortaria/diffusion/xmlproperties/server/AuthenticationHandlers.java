package com.dortaria.diffusion.xmlproperties.server;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * Defines all authentication handlers for Diffusion to use. <br>
 * For example: <strong> <br>
 * <br>
 * &lt;authentication-handlers>&lt;control-authentication-handler handler-name="TestControlAuth"/>&lt;authentication-handler class="security.unit.DoNothingAuthenticationHandler"/>&lt;/authentication-handlers></strong>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "authentication-handlers", propOrder = {
    "authenticationHandlersAndControlAuthenticationHandlers"
})
public class AuthenticationHandlers {

    // Both element kinds share one list, so their document order is kept. The element name decides
    // each entry's class, and when writing, the class decides the name. An entry of any other type
    // cannot be written as either element.
    @XmlElements({
        @XmlElement(name = "control-authentication-handler", type = ControlAuthenticationHandler.class),
        @XmlElement(name = "authentication-handler", type = ServerAuthenticationHandler.class)
    })
    protected List<Object> authenticationHandlersAndControlAuthenticationHandlers;

    /**
     * Gets the value of the authenticationHandlersAndControlAuthenticationHandlers property.
     * 
     * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the authenticationHandlersAndControlAuthenticationHandlers property.
     * 
     * <p>For example, to add a new item, do as follows:
     * 
     * <pre>
     * getAuthenticationHandlersAndControlAuthenticationHandlers().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list {@link ServerAuthenticationHandler } {@link ControlAuthenticationHandler }
     * 
     * 
     */
    public List<Object> getAuthenticationHandlersAndControlAuthenticationHandlers() {
        // Created on first access, so a section with no handlers gives an empty list rather than
        // null. Callers must test each entry with instanceof.
        if (authenticationHandlersAndControlAuthenticationHandlers == null) {
            authenticationHandlersAndControlAuthenticationHandlers = new ArrayList<Object>();
        }
        return this.authenticationHandlersAndControlAuthenticationHandlers;
    }

}
