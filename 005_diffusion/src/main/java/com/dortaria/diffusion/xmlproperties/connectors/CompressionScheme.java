package com.dortaria.diffusion.xmlproperties.connectors;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for compression-scheme.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="compression-scheme">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}token">
 *     &lt;enumeration value="ZLIB"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "compression-scheme")
@XmlEnum
public enum CompressionScheme {

    ZLIB;

    public String value() {
        return name();
    }

    /**
     * fromValue relies on valueOf, so the XML token must match the constant name exactly. Any
     * other text throws IllegalArgumentException, and null throws NullPointerException.
     */
    public static CompressionScheme fromValue(String v) {
        return valueOf(v);
    }

}
