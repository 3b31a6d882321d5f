package com.dortaria.diffusion.xmlproperties.statistics;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB finds the bound classes of this package through these create methods, so a new bound class
 * here needs its own method.
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.dortaria.diffusion.xmlproperties.statistics
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Statistics }
     * 
     */
    public Statistics createStatistics() {
        return new Statistics();
    }

    /**
     * Create an instance of {@link ClientStatistics }
     * 
     */
    public ClientStatistics createClientStatistics() {
        return new ClientStatistics();
    }

    /**
     * Create an instance of {@link TopicStatistics }
     * 
     */
    public TopicStatistics createTopicStatistics() {
        return new TopicStatistics();
    }

    /**
     * Create an instance of {@link Reporters }
     * 
     */
    public Reporters createReporters() {
        return new Reporters();
    }

}
