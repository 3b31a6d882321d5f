package com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for topics complex type: the topics that subscription
 * validation policies apply to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "topics", propOrder = { "topics" })
public class Topics {

    @XmlElement(name = "topic")
    protected List<Topic> topics;

    /**
     * Gets the value of the topics property. The list is live: changes to
     * it are marshalled.
     *
     * @return the topics, never null
     */
    public List<Topic> getTopics() {
        if (topics == null) {
            topics = new ArrayList<Topic>();
        }
        return this.topics;
    }
}
