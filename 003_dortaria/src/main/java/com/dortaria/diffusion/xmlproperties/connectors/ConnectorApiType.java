package com.dortaria.diffusion.xmlproperties.connectors;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The API type performed by the connector
 */
@XmlType(name = "connectorApiType")
@XmlEnum
public enum ConnectorApiType {

    /**
     * Apply to all APIs
     */
    @XmlEnumValue("all") ALL("all"),

    /**
     * Apply to the classic API
     */
    @XmlEnumValue("classic") CLASSIC("classic"),

    /**
     * Apply to the unified API
     */
    @XmlEnumValue("unified") UNIFIED("unified");

    private final String value;

    ConnectorApiType(String v) {
        value = v;
    }

    /**
     * @return A string version of the connector API type
     */
    public String value() {
        return value;
    }

    /**
     * @param v
     *            A string value for a connector API type
     * @return The corresponding connector API type
     * @throws IllegalArgumentException
     *             If the string does not correspond to a connector API type
     */
    public static ConnectorApiType fromValue(String v) {
        // The match is exact and case-sensitive, with no trimming, so "All" is rejected. A null
        // argument matches nothing and reaches the exception with a null message.
        for (ConnectorApiType c : ConnectorApiType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
