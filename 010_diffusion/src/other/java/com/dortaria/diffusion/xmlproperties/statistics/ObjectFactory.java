package com.dortaria.diffusion.xmlproperties.statistics;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface in the
 * com.dortaria.diffusion.xmlproperties.statistics package.
 * <p>
 * An ObjectFactory allows you to programmatically construct new instances of the
 * Java representation for XML content. Factory methods for each of the classes
 * are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * the classes of package:
     * com.dortaria.diffusion.xmlproperties.statistics
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Reporters }
     * 
     */
    public Reporters createReporters() {
        // JAXB reads this registry to learn the package's bound types when a context is built from
        // the package name. A new bound class in this package needs a factory method here.
        return new Reporters();
    }

    /**
     * Create an instance of {@link ClientStatistics }
     * 
     */
    public ClientStatistics createClientStatistics() {
        // Each method returns a new instance carrying its field initializers, the same starting
        // values that unmarshalling begins from.
        return new ClientStatistics();
    }

    /**
     * Create an instance of {@link Property }
     * 
     */
    public Property createProperty() {
        return new Property();
    }

    /**
     * Create an instance of {@link Statistics }
     * 
     */
    public Statistics createStatistics() {
        return new Statistics();
    }

    /**
     * Create an instance of {@link Reporter }
     * 
     */
    public Reporter createReporter() {
        return new Reporter();
    }

    /**
     * Create an instance of {@link ServerStatistics }
     * 
     */
    public ServerStatistics createServerStatistics() {
        return new ServerStatistics();
    }

    /**
     * Create an instance of {@link PublisherStatistics }
     * 
     */
    public PublisherStatistics createPublisherStatistics() {
        return new PublisherStatistics();
    }

    /**
     * Create an instance of {@link TopicStatistics }
     * 
     */
    public TopicStatistics createTopicStatistics() {
        return new TopicStatistics();
    }

}
