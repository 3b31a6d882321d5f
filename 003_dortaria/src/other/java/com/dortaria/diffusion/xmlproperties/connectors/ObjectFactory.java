/*
 * JAXB registry for the connector bindings, one factory method per bound type, each returning a
 * new instance with its field initializers applied.
 */
package com.dortaria.diffusion.xmlproperties.connectors;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
    public ObjectFactory() {
    }

    public Connectors createConnectors() {
        return new Connectors();
    }

    public ConnectorDefinition createConnectorDefinition() {
        return new ConnectorDefinition();
    }

    /**
     * A new instance starts with buffer sizes 4096 and 65536 and all three flags true.
     */
    public SocketConditioning createSocketConditioning() {
        return new SocketConditioning();
    }

    public Reconnect createReconnect() {
        return new Reconnect();
    }

    public KeyStoreDefinition createKeyStoreDefinition() {
        return new KeyStoreDefinition();
    }

    public FetchPolicy createFetchPolicy() {
        return new FetchPolicy();
    }

    public IgnoreErrorsFrom createIgnoreErrorsFrom() {
        return new IgnoreErrorsFrom();
    }
}
