package com.dortaria.diffusion.xmlproperties.server;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * Handlers of the three kinds share one list, so their relative order in the XML is kept as one
 * sequence rather than three.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "authentication-handlers", propOrder = {
    "authenticationHandlersAndControlAuthenticationHandlersAndSystemAuthenticationHandlers"
})
public class AuthenticationHandlers {

    // On unmarshal each element name picks the class; on marshal each item's class picks the
    // element name, so only these three classes belong in the list.
    @XmlElements({
        @XmlElement(name = "authentication-handler", type = ServerAuthenticationHandler.class),
        @XmlElement(name = "control-authentication-handler", type = ControlAuthenticationHandler.class),
        @XmlElement(name = "system-authentication-handler", type = SystemAuthenticationHandler.class)
    })
    protected List<Object> authenticationHandlersAndControlAuthenticationHandlersAndSystemAuthenticationHandlers;

    /**
     * Gets the value of the authenticationHandlersAndControlAuthenticationHandlersAndSystemAuthenticationHandlers property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the authenticationHandlersAndControlAuthenticationHandlersAndSystemAuthenticationHandlers property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAuthenticationHandlersAndControlAuthenticationHandlersAndSystemAuthenticationHandlers().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ServerAuthenticationHandler }
     * {@link SystemAuthenticationHandler }
     * {@link ControlAuthenticationHandler }
     * 
     * 
     */
    public List<Object> getAuthenticationHandlersAndControlAuthenticationHandlersAndSystemAuthenticationHandlers() {
        // Created on first access so the getter never returns null; there is no setter, so callers
        // change the list in place.
        if (authenticationHandlersAndControlAuthenticationHandlersAndSystemAuthenticationHandlers == null) {
            authenticationHandlersAndControlAuthenticationHandlersAndSystemAuthenticationHandlers = new ArrayList<Object>();
        }
        return this.authenticationHandlersAndControlAuthenticationHandlersAndSystemAuthenticationHandlers;
    }

}
