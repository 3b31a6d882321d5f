package com.dortaria.diffusion.xmlproperties.connectors;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for connectorType.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="connectorType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}token">
 *     &lt;enumeration value="all"/>
 *     &lt;enumeration value="client"/>
 *     &lt;enumeration value="policy"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "connectorType")
@XmlEnum
public enum ConnectorType {

    @XmlEnumValue("all")
    ALL("all"),
    @XmlEnumValue("client")
    CLIENT("client"),
    @XmlEnumValue("policy")
    POLICY("policy");

    private final String value;

    ConnectorType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * This matches the lowercase XML value, not the constant name, so fromValue("ALL") fails. A
     * null or unknown value throws IllegalArgumentException.
     */
    public static ConnectorType fromValue(String v) {
        for (ConnectorType c : ConnectorType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
