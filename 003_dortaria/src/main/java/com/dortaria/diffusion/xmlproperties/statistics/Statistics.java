package com.dortaria.diffusion.xmlproperties.statistics;

import com.dortaria.diffusion.xmlproperties.datatypes.BooleanXmlAdapter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Java class for statistics complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="statistics">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="client-statistics" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element ref="{}log-name" minOccurs="0"/>
 *                   &lt;element ref="{}output-frequency" minOccurs="0"/>
 *                   &lt;element ref="{}reset-frequency" minOccurs="0"/>
 *                   &lt;element ref="{}monitor-instances" minOccurs="0"/>
 *                 &lt;/sequence>
 *                 &lt;attribute name="enabled" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="topic-statistics" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element ref="{}monitor-instances" minOccurs="0"/>
 *                 &lt;/sequence>
 *                 &lt;attribute name="enabled" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="server-statistics" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element ref="{}monitor-instances" minOccurs="0"/>
 *                 &lt;/sequence>
 *                 &lt;attribute name="enabled" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="publisher-statistics" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element ref="{}monitor-instances" minOccurs="0"/>
 *                 &lt;/sequence>
 *                 &lt;attribute name="enabled" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element ref="{}reporters" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="enabled" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "statistics", propOrder = {
    "clientStatistics",
    "topicStatistics",
    "serverStatistics",
    "publisherStatistics",
    "reporters"
})
@XmlRootElement(name = "statistics")
public class Statistics {

    // Each section stays null when its element is absent, because no section object is created by
    // default. Callers must check each one before reading it. propOrder must name these fields
    // exactly, or JAXB rejects the class when the context is built.
    @XmlElement(name = "client-statistics")
    protected ClientStatistics clientStatistics;
    
    // The schema nests an anonymous type here, but it binds to TopicStatistics, so that class must
    // stay in step with the nested definition.
    @XmlElement(name = "topic-statistics")
    protected TopicStatistics topicStatistics;
    
    // This binds to ServerStatistics in place of the nested anonymous type. It is null when
    // server-statistics is absent.
    @XmlElement(name = "server-statistics")
    protected ServerStatistics serverStatistics;
    
    // This binds to PublisherStatistics in place of the nested anonymous type. It is null when
    // publisher-statistics is absent.
    @XmlElement(name = "publisher-statistics")
    protected PublisherStatistics publisherStatistics;
    
    // Without @XmlElement the element name defaults to the field name, reporters, which matches
    // the schema. Renaming the field renames the XML element and must be matched in propOrder.
    protected Reporters reporters;
    
    // This is the top-level flag, separate from each section's own enabled. With no initializer it
    // is null until set or unmarshalled.
    @XmlAttribute(name = "enabled", required = true)
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean enabled;

    /**
     * Gets the value of the clientStatistics property.
     * 
     * @return
     *     possible object is
     *     {@link ClientStatistics }
     *     
     */
    public ClientStatistics getClientStatistics() {
        return clientStatistics;
    }

    /**
     * Sets the value of the clientStatistics property.
     * 
     * @param value
     *     allowed object is
     *     {@link ClientStatistics }
     *     
     */
    public void setClientStatistics(ClientStatistics value) {
        // Passing null removes the section, and it is then not written on marshal.
        this.clientStatistics = value;
    }

    /**
     * Gets the value of the topicStatistics property.
     * 
     * @return
     *     possible object is
     *     {@link TopicStatistics }
     *     
     */
    public TopicStatistics getTopicStatistics() {
        return topicStatistics;
    }

    /**
     * Sets the value of the topicStatistics property.
     * 
     * @param value
     *     allowed object is
     *     {@link TopicStatistics }
     *     
     */
    public void setTopicStatistics(TopicStatistics value) {
        this.topicStatistics = value;
    }

    /**
     * Gets the value of the serverStatistics property.
     * 
     * @return
     *     possible object is
     *     {@link ServerStatistics }
     *     
     */
    public ServerStatistics getServerStatistics() {
        return serverStatistics;
    }

    /**
     * Sets the value of the serverStatistics property.
     * 
     * @param value
     *     allowed object is
     *     {@link ServerStatistics }
     *     
     */
    public void setServerStatistics(ServerStatistics value) {
        this.serverStatistics = value;
    }

    /**
     * Gets the value of the publisherStatistics property.
     * 
     * @return
     *     possible object is
     *     {@link PublisherStatistics }
     *     
     */
    public PublisherStatistics getPublisherStatistics() {
        return publisherStatistics;
    }

    /**
     * Sets the value of the publisherStatistics property.
     * 
     * @param value
     *     allowed object is
     *     {@link PublisherStatistics }
     *     
     */
    public void setPublisherStatistics(PublisherStatistics value) {
        this.publisherStatistics = value;
    }

    /**
     * Gets the value of the reporters property.
     * 
     * @return
     *     possible object is
     *     {@link Reporters }
     *     
     */
    public Reporters getReporters() {
        return reporters;
    }

    /**
     * Sets the value of the reporters property.
     * 
     * @param value
     *     allowed object is
     *     {@link Reporters }
     *     
     */
    public void setReporters(Reporters value) {
        // Passing null drops the reporters element from marshalled output.
        this.reporters = value;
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
