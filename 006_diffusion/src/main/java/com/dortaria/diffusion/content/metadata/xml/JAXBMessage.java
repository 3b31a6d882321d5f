/*
 * Root message element: record content plus an optional topicDataType attribute, which stays null
 * when the attribute is missing, since its getter supplies no default.
 */
package com.dortaria.diffusion.content.metadata.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The top level of a message metadata definition.
 * @see JAXBRecord
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "message")
@XmlRootElement(name = "message")
public class JAXBMessage extends JAXBRecord {

    @XmlAttribute(name = "topicDataType")
    private JAXBTopicDataType theTopicDataType;

    public JAXBTopicDataType getTopicDataType() {
        return theTopicDataType;
    }

    public void setTopicDataType(JAXBTopicDataType value) {
        theTopicDataType = value;
    }

}
