package com.dortaria.diffusion.xmlproperties.connectors;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for protocol.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="protocol">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}token">
 *     &lt;enumeration value="DIFFUSION_WEBSOCKET"/>
 *     &lt;enumeration value="DIFFUSION_HTTP_LONG_POLL"/>
 *     &lt;enumeration value="MQTT_TCP"/>
 *     &lt;enumeration value="MQTT_WEBSOCKET"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "protocol")
@XmlEnum
public enum Protocol {

    DIFFUSION_WEBSOCKET,
    DIFFUSION_HTTP_LONG_POLL,
    MQTT_TCP,
    MQTT_WEBSOCKET;

    public String value() {
        return name();
    }

    /**
     * The XML token must equal the constant name exactly, such as MQTT_TCP. valueOf throws
     * IllegalArgumentException for anything else and NullPointerException for null.
     */
    public static Protocol fromValue(String v) {
        return valueOf(v);
    }

}
