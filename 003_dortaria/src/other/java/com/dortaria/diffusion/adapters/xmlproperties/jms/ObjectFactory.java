package com.dortaria.diffusion.adapters.xmlproperties.jms;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * in the com.dortaria.diffusion.adapters.xmlproperties.jms package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.dortaria.diffusion.adapters.xmlproperties.jms
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link JmsConfig }
     *
     */
    public JmsConfig createJmsConfig() {
        // Each call returns a new object with only its field initialisers applied. For example, a
        // Binding starts in RANDOM mode.
        return new JmsConfig();
    }

    /**
     * Create an instance of {@link Binding }
     *
     */
    public Binding createBinding() {
        return new Binding();
    }

    /**
     * Create an instance of {@link Mapping }
     *
     */
    public Mapping createMapping() {
        return new Mapping();
    }

    /**
     * Create an instance of {@link Topic }
     *
     */
    public Topic createTopic() {
        return new Topic();
    }

    /**
     * Create an instance of {@link ConnectionFactory }
     *
     */
    public ConnectionFactory createConnectionFactory() {
        return new ConnectionFactory();
    }

    /**
     * Create an instance of {@link Reconnect }
     *
     */
    public Reconnect createReconnect() {
        // A fresh Reconnect starts at -1 reconnections and a 5000 ms interval, taken from its
        // field initialisers.
        return new Reconnect();
    }

    /**
     * Create an instance of {@link Priority }
     *
     */
    public Priority createPriority() {
        // A fresh Priority has neither level set, so its getters report 3 and 7.
        return new Priority();
    }

    /**
     * Create an instance of {@link ArtefactNames }
     *
     */
    public ArtefactNames createArtefactNames() {
        return new ArtefactNames();
    }

    /**
     * Create an instance of {@link TopicAliases }
     *
     */
    public TopicAliases createTopicAliases() {
        return new TopicAliases();
    }

    /**
     * Create an instance of {@link Credentials }
     *
     */
    public Credentials createCredentials() {
        return new Credentials();
    }

    /**
     * Create an instance of {@link Property }
     *
     */
    public Property createProperty() {
        return new Property();
    }

    /**
     * Create an instance of {@link JmsArtefactMap }
     *
     */
    public JmsArtefactMap createJmsArtefactMap() {
        return new JmsArtefactMap();
    }

    /**
     * Create an instance of {@link Env }
     *
     */
    public Env createEnv() {
        return new Env();
    }

}
