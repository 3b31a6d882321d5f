package com.dortaria.diffusion.xmlproperties.replication;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface generated in the
 * com.dortaria.diffusion.xmlproperties.replication package.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.dortaria.diffusion.xmlproperties.replication
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Replication }
     * 
     */
    public Replication createReplication() {
        // A JAXBContext built from this package name learns the bound classes through this
        // registry. Each method only calls the no-argument constructor, so a new bound class in
        // this package needs its own create method here.
        return new Replication();
    }

    /**
     * Create an instance of {@link TopicReplication }
     * 
     */
    public TopicReplication createTopicReplication() {
        return new TopicReplication();
    }

    /**
     * Create an instance of {@link SessionReplication }
     * 
     */
    public SessionReplication createSessionReplication() {
        return new SessionReplication();
    }

    /**
     * Create an instance of {@link Topics }
     * 
     */
    public Topics createTopics() {
        return new Topics();
    }

}
