package com.dortaria.diffusion.xmlproperties.connectors;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The type of client of the connector.
 */
@XmlType(name = "connectorType")
@XmlEnum
public enum ConnectorType {

    /**
     * Apply to all connectors bound to this topic.
     */
    @XmlEnumValue("all") ALL("all"),

    /**
     * Apply to only external client connectors bound to this topic.
     */
    @XmlEnumValue("client") CLIENT("client"),

    /**
     * Apply to only connectors bound to this topic which respond to application events, such as services.
     */
    @XmlEnumValue("event") EVENT("event"),

    /**
     * Apply to only remote policy zone connectors for this topic.
     */
    @XmlEnumValue("policy") POLICY("policy");

    private final String value;

    ConnectorType(String v) {
        value = v;
    }

    /**
     * @return A String version of the connector type
     */
    public String value() {
        return value;
    }

    /**
     * @param v
     *            A string representation of a connector type
     * @return Connector type corresponding to the provided string
     * @throws IllegalArgumentException
     *             If there is no connector type corresponding to the supplied string
     */
    public static ConnectorType fromValue(String v) {
        // The match is exact and case-sensitive on the XML literal, and the input is not trimmed,
        // so "Client" or " client" fails. A null argument matches nothing and throws below with a
        // null message.
        for (ConnectorType c : ConnectorType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
