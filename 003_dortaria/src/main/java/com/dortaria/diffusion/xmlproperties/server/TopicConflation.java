/*
 * Pairs a topic string with a policy string, the two required children of a topic-conflation
 * element, both passed through StringXmlAdapter on the way in and out.
 */
package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "topic-conflation", propOrder = {
    "topic",
    "policy"
})
public class TopicConflation {

    // Required only in the schema; without validation, a missing topic or policy leaves its field
    // null.
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String topic;
    @XmlElement(required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String policy;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }
}
