/*
 * Lists the REST API types for JAXB binding; the XML text of each constant is exactly its Java
 * name.
 */
package com.dortaria.diffusion.xmlproperties.webserver;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for restApiType.
 * 
 */
@XmlType(name = "restApiType")
@XmlEnum
public enum RestApiType {

    GATEWAY_CONTROL;

    public String value() {
        return name();
    }

    /**
     * Accepts only an exact constant name, so any other text throws IllegalArgumentException.
     */
    public static RestApiType fromValue(String v) {
        return valueOf(v);
    }

}
