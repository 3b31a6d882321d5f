package com.dortaria.diffusion.xmlproperties.webserver;

import com.dortaria.diffusion.xmlproperties.datatypes.MillisXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The session-token-timeout element must come before rest-apis.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rest-service", propOrder = {
    "sessionTokenTimeout",
    "restApis"
})
public class RestServiceDefinition {

    // Default 300000 ms, five minutes, kept by the initializer when the element is absent.
    @XmlElement(name = "session-token-timeout", type = String.class, defaultValue = "300000")
    @XmlJavaTypeAdapter(MillisXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected Long sessionTokenTimeout = 300000L;
    // Unlike the list getters, this returns null when rest-apis is absent, since no instance is
    // created by default.
    @XmlElement(name = "rest-apis", required = true)
    protected RestApis restApis;

    /**
     * @return The timeout of a session token, in milliseconds.
     */
    public Long getSessionTokenTimeout() {
        return sessionTokenTimeout;
    }

    /**
     * @param value The timeout of a session token, in milliseconds.
     */
    public void setSessionTokenTimeout(Long value) {
        this.sessionTokenTimeout = value;
    }

    /**
     * @return The rest-apis elements specify which types of API are hosted at this service.
     */
    public RestApis getRestApis() {
        return restApis;
    }

    /**
     * @param value The rest-apis elements specify which types of API are hosted at this service.
     */
    public void setRestApis(RestApis value) {
        this.restApis = value;
    }

}
