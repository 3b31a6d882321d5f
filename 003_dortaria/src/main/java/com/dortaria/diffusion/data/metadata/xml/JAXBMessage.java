/*
 * Binds the XML message element, which is a record that can also carry a topicDataType attribute.
 * It inherits its name, its multiplicity and its nested records and fields list from JAXBRecord.
 */
package com.dortaria.diffusion.data.metadata.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "message")
@XmlRootElement(name = "message")
public class JAXBMessage extends JAXBRecord {

    /**
     * Optional, and null when the attribute is absent, because the getter supplies no default.
     */
    @XmlAttribute
    protected JAXBTopicDataType topicDataType;


    public JAXBTopicDataType getTopicDataType() {
        return topicDataType;
    }


    public void setTopicDataType(JAXBTopicDataType topicDataType) {
        this.topicDataType = topicDataType;
    }


}
