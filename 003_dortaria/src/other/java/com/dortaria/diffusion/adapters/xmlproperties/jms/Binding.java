package com.dortaria.diffusion.adapters.xmlproperties.jms;

import com.dortaria.diffusion.xmlproperties.datatypes.JMSQueueDistributionModeAdapter;
import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for binding complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType>
 *   <complexContent>
 *     <sequence>
 *       <element ref="{}env"/>
 *       <element ref="{}connection-factory"/>
 *       <element name="root-topic" type="{}topic-path-type"/>
 *       <element name="queue-distribution-mode" type="{}queue-distribution-mode-type" default="RANDOM"/>
 *       <element ref="{}priority" minOccurs="0"/>
 *       <element ref="{}topic-aliases" maxOccurs="unbounded" minOccurs="0"/>
 *     </sequence>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "binding", propOrder = {
    "env",
    "connectionFactory",
    "rootTopic",
    "queueDistributionMode",
    "priority",
    "topicAliases"
})
public class Binding {

    // Field order must match propOrder, which fixes the order of child elements when marshalling.
    @XmlElement(required = true)
    protected Env env;
    @XmlElement(name = "connection-factory", required = true)
    protected ConnectionFactory connectionFactory;
    @XmlElement(name = "root-topic", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String rootTopic;
    // The initialiser supplies RANDOM when the element is missing. JAXB's defaultValue applies
    // only to an element that is present but empty.
    @XmlElement(name = "queue-distribution-mode", required = true, defaultValue = "RANDOM")
    @XmlJavaTypeAdapter(JMSQueueDistributionModeAdapter.class)
    protected String queueDistributionMode = "RANDOM";
    // Optional and null when absent. Priority's own getters supply default levels once an element
    // exists.
    protected Priority priority;
    // Each topic-aliases element adds one entry, in document order. The field stays null until an
    // element is read or the getter is called.
    @XmlElement(name = "topic-aliases")
    protected List<TopicAliases> topicAliases;

    /**
     * Gets the value of the env property.
     *
     * @return
     *     possible object is
     *     {@link Env }
     *
     */
    public Env getEnv() {
        return env;
    }

    /**
     * Sets the value of the env property.
     *
     * @param value
     *     allowed object is
     *     {@link Env }
     *
     */
    public void setEnv(Env value) {
        this.env = value;
    }

    /**
     * Gets the value of the connectionFactory property.
     *
     * @return
     *     possible object is
     *     {@link ConnectionFactory }
     *
     */
    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    /**
     * Sets the value of the connectionFactory property.
     *
     * @param value
     *     allowed object is
     *     {@link ConnectionFactory }
     *
     */
    public void setConnectionFactory(ConnectionFactory value) {
        this.connectionFactory = value;
    }

    /**
     * Gets the value of the rootTopic property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getRootTopic() {
        return rootTopic;
    }

    /**
     * Sets the value of the rootTopic property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setRootTopic(String value) {
        this.rootTopic = value;
    }

    /**
     * Gets the value of the queueDistributionMode property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getQueueDistributionMode() {
        return queueDistributionMode;
    }

    /**
     * Sets the value of the queueDistributionMode property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setQueueDistributionMode(String value) {
        this.queueDistributionMode = value;
    }

    /**
     * Gets the value of the priority property.
     *
     * @return
     *     possible object is
     *     {@link Priority }
     *
     */
    public Priority getPriority() {
        return priority;
    }

    /**
     * Sets the value of the priority property.
     *
     * @param value
     *     allowed object is
     *     {@link Priority }
     *
     */
    public void setPriority(Priority value) {
        this.priority = value;
    }

    /**
     * Gets the value of the topicAliases property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the topicAliases property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getTopicAliases().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link TopicAliases }
     *
     *
     */
    public List<TopicAliases> getTopicAliases() {
        // Created on first access, so callers never get null and additions through the returned
        // list are kept.
        if (topicAliases == null) {
            topicAliases = new ArrayList<TopicAliases>();
        }
        return this.topicAliases;
    }

}
