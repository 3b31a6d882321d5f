package com.dortaria.diffusion.xmlproperties.connectors;

import com.dortaria.diffusion.xmlproperties.datatypes.StringXmlAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>
 * Java class for start-condition-list.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;complexType name="start-condition-list">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;choice maxOccurs="unbounded" minOccurs="0">
 *         &lt;element name="fanout-ready">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="connection" type="string"/>
 *                   &lt;element name="link" type="string"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="remote-topic-view-ready">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="name" type="string"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="cluster-configuration-restored">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="replicated-topics-restored">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="persisted-topics-restored">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/choice>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "start-condition-list", propOrder = { "fanoutReadiesAndRemoteTopicViewReadiesAndClusterConfigurationRestoreds" })
public class StartConditionList {

    // One list holds all five element kinds, mixed together in document order. The element name
    // chooses the Java class on unmarshal, and the class chooses the element name on marshal. The
    // field name lists only three kinds, but all five are accepted. The three restored kinds carry
    // no fields, so their presence in the list is the whole condition.
    @XmlElements( {
            // Adding a new condition kind means adding an entry here. Because the list is typed
            // Object, nothing at compile time stops an object of an unlisted class being added,
            // and JAXB cannot marshal it.
            @XmlElement(name = "fanout-ready", type = FanoutReady.class),
            @XmlElement(name = "remote-topic-view-ready", type = RemoteTopicViewReady.class),
            @XmlElement(name = "cluster-configuration-restored", type = ClusterConfigurationRestored.class),
            @XmlElement(name = "replicated-topics-restored", type = ReplicatedTopicsRestored.class),
            @XmlElement(name = "persisted-topics-restored", type = PersistedTopicsRestored.class) })
    protected List<Object> fanoutReadiesAndRemoteTopicViewReadiesAndClusterConfigurationRestoreds;

    /**
     * Gets the value of the
     * fanoutReadiesAndRemoteTopicViewReadiesAndClusterConfigurationRestoreds
     * property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will
     * be present inside the JAXB object. This is why there is not a
     * <CODE>set</CODE> method for the
     * fanoutReadiesAndRemoteTopicViewReadiesAndClusterConfigurationRestoreds
     * property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getFanoutReadiesAndRemoteTopicViewReadiesAndClusterConfigurationRestoreds().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StartConditionList.FanoutReady }
     * {@link StartConditionList.RemoteTopicViewReady }
     * {@link StartConditionList.ClusterConfigurationRestored }
     * {@link StartConditionList.ReplicatedTopicsRestored }
     * {@link StartConditionList.PersistedTopicsRestored }
     * 
     * 
     */
    public List<Object> getFanoutReadiesAndRemoteTopicViewReadiesAndClusterConfigurationRestoreds() {
        // An empty start-conditions element leaves the field null until this call, which then
        // yields an empty list. Entries are typed Object, so callers must test each one with
        // instanceof against the five nested classes.
        if (fanoutReadiesAndRemoteTopicViewReadiesAndClusterConfigurationRestoreds == null) {
            // ArrayList keeps insertion order, which is the order the conditions are written back
            // out.
            fanoutReadiesAndRemoteTopicViewReadiesAndClusterConfigurationRestoreds = new ArrayList<>();
        }
        // The field itself is returned, so additions and removals change what this object
        // marshals.
        return this.fanoutReadiesAndRemoteTopicViewReadiesAndClusterConfigurationRestoreds;
    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * <p>
     * The following schema fragment specifies the expected content contained
     * within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class ClusterConfigurationRestored {

    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * <p>
     * The following schema fragment specifies the expected content contained
     * within this class.
     * <p>
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="connection" type="string"/>
     *         &lt;element name="link" type="string"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {

    })
    public static class FanoutReady {

        // The empty propOrder lets connection and link appear in either order. Both are marked
        // required, but without schema validation a missing one leaves its field null.
        @XmlElement(required = true)
        @XmlJavaTypeAdapter(StringXmlAdapter.class)
        @XmlSchemaType(name = "token")
        protected String connection;
        @XmlElement(required = true)
        @XmlJavaTypeAdapter(StringXmlAdapter.class)
        @XmlSchemaType(name = "token")
        protected String link;

        /**
         * Gets the value of the connection property.
         * 
         * @return possible object is {@link String }
         * 
         */
        public String getConnection() {
            // Returns null if the connection element was missing from the XML.
            return connection;
        }

        /**
         * Sets the value of the connection property.
         * 
         * @param value
         *            allowed object is {@link String }
         * 
         */
        public void setConnection(String value) {
            // Stores the value as given. Text read from XML goes through StringXmlAdapter first,
            // but values set here do not.
            this.connection = value;
        }

        /**
         * Gets the value of the link property.
         * 
         * @return possible object is {@link String }
         * 
         */
        public String getLink() {
            return link;
        }

        /**
         * Sets the value of the link property.
         * 
         * @param value
         *            allowed object is {@link String }
         * 
         */
        public void setLink(String value) {
            // Null is accepted, and the link element is then left out when marshalled.
            this.link = value;
        }

    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * <p>
     * The following schema fragment specifies the expected content contained
     * within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class PersistedTopicsRestored {

    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * <p>
     * The following schema fragment specifies the expected content contained
     * within this class.
     * <p>
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="name" type="string"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {

    })
    public static class RemoteTopicViewReady {

        // This is the only child of remote-topic-view-ready. It is required in the schema but left
        // null when missing and no validation is applied.
        @XmlElement(required = true)
        @XmlJavaTypeAdapter(StringXmlAdapter.class)
        @XmlSchemaType(name = "token")
        protected String name;

        /**
         * Gets the value of the name property.
         * 
         * @return possible object is {@link String }
         * 
         */
        public String getName() {
            // Returns null when the name element was missing.
            return name;
        }

        /**
         * Sets the value of the name property.
         * 
         * @param value
         *            allowed object is {@link String }
         * 
         */
        public void setName(String value) {
            // Null is accepted and will leave the name element out when marshalled.
            this.name = value;
        }

    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * <p>
     * The following schema fragment specifies the expected content contained
     * within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class ReplicatedTopicsRestored {

    }

}
