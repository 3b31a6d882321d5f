/*
 * Topic data types a message may declare; "record" is the only one. Uses the same value and
 * fromValue conversion as the field data types.
 */
package com.dortaria.diffusion.content.metadata.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Topic data type of a message.
 */
@XmlType(name = "topicDataType")
@XmlEnum
public enum JAXBTopicDataType {

    @XmlEnumValue("record")
    RECORD("record");

    private final String theValue;

    JAXBTopicDataType(String value) {
        theValue = value;
    }

    public String value() {
        return theValue;
    }

    public static JAXBTopicDataType fromValue(String value) {
        for (JAXBTopicDataType dataType : JAXBTopicDataType.values()) {
            // Only "record" matches; any other text, or null, ends in IllegalArgumentException.
            if (dataType.theValue.equals(value)) {
                return dataType;
            }
        }
        throw new IllegalArgumentException(value);
    }

}
