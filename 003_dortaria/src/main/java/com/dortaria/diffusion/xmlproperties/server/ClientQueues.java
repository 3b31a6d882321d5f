package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * 
 *         The type information for the client queues, which handle buffering
 *         of data sent to clients.
 * 
 *         A default topic message comparator class may be specified. If set,
 *         this will be used when adding a message to the message queue if the
 *         topic in question does not specify a comparator. If not set, the
 *         default in code will be used.
 * 
 *         It is mandatory to specify one queue definition as the default
 *         definition, which will be used to create a queue for a client
 *         connection if none is specified.
 * 
 *         There must be at least one queue definition for each queue. The list
 *         of queue definitions is expected to always include a queue name with
 *         the value "default".
 *      
 *
 *
 * <p>Java class for client-queues complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="client-queues"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="default-topic-message-comparator-class" type="{}string" minOccurs="0"/&gt;
 *         &lt;element name="default-queue-definition" type="{}string"/&gt;
 *         &lt;element name="queue-definition" type="{}queue-definition" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "client-queues", propOrder = {
    "defaultTopicMessageComparatorClass",
    "defaultQueueDefinition",
    "queueDefinitions"
})
public class ClientQueues {

    // Optional and null when absent, in which case the class doc says the in-code default
    // comparator applies. Only the class name is held; nothing here loads it.
    @XmlElement(name = "default-topic-message-comparator-class")
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String defaultTopicMessageComparatorClass;
    // Holds a queue name that is expected to match the name of one entry in queueDefinitions, such
    // as "default". The match is not checked in this class.
    @XmlElement(name = "default-queue-definition", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String defaultQueueDefinition;
    // Entries keep the order they appear in the document. Required is not enforced on unmarshal
    // without schema validation, so the list can come back empty.
    @XmlElement(name = "queue-definition", required = true)
    protected List<QueueDefinition> queueDefinitions;

    /**
     * The fully qualified class name of the default topic message comparator.
     * @return String
     */
    public String getDefaultTopicMessageComparatorClass() {
        return defaultTopicMessageComparatorClass;
    }

    /**
     * The fully qualified class name of the default topic message comparator.
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDefaultTopicMessageComparatorClass(String value) {
        this.defaultTopicMessageComparatorClass = value;
    }

    /**
     * The name of the default queue definition.
     * @return String
     */
    public String getDefaultQueueDefinition() {
        return defaultQueueDefinition;
    }

    /**
     * The name of the default queue definition.
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDefaultQueueDefinition(String value) {
        // Accepts any string; the value is not checked against queueDefinitions here.
        this.defaultQueueDefinition = value;
    }

    /**
     * A single queue definition.
     * Gets the value of the queueDefinitions property.
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the queueDefinitions property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getQueueDefinitions().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link QueueDefinition }
     * 
     * 
     * @return List
     */
    public List<QueueDefinition> getQueueDefinitions() {
        // Created on first call, so this never returns null. The caller gets the live list, and
        // adding to it changes what this object marshals.
        if (queueDefinitions == null) {
            queueDefinitions = new ArrayList<QueueDefinition>();
        }
        return this.queueDefinitions;
    }

}
