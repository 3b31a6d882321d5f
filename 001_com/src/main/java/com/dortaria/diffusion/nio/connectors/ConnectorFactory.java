/*
 * Picks the concrete Connector subclass for a ConnectorType by comparing its id, ignoring case,
 * with the type constants in ConnectorType. For client types, a property of the individual
 * connector chooses between the HTTP and plain client classes. Construction runs the Connector
 * constructor, so property, buffer-pool or registration failures reach the caller as
 * DiffusionException.
 */
package com.dortaria.diffusion.nio.connectors;

import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.properties.ConnectorsProperties;

public final class ConnectorFactory {

        public static Connector createConnector(final ConnectorType connectorType, final String id)
                throws DiffusionException {
                String type = connectorType.getConnectorTypeId();

                if (type.equalsIgnoreCase(ConnectorType.CLIENT)) {
                        if (ConnectorsProperties.isConnectorHTTP(connectorType, id)) {
                                return new HTTPClientConnector(connectorType, id);
                        } else {
                                return new ClientConnector(connectorType, id);
                        }
                } else if (type.equalsIgnoreCase(ConnectorType.POLICY)) {
                        return new PolicyConnector(connectorType, id);
                } else if (type.equalsIgnoreCase(ConnectorType.EVENT)) {
                        return new EventPublisherConnector(connectorType, id);
                } else if (type.equalsIgnoreCase(ConnectorType.PUBLISHER)) {
                        return new ExternalPublisherConnector(connectorType, id);
                }
                // An id that matches none of the four constants ends up here, so a new type needs
                // its own branch above as well as a constant.
                throw new DiffusionException("Unrecognised connector type "
                        + type);
        }
}
