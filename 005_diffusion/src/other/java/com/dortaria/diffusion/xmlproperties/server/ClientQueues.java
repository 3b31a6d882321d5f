package com.dortaria.diffusion.xmlproperties.server;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * When written, the default-queue-definition element comes before every queue-definition element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "client-queues", propOrder = {
    "defaultQueueDefinition",
    "queueDefinitions"
})
public class ClientQueues {

    // Marked required, yet unmarshalling without schema validation leaves this null when the
    // element is missing. The text passes through StringXmlAdapter.
    @XmlElement(name = "default-queue-definition", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    @XmlSchemaType(name = "token")
    protected String defaultQueueDefinition;
    // Also marked required, but the list can still end up empty when no queue-definition element
    // is read.
    @XmlElement(name = "queue-definition", required = true)
    protected List<QueueDefinition> queueDefinitions;

    /**
     * Gets the value of the defaultQueueDefinition property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDefaultQueueDefinition() {
        return defaultQueueDefinition;
    }

    /**
     * Sets the value of the defaultQueueDefinition property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDefaultQueueDefinition(String value) {
        this.defaultQueueDefinition = value;
    }

    /**
     * Gets the value of the queueDefinitions property.
     * 
     * <p>This accessor method returns a reference to the live list,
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
     */
    public List<QueueDefinition> getQueueDefinitions() {
        // Lazily created, so an absent element reads as an empty list, never null.
        if (queueDefinitions == null) {
            queueDefinitions = new ArrayList<QueueDefinition>();
        }
        return this.queueDefinitions;
    }

}
