package com.dortaria.diffusion.adapters.xmlproperties.jms;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB consults this registry when a context is built from this package or this class. A schema
 * type with no create method here would be unknown to such a context.
 */
@XmlRegistry
public class ObjectFactory {
    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package:
     * com.dortaria.diffusion.adapters.xmlproperties.jms
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link JmsArtefactMap }
     *
     */
    public JmsArtefactMap createJmsArtefactMap() {
        // Each call returns a fresh, unpopulated instance, and nothing is cached or shared between
        // calls.
        return new JmsArtefactMap();
    }

    /**
     * Create an instance of {@link TopicAliases }
     *
     */
    public TopicAliases createTopicAliases() {
        return new TopicAliases();
    }

    /**
     * Create an instance of {@link Reconnect }
     *
     */
    public Reconnect createReconnect() {
        return new Reconnect();
    }

    /**
     * Create an instance of {@link Topic }
     *
     */
    public Topic createTopic() {
        return new Topic();
    }

    /**
     * Create an instance of {@link Binding }
     *
     */
    public Binding createBinding() {
        return new Binding();
    }

    /**
     * Create an instance of {@link Credentials }
     *
     */
    public Credentials createCredentials() {
        return new Credentials();
    }

    /**
     * Create an instance of {@link Mapping }
     *
     */
    public Mapping createMapping() {
        return new Mapping();
    }

    /**
     * Create an instance of {@link Env }
     *
     */
    public Env createEnv() {
        return new Env();
    }

    /**
     * Create an instance of {@link Priority }
     *
     */
    public Priority createPriority() {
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
     * Create an instance of {@link Property }
     *
     */
    public Property createProperty() {
        return new Property();
    }

    /**
     * Create an instance of {@link ConnectionFactory }
     *
     */
    public ConnectionFactory createConnectionFactory() {
        return new ConnectionFactory();
    }

    /**
     * Create an instance of {@link JmsConfig }
     *
     */
    public JmsConfig createJmsConfig() {
        // JmsConfig carries the root element, so this is the usual starting point when building a
        // configuration in code rather than reading it from XML.
        return new JmsConfig();
    }

}
