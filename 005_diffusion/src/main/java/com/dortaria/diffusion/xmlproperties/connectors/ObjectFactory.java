package com.dortaria.diffusion.xmlproperties.connectors;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * com.dortaria.diffusion.xmlproperties.connectors package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package:
     * com.dortaria.diffusion.xmlproperties.connectors
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link StartConditionList }
     * 
     */
    public StartConditionList createStartConditionList() {
        // JAXB looks up this @XmlRegistry class when creating a context for the package. Each
        // method returns a new, unfilled instance whose fields hold their initializer defaults.
        return new StartConditionList();
    }

    /**
     * Create an instance of {@link Connectors }
     * 
     */
    public Connectors createConnectors() {
        return new Connectors();
    }

    /**
     * Create an instance of {@link ConnectorDefinition }
     * 
     */
    public ConnectorDefinition createConnectorDefinition() {
        // A new ConnectorDefinition already holds the defaults from its field initializers, such
        // as backlog 1000 and proxy protocol NONE. Port, name and socket conditioning start as
        // null.
        return new ConnectorDefinition();
    }

    /**
     * Create an instance of {@link CompressionSchemes }
     * 
     */
    public CompressionSchemes createCompressionSchemes() {
        return new CompressionSchemes();
    }

    /**
     * Create an instance of {@link SocketConditioning }
     * 
     */
    public SocketConditioning createSocketConditioning() {
        // Buffer sizes start at 131072 and the three flags at true. These are the same values an
        // absent element would leave.
        return new SocketConditioning();
    }

    /**
     * Create an instance of {@link Reconnect }
     * 
     */
    public Reconnect createReconnect() {
        return new Reconnect();
    }

    /**
     * Create an instance of {@link KeyStoreDefinition }
     * 
     */
    public KeyStoreDefinition createKeyStoreDefinition() {
        return new KeyStoreDefinition();
    }

    /**
     * Create an instance of {@link IgnoreErrorsFrom }
     * 
     */
    public IgnoreErrorsFrom createIgnoreErrorsFrom() {
        return new IgnoreErrorsFrom();
    }

    /**
     * Create an instance of {@link Protocols }
     * 
     */
    public Protocols createProtocols() {
        return new Protocols();
    }

    /**
     * Create an instance of {@link StartConditionList.FanoutReady }
     * 
     */
    public StartConditionList.FanoutReady createStartConditionListFanoutReady() {
        // The nested start-condition types are anonymous schema types bound to static inner
        // classes. They get factory methods here like the top-level types.
        return new StartConditionList.FanoutReady();
    }

    /**
     * Create an instance of
     * {@link StartConditionList.RemoteTopicViewReady }
     * 
     */
    public StartConditionList.RemoteTopicViewReady createStartConditionListRemoteTopicViewReady() {
        return new StartConditionList.RemoteTopicViewReady();
    }

    /**
     * Create an instance of
     * {@link StartConditionList.ClusterConfigurationRestored
     * }
     * 
     */
    public StartConditionList.ClusterConfigurationRestored createStartConditionListClusterConfigurationRestored() {
        return new StartConditionList.ClusterConfigurationRestored();
    }

    /**
     * Create an instance of {@link StartConditionList.ReplicatedTopicsRestored
     * }
     * 
     */
    public StartConditionList.ReplicatedTopicsRestored createStartConditionListReplicatedTopicsRestored() {
        return new StartConditionList.ReplicatedTopicsRestored();
    }

    /**
     * Create an instance of {@link StartConditionList.PersistedTopicsRestored }
     * 
     */
    public StartConditionList.PersistedTopicsRestored createStartConditionListPersistedTopicsRestored() {
        return new StartConditionList.PersistedTopicsRestored();
    }

}
