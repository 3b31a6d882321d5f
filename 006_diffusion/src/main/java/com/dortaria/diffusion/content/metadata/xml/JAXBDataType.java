/*
 * Maps each field data type to the text JAXB reads and writes in a field's type attribute. value()
 * and fromValue() convert between the constant and that text. MFieldImpl.create switches on the
 * constant to pick the field class it builds.
 */
package com.dortaria.diffusion.content.metadata.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Data type for fields in the message.
 */
@XmlType(
    name = "dataType"
)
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
    private final String theValue;

    JAXBDataType(String value) {
        theValue = value;
    }

    public String value() {
        return theValue;
    }

    public static JAXBDataType fromValue(String value) {
        for (JAXBDataType dataType : JAXBDataType.values()) {
            // The match is exact and case-sensitive. For example, "integerString" gives
            // INTEGER_STRING, while "IntegerString" or null falls through to the
            // IllegalArgumentException.
            if (dataType.theValue.equals(value)) {
                return dataType;
            }
        }
        throw new IllegalArgumentException(value);
    }

}
