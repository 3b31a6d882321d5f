package com.dortaria.diffusion.adapters.xmlproperties.jms;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for mapping complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="mapping">
 *   <complexContent>
 *     <sequence>
 *       <element ref="{}artefact-names"/>
 *       <element ref="{}topic-map" maxOccurs="unbounded" minOccurs="0"/>
 *       <element ref="{}queue-map" maxOccurs="unbounded" minOccurs="0"/>
 *     </sequence>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mapping", propOrder = {
    "artefactNames",
    "topicMaps",
    "queueMaps"
})
public class Mapping {

    // artefact-names comes first. topic-map entries follow, then queue-map entries, and each list
    // keeps document order.
    @XmlElement(name = "artefact-names", required = true)
    protected ArtefactNames artefactNames;
    // Topic maps and queue maps share the JmsArtefactMap type and differ only by element name.
    @XmlElement(name = "topic-map")
    protected List<JmsArtefactMap> topicMaps;
    @XmlElement(name = "queue-map")
    protected List<JmsArtefactMap> queueMaps;

    /**
     * Gets the value of the artefactNames property.
     *
     * @return
     *     possible object is
     *     {@link ArtefactNames }
     *
     */
    public ArtefactNames getArtefactNames() {
        return artefactNames;
    }

    /**
     * Sets the value of the artefactNames property.
     *
     * @param value
     *     allowed object is
     *     {@link ArtefactNames }
     *
     */
    public void setArtefactNames(ArtefactNames value) {
        this.artefactNames = value;
    }

    /**
     * Gets the value of the topicMaps property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the topicMaps property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getTopicMaps().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link JmsArtefactMap }
     *
     *
     */
    public List<JmsArtefactMap> getTopicMaps() {
        // Created lazily, so an absent topic-map yields an empty list, never null. The returned
        // list is the stored one.
        if (topicMaps == null) {
            topicMaps = new ArrayList<JmsArtefactMap>();
        }
        return this.topicMaps;
    }

    /**
     * Gets the value of the queueMaps property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the queueMaps property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getQueueMaps().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link JmsArtefactMap }
     *
     *
     */
    public List<JmsArtefactMap> getQueueMaps() {
        // Same lazy creation as the topic maps, so absent queue-map elements give an empty,
        // modifiable list.
        if (queueMaps == null) {
            queueMaps = new ArrayList<JmsArtefactMap>();
        }
        return this.queueMaps;
    }

}
