package com.dortaria.diffusion.xmlproperties.server;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for authentication-handlers complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "authentication-handlers", propOrder = {
    "authenticationHandlersAndControlAuthenticationHandlers"
})
public class AuthenticationHandlers {

    // One list keeps both element kinds in document order. When marshalling, each item's class
    // selects its element name, so an item that is neither ServerAuthenticationHandler nor
    // ControlAuthenticationHandler cannot be written.
    @XmlElements({
        @XmlElement(name = "authentication-handler", type = ServerAuthenticationHandler.class),
        @XmlElement(name = "control-authentication-handler", type = ControlAuthenticationHandler.class)
    })
    protected List<Object> authenticationHandlersAndControlAuthenticationHandlers;

    /**
     * Gets the value of the authenticationHandlersAndControlAuthenticationHandlers property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the authenticationHandlersAndControlAuthenticationHandlers property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAuthenticationHandlersAndControlAuthenticationHandlers().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ControlAuthenticationHandler }
     * {@link ServerAuthenticationHandler }
     *
     *
     */
    public List<Object> getAuthenticationHandlersAndControlAuthenticationHandlers() {
        // The field stays null when no handler element was read. Creating the list here means
        // callers never get null, and edits to the returned list go straight into this object.
        if (authenticationHandlersAndControlAuthenticationHandlers == null) {
            authenticationHandlersAndControlAuthenticationHandlers = new ArrayList<Object>();
        }
        return this.authenticationHandlersAndControlAuthenticationHandlers;
    }

}
