/*
 * Lists the field data types and the exact strings used for them in the XML type attribute.
 * value() gives the string for a constant, and fromValue does the reverse lookup by scanning every
 * constant. JAXBField.getType returns STRING when the attribute is absent.
 */
package com.dortaria.diffusion.data.metadata.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "dataType")
@XmlEnum
public enum JAXBDataType {

    @XmlEnumValue("string")
    STRING("string"),
    @XmlEnumValue("integerString")
    INTEGER_STRING("integerString"),
    @XmlEnumValue("decimalString")
    DECIMAL_STRING("decimalString"),
    @XmlEnumValue("customString")
    CUSTOM_STRING("customString");
    private final String value;

    JAXBDataType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * The match is exact and case-sensitive, so "String" fails. A null argument matches nothing
     * and also ends in the exception.
     */
    public static JAXBDataType fromValue(String v) {
        for (JAXBDataType c: JAXBDataType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
