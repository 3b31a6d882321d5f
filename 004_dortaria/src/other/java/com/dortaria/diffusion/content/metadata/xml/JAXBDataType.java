/*
 * Maps field data types to the text used for them in the XML metadata. fromValue scans the
 * constants for an exact, case-sensitive match and throws IllegalArgumentException carrying the
 * unmatched text; null matches nothing and also throws. Transformer adapts fromValue and value to
 * Simple XML's Transform interface for reading and writing.
 */
package com.dortaria.diffusion.content.metadata.xml;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.transform.Transform;

@Root(name = "dataType")
public enum JAXBDataType {

    STRING("string"),
    INTEGER_STRING("integerString"),
    DECIMAL_STRING("decimalString"),
    CUSTOM_STRING("customString");

    private final String theValue;

    JAXBDataType(String value) {
        theValue = value;
    }

    public String value() {
        return theValue;
    }

    public static JAXBDataType fromValue(String value) {
        for (JAXBDataType c : JAXBDataType.values()) {
            if (c.theValue.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }

    public static class Transformer implements Transform<JAXBDataType> {

        @Override
        public JAXBDataType read(String value) throws Exception {
            return JAXBDataType.fromValue(value);
        }

        @Override
        public String write(JAXBDataType value) throws Exception {
            return value.value();
        }

    }
}
