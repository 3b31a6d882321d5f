package com.dortaria.diffusion.xmlproperties.license;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for address-scheme.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="address-scheme">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}token">
 *     &lt;enumeration value="mac"/>
 *     &lt;enumeration value="ipaddress"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "address-scheme")
@XmlEnum
public enum AddressScheme {

    /**
     * MAC addresses are embeded in data representation.
     */
    @XmlEnumValue("mac")
    MAC("mac"),

    /**
     * IP addresses are embeded in data representation.
     */
    @XmlEnumValue("ipaddress")
    IPADDRESS("ipaddress");
    /**
     * This is the XML token for the constant. fromValue matches against it, not against the
     * constant name.
     */
    private final String value;

    /**
     * Constructor.
     * 
     * @param v The scheme value.
     */
    AddressScheme(String v) {
        value = v;
    }

    /**
     * Get the scheme value.
     * 
     * @return The scheme value.
     */
    public String value() {
        return value;
    }

    /**
     * Parse a given scheme value.
     * 
     * @param v The value to parse.
     * @return The parsed scheme.
     */
    public static AddressScheme fromValue(String v) {
        // The scan uses exact, case-sensitive matching, so "mac" matches but "MAC" or " mac" does
        // not.
        for (AddressScheme c: AddressScheme.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Every unmatched input ends here, including null, because equals(null) is false for each
        // constant.
        throw new IllegalArgumentException(v);
    }

}
