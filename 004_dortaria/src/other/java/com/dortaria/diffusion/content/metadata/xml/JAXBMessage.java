/*
 * Simple XML binding for the message root: a record with its nested records and fields, plus an
 * optional topicDataType attribute. Unlike JAXBField's type, the getter for this attribute returns
 * null when it is absent.
 */
package com.dortaria.diffusion.content.metadata.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "message")
public class JAXBMessage extends JAXBRecord {

    @Attribute(name = "topicDataType", required = false)
    private JAXBTopicDataType theTopicDataType;

    /**
     * Gets topicDataType attribute.
     */
    public JAXBTopicDataType getTopicDataType() {
        return theTopicDataType;
    }

    /**
     * Sets topicDataType attribute.
     */
    public void setTopicDataType(JAXBTopicDataType value) {
        theTopicDataType = value;
    }
}
