/*
 * Maps the topic data type attribute of a message to XML text; its only constant is RECORD.
 * fromValue needs an exact, case-sensitive match and otherwise throws IllegalArgumentException
 * with the given text, null included. The nested Transformer plugs fromValue and value into Simple
 * XML's Transform interface.
 */
package com.dortaria.diffusion.content.metadata.xml;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.transform.Transform;

@Root(name = "topicDataType")
public enum JAXBTopicDataType {

    RECORD("record");

    private final String theValue;

    JAXBTopicDataType(String value) {
        theValue = value;
    }

    public String value() {
        return theValue;
    }

    public static JAXBTopicDataType fromValue(String value) {
        for (JAXBTopicDataType c : JAXBTopicDataType.values()) {
            if (c.theValue.equals(value)) {
                return c;
            }
        }
        throw new IllegalArgumentException(value);
    }

    public static class Transformer implements Transform<JAXBTopicDataType> {

        @Override
        public JAXBTopicDataType read(String value) throws Exception {
            return JAXBTopicDataType.fromValue(value);
        }

        @Override
        public String write(JAXBTopicDataType value) throws Exception {
            return value.value();
        }

    }
}
