package com.dortaria.diffusion.xmlproperties.replication;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element interface generated in the com.dortaria.diffusion.xmlproperties.replication package.
 * <p>
 * An ObjectFactory allows you to programmatically construct new instances of the Java representation for XML content. The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups. Factory methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.dortaria.diffusion.xmlproperties.replication
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link SessionReplication }
     * 
     */
    public SessionReplication createSessionReplication() {
        // Each factory method returns a fresh instance with every property null, including the
        // required ones, until it is set or unmarshalled.
        return new SessionReplication();
    }

    /**
     * Create an instance of {@link Topics }
     * 
     */
    public Topics createTopics() {
        return new Topics();
    }

    /**
     * Create an instance of {@link Replication }
     * 
     */
    public Replication createReplication() {
        // Replication is the only class here marked as a root element. The others are reached
        // through its child elements.
        return new Replication();
    }

    /**
     * Create an instance of {@link TopicReplication }
     * 
     */
    public TopicReplication createTopicReplication() {
        return new TopicReplication();
    }

}
