package com.dortaria.diffusion.xmlproperties.connectors;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for proxyProtocol.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="proxyProtocol">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}token">
 *     &lt;enumeration value="NONE"/>
 *     &lt;enumeration value="HA_PROXY"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "proxyProtocol")
@XmlEnum
public enum ProxyProtocol {

    NONE,
    HA_PROXY;

    public String value() {
        return name();
    }

    /**
     * The token must equal NONE or HA_PROXY exactly. Other text throws IllegalArgumentException,
     * and null throws NullPointerException.
     */
    public static ProxyProtocol fromValue(String v) {
        return valueOf(v);
    }

}
