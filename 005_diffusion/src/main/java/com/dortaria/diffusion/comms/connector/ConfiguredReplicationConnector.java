/*
 * Picks the connector configuration used for replication when built from the server configuration.
 * If replication names a connector, that connector is looked up by name. Otherwise the first
 * configured connector is used and a warning is logged. On either path the chosen connector must
 * have no start conditions and must be marked required, or construction fails with
 * ConfigException. After a successful construction, getConnector returns the checked config.
 */
package com.dortaria.diffusion.comms.connector;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ReplicationConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.List;

import org.slf4j.Logger;

/**
 * Used to determine the configured replication connector, or infer a sensible default.
 *
 */
public class ConfiguredReplicationConnector {

    private static final Logger LOG =
        I18nLogger.getLogger(ConfiguredReplicationConnector.class);

    private final ConnectorConfig connector;

    public ConfiguredReplicationConnector(ServerConfig serverConfig) throws ConfigException {
        final ReplicationConfig ourReplicationConfig = serverConfig.getReplication();

        final String configured = ourReplicationConfig.getConnector();
        // A null name means replication does not name a connector, so the default path is taken.
        if (configured == null) {
            // We use the default
            final List<ConnectorConfig> connectors = serverConfig.getConnectors();
            // An empty connector list throws IllegalStateException, not ConfigException, so
            // callers that only catch ConfigException will not catch it.
            if (connectors.isEmpty()) {
                throw new IllegalStateException("No connectors can be found");
            }
            // The default is whichever connector is at position zero, so the order of connectors
            // in the server configuration decides what replication uses.
            final ConnectorConfig defaultConnector = connectors.get(0);
            final String defaultConnectorName = defaultConnector.getName();

            if (!defaultConnector.getStartConditions().isEmpty()) {
                throw new ConfigException(
                    "No connector is configured for replication, but the default connector ('"
                        + defaultConnectorName
                        + "') has start conditions. "
                        + "This is not allowed."
                        + "Edit Replication.xml to specify a suitable connector.");
            }

            if (!defaultConnector.isRequired()) {
                throw new ConfigException(
                    "No connector is configured for replication, but the default connector ('"
                    + defaultConnectorName
                    + "') is not configured as required. "
                    + "This is not allowed."
                    + "Edit Replication.xml to specify a suitable connector.");
            }

            // The warning is logged only after both checks pass, so it appears only when the
            // default is actually adopted.
            LOG.warn("CONNECTOR_USING_DEFAULT_CONNECTOR_FOR_REPLICATION", defaultConnectorName);

            connector = defaultConnector;
        }
        else {
            // There is a specific connector configured.
            final ConnectorConfig connectorConfig = serverConfig.getConnector(configured);
            // An unknown name gives a null lookup, which is reported as invalid replication
            // configuration and includes the name.
            if (connectorConfig == null) {
                throw new ConfigException(
                    "Invalid replication configuration. There is no connector  with the name '"
                    + configured
                    + "'");
            }

            // These are the same two rules as on the default path, with messages pointing the user
            // at the connector's own settings.
            if (!connectorConfig.getStartConditions().isEmpty()) {
                throw new ConfigException(
                    "The connector used for replication ('"
                    + configured
                    + "') has start conditions. "
                    + "This is not allowed. "
                    + "Update the connector or specify a different one in Replication.xml.");
            }

            if (!connectorConfig.isRequired()) {
                throw new ConfigException(
                    "The connector used for replication ('"
                    + configured
                    + "') is not configured as required. "
                    + "This is not allowed. "
                    + "Update the connector configuration to set required=true.");
            }

            connector = connectorConfig;
        }
    }

    /**
     * This value is not null after construction, because each path either assigns the connector or
     * throws.
     */
    public ConnectorConfig getConnector() {
        return connector;
    }
}
