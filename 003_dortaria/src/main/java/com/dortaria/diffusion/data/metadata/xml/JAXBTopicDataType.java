/*
 * Lists the topic data types that a message element can declare in its topicDataType attribute,
 * each paired with the exact string written in the XML. value() gives the string for a constant.
 * fromValue maps a string back to its constant by scanning every constant in declaration order and
 * comparing exactly and case-sensitively. Any string that does not match, including null, ends in
 * an IllegalArgumentException that carries the input. The @XmlEnumValue strings and the
 * constructor strings are identical for each constant, so JAXB binding and fromValue agree.
 */
package com.dortaria.diffusion.data.metadata.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "topicDataType")
@XmlEnum
public enum JAXBTopicDataType {

    @XmlEnumValue("protocolBuffer")
    PROTOCOL_BUFFER("protocolBuffer"),

    @XmlEnumValue("custom")
    CUSTOM("custom"),

    @XmlEnumValue("record")
    RECORD("record"),

    @XmlEnumValue("singleValue")
    SINGLE_VALUE("singleValue"),

    @XmlEnumValue("childList")
    CHILD_LIST("childList"),

    @XmlEnumValue("pagedString")
    PAGED_STRING("pagedString"),

    @XmlEnumValue("pagedRecord")
    PAGED_RECORD("pagedRecord"),

    @XmlEnumValue("topicNotify")
    TOPIC_NOTIFY("topicNotify"),

    @XmlEnumValue("slave")
    SLAVE("slave"),

    @XmlEnumValue("routing")
    ROUTING("routing"),

    @XmlEnumValue("service")
    SERVICE("service"),

    @XmlEnumValue("remoteControl")
    REMOTE_CONTROL("remoteControl"),

    @XmlEnumValue("remoteService")
    REMOTE_SERVICE("remoteService"),

    @XmlEnumValue("remoteControlRelay")
    REMOTE_CONTROL_RELAY("remoteControlRelay"),

    @XmlEnumValue("remoteServiceRelay")
    REMOTE_SERVICE_RELAY("remoteServiceRelay");

    private final String value;

    JAXBTopicDataType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static JAXBTopicDataType fromValue(String v) {
        for (JAXBTopicDataType c : JAXBTopicDataType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
