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
 * <p>
 * Java class for binding complex type.
 *
 * <pre>
 * &lt;complexType name="binding">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="env" type="{}env"/>
 *         &lt;element name="connection-factory" type="{}connection-factory"/>
 *         &lt;element name="root-topic" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="priority" type="{}priority" minOccurs="0"/>
 *         &lt;element name="queue-distribution-mode" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="topic-aliases" type="{}topic-aliases" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "binding",
        propOrder = { "env", "connectionFactory", "rootTopic", "priority",
                "queueDistributionMode", "topicAliases" })
public class Binding {
    // With FIELD access JAXB reads and writes these protected fields directly, so setters never
    // run during unmarshalling and any logic put in them is bypassed. The required flag only
    // shapes the schema; without schema validation an absent element leaves its field null.
    @XmlElement(required = true)
    protected Env env;
    @XmlElement(name = "connection-factory", required = true)
    protected ConnectionFactory connectionFactory;
    @XmlElement(name = "root-topic", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String rootTopic;
    // This field has no annotation, so it maps to an optional child element named priority and is
    // null when that element is absent.
    protected Priority priority;
    // The initializer keeps RANDOM when the element is absent, because JAXB builds the object with
    // the no-arg constructor and only assigns the elements it finds. The text passes through
    // JMSQueueDistributionModeAdapter in both directions.
    @XmlElement(name = "queue-distribution-mode", required = true, defaultValue = "RANDOM")
    @XmlJavaTypeAdapter(JMSQueueDistributionModeAdapter.class)
    protected String queueDistributionMode = "RANDOM";
    @XmlElement(name = "topic-aliases")
    protected List<TopicAliases> topicAliases;

    /**
     * Gets the value of the env property.
     *
     * @return possible object is {@link Env }
     *
     */
    public Env getEnv() {
        return env;
    }

    /**
     * Sets the value of the env property.
     *
     * @param value
     *            allowed object is {@link Env }
     *
     */
    public void setEnv(Env value) {
        this.env = value;
    }

    /**
     * Gets the value of the connectionFactory property.
     *
     * @return possible object is {@link ConnectionFactory }
     *
     */
    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    /**
     * Sets the value of the connectionFactory property.
     *
     * @param value
     *            allowed object is {@link ConnectionFactory }
     *
     */
    public void setConnectionFactory(ConnectionFactory value) {
        this.connectionFactory = value;
    }

    /**
     * Gets the value of the rootTopic property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getRootTopic() {
        return rootTopic;
    }

    /**
     * Sets the value of the rootTopic property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setRootTopic(String value) {
        this.rootTopic = value;
    }

    /**
     * Gets the value of the priority property.
     *
     * @return possible object is {@link Priority }
     *
     */
    public Priority getPriority() {
        return priority;
    }

    /**
     * Sets the value of the priority property.
     *
     * @param value
     *            allowed object is {@link Priority }
     *
     */
    public void setPriority(Priority value) {
        this.priority = value;
    }

    /**
     * Gets the value of the queueDistributionMode property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getQueueDistributionMode() {
        return queueDistributionMode;
    }

    /**
     * Sets the value of the queueDistributionMode property.
     *
     * @param value
     *            allowed object is {@link String }
     *
     */
    public void setQueueDistributionMode(String value) {
        this.queueDistributionMode = value;
    }

    /**
     * Gets the value of the topicAliases property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the topicAliases property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>
     * getTopicAliases().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link TopicAliases }
     *
     *
     */
    public List<TopicAliases> getTopicAliases() {
        // The list is created on first access so this getter never returns null, though the field
        // itself stays null until then. Each topic-aliases element read from XML adds one entry,
        // in document order.
        if (topicAliases == null) {
            topicAliases = new ArrayList<>();
        }
        return this.topicAliases;
    }
}
