package com.dortaria.diffusion.xmlproperties.replication;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for topicReplication complex type.
 * <p>The following schema fragment specifies the expected content contained
 * within this class.
 * <pre>
 * &lt;complexType name="topicReplication">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="topics" type="topics" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="enabled" use="required" type="{http://www.w3.org/2001/XMLSchema}token" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "topicReplication", propOrder = {
        "topics"
})
public class TopicReplication {

    // Implicitly bound as the optional element "topics", the only entry in propOrder. It is null
    // when absent.
    protected Topics topics;

    // enabled is an attribute on topicReplication, not a child element, so propOrder does not list
    // it. It is null when missing.
    @XmlAttribute(name = "enabled", required = true)
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean enabled;

    /**
     * Gets the value of the topics property.
     *
     * @return
     *     possible object is
     *     {@link Topics }
     *
     */
    public Topics getTopics() {
        // Callers must handle null when no topics element was given.
        return topics;
    }

    /**
     * Sets the value of the topics property.
     *
     * @param value
     *     allowed object is
     *     {@link Topics }
     *
     */
    public void setTopics(Topics value) {
        this.topics = value;
    }

    /**
     * Gets the value of the enabled property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isEnabled() {
        // Returns null when enabled was absent. Unboxing to boolean would then throw.
        return enabled;
    }

    /**
     * Sets the value of the enabled property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setEnabled(Boolean value) {
        this.enabled = value;
    }

}
