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
 * <p>
 * Java class for the statistics root element.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "statistics", propOrder = {

})
@XmlRootElement(name = "statistics")
public class Statistics {

    // The empty propOrder puts no order on the child elements. Every section is optional, and an
    // absent one leaves its field null, so check for null before reading a section's own enabled
    // flag.
    @XmlElement(name = "client-statistics")
    protected ClientStatistics clientStatistics;
    @XmlElement(name = "topic-statistics")
    protected TopicStatistics topicStatistics;
    @XmlElement(name = "server-statistics")
    protected ServerStatistics serverStatistics;
    @XmlElement(name = "publisher-statistics")
    protected PublisherStatistics publisherStatistics;
    // Without an annotation, field binding names the element after the field, reporters. Renaming
    // the field changes the XML it binds.
    protected Reporters reporters;
    // This root flag is a separate attribute from each section's enabled flag, and this class does
    // not combine them. It has no initializer, so it is null when the attribute is absent.
    @XmlAttribute(name = "enabled", required = true)
    @XmlJavaTypeAdapter(BooleanXmlAdapter.class)
    protected Boolean enabled;

    /**
     * Gets the value of the clientStatistics property.
     * 
     * @return possible object is {@link ClientStatistics }
     */
    public ClientStatistics getClientStatistics() {
        return clientStatistics;
    }

    /**
     * Sets the value of the clientStatistics property.
     * 
     * @param value allowed object is {@link ClientStatistics }
     */
    public void setClientStatistics(ClientStatistics value) {
        this.clientStatistics = value;
    }

    /**
     * Gets the value of the topicStatistics property.
     * 
     * @return possible object is {@link TopicStatistics }
     */
    public TopicStatistics getTopicStatistics() {
        return topicStatistics;
    }

    /**
     * Sets the value of the topicStatistics property.
     * 
     * @param value allowed object is {@link TopicStatistics }
     */
    public void setTopicStatistics(TopicStatistics value) {
        this.topicStatistics = value;
    }

    /**
     * Gets the value of the serverStatistics property.
     * 
     * @return possible object is {@link ServerStatistics }
     */
    public ServerStatistics getServerStatistics() {
        return serverStatistics;
    }

    /**
     * Sets the value of the serverStatistics property.
     * 
     * @param value allowed object is {@link ServerStatistics }
     */
    public void setServerStatistics(ServerStatistics value) {
        this.serverStatistics = value;
    }

    /**
     * Gets the value of the publisherStatistics property.
     * 
     * @return possible object is {@link PublisherStatistics }
     */
    public PublisherStatistics getPublisherStatistics() {
        return publisherStatistics;
    }

    /**
     * Sets the value of the publisherStatistics property.
     * 
     * @param value allowed object is {@link PublisherStatistics }
     */
    public void setPublisherStatistics(PublisherStatistics value) {
        this.publisherStatistics = value;
    }

    /**
     * Gets the value of the reporters property.
     * 
     * @return possible object is {@link Reporters }
     */
    public Reporters getReporters() {
        return reporters;
    }

    /**
     * Sets the value of the reporters property.
     * 
     * @param value allowed object is {@link Reporters }
     */
    public void setReporters(Reporters value) {
        this.reporters = value;
    }

    /**
     * Gets the value of the enabled property.
     * 
     * @return possible object is {@link Boolean }
     */
    public Boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the value of the enabled property.
     * 
     * @param value allowed object is {@link Boolean }
     */
    public void setEnabled(Boolean value) {
        this.enabled = value;
    }

}
