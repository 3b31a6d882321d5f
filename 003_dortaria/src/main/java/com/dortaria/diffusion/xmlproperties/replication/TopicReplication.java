package com.dortaria.diffusion.xmlproperties.replication;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for the topicReplication complex type. <table> <tr><td><b>topics</b></td><td>List of topic paths</td></tr> <tr><td><b>enabled</b></td><td>Whether topic replication is enabled.</td></tr> </table>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "topicReplication", propOrder = { "topics" })
public class TopicReplication {

    /**
     * List of topic paths
     */
    @XmlElement(required = true)
    protected Topics topics;

    /**
     * Whether topic replication is enabled.
     */
    @XmlAttribute(name = "enabled", required = true)
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean enabled;

    /**
     * Gets the value of the topics property.
     * 
     * @return possible object is {@link Topics }
     * 
     */
    public Topics getTopics() {
        // Null until set or unmarshalled. Unlike Topics.getTopicPaths, this getter creates nothing
        // lazily, so check for null before dereferencing.
        return topics;
    }

    /**
     * Sets the value of the topics property.
     * 
     * @param value
     *          allowed object is {@link Topics }
     * 
     */
    public void setTopics(Topics value) {
        // Setting null drops the required topics element.
        this.topics = value;
    }

    /**
     * Gets the value of the enabled property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isEnabled() {
        // Null, not false, when enabled was never set. Unboxing it in a condition throws
        // NullPointerException.
        return enabled;
    }

    /**
     * Sets the value of the enabled property.
     * 
     * @param value
     *          allowed object is {@link Boolean }
     * 
     */
    public void setEnabled(Boolean value) {
        this.enabled = value;
    }

}
