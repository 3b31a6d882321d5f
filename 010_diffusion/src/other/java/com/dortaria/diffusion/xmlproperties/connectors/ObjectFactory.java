package com.dortaria.diffusion.xmlproperties.connectors;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * com.dortaria.diffusion.xmlproperties.connectors package.
 * <p>
 * 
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
     * Create an instance of {@link Connectors }
     * 
     */
    public Connectors createConnectors() {
        // JAXB uses this registry to create instances while unmarshalling.
        return new Connectors();
    }

    /**
     * Create an instance of {@link FetchPolicy }
     * 
     */
    public FetchPolicy createFetchPolicy() {
        // The new FetchPolicy has null batch size and delay until read or set.
        return new FetchPolicy();
    }

    /**
     * Create an instance of {@link ConnectorDefinition }
     * 
     */
    public ConnectorDefinition createConnectorDefinition() {
        // Starts with the type, api-type, acceptors and backlog defaults from its field
        // initializers.
        return new ConnectorDefinition();
    }

    /**
     * Create an instance of {@link Reconnect }
     * 
     */
    public Reconnect createReconnect() {
        // Starts with max-depth 0 and a null keep-alive.
        return new Reconnect();
    }

    /**
     * Create an instance of {@link SocketConditioning }
     * 
     */
    public SocketConditioning createSocketConditioning() {
        // Starts with the buffer size and boolean defaults from its field initializers.
        return new SocketConditioning();
    }

    /**
     * Create an instance of {@link IgnoreErrorsFrom }
     * 
     */
    public IgnoreErrorsFrom createIgnoreErrorsFrom() {
        // Only creates the instance. Its contents come from unmarshalling or setters.
        return new IgnoreErrorsFrom();
    }

    /**
     * Create an instance of {@link KeyStoreDefinition }
     * 
     */
    public KeyStoreDefinition createKeyStoreDefinition() {
        // Starts with all fields null, so isMandatory falls back to its default.
        return new KeyStoreDefinition();
    }

}
