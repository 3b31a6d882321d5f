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
 * <p>Java class for client-queues complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "client-queues", propOrder = {
    "defaultQueueDefinition",
    "queueDefinitions"
})
public class ClientQueues {

    // propOrder puts this element before the queue-definition list when marshalling. propOrder
    // must name every bound field, so renaming a field also means changing its propOrder entry.
    @XmlElement(name = "default-queue-definition", required = true)
    @XmlJavaTypeAdapter(StringXmlAdapter.class)
    protected String defaultQueueDefinition;
    // required only shapes the schema. Unmarshalling without a schema leaves this list null when
    // no queue-definition element appears.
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
     * <p>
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
     */
    public List<QueueDefinition> getQueueDefinitions() {
        // The list is created on first access so this getter never returns null. There is no
        // setter, so callers add to the returned list.
        if (queueDefinitions == null) {
            queueDefinitions = new ArrayList<QueueDefinition>();
        }
        return this.queueDefinitions;
    }

}
