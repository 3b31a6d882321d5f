package com.dortaria.diffusion.xmlproperties.load;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.FetchPolicyConfig;
import com.dortaria.diffusion.api.config.KeyStoreConfig;
import com.dortaria.diffusion.api.config.ReconnectConfig;
import com.dortaria.diffusion.api.config.SocketConditioningConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.xmlproperties.XmlBaseProperties;
import com.dortaria.diffusion.xmlproperties.connectors.ConnectorDefinition;
import com.dortaria.diffusion.xmlproperties.connectors.Connectors;
import com.dortaria.diffusion.xmlproperties.connectors.FetchPolicy;
import com.dortaria.diffusion.xmlproperties.connectors.KeyStoreDefinition;
import com.dortaria.diffusion.xmlproperties.connectors.Reconnect;
import com.dortaria.diffusion.xmlproperties.connectors.SocketConditioning;

/**
 * Load connector data from the XML file.
 *
 */
final class XmlConnectorsConfigLoader implements XmlConfigFileLoader {

    /**
     * Constructor.
     */
    public XmlConnectorsConfigLoader() {
        // Do nothing.
    }

    @Override
    public void load(
        final ServerConfigImpl server,
        XmlBaseProperties xmlProperties
        ) throws ConfigException {
        // When the file has no properties, nothing is added and no exception is thrown.
        if (xmlProperties.hasProperties()) {
            final Connectors connectors = (Connectors) xmlProperties.getProperties();
            // Connectors are added in file order. A ConfigException from one stops the loop, so
            // connectors after it are not loaded.
            for (ConnectorDefinition xmlConnector: connectors.getConnectors()) {
                loadConnector(server, xmlConnector);
            }
        }
    }

    /**
     * Load the connector data.
     * @param server The server configuration to populate.
     * @param xmlConnector The connector XML data.
     * @throws ConfigException If a problem occurs.
     */
    private void loadConnector(
        final ServerConfigImpl server,
        final ConnectorDefinition xmlConnector
    ) throws ConfigException {
        // Add the connector to configuration and retrieve it back
        final ConnectorConfig config = server.addConnector(xmlConnector.getName());

        // Here and below, a setting is copied only when the element is present. An absent element
        // leaves the connector's existing default in place.
        Integer integerValue = xmlConnector.getAcceptors();
        if (integerValue != null) {
            config.setAcceptors(integerValue);
        }
        integerValue = xmlConnector.getBacklog();
        if (integerValue != null) {
            config.setBacklog(integerValue);
        }

        // Set the host
        String stringValue = xmlConnector.getHost();
        if (stringValue != null) {
            config.setHost(stringValue);
        }

        // Set the policy file
        stringValue = xmlConnector.getPolicyFile();
        if (stringValue != null) {
            config.setPolicyFile(stringValue);
        }

        // Set the port
        integerValue = xmlConnector.getPort();
        if (integerValue != null) {
            config.setPort(integerValue);
        }

        // Set the queue definition
        stringValue = xmlConnector.getQueueDefinition();
        if (stringValue != null) {
            config.setQueueDefinition(stringValue);
        }

        // Set the system ping frequency
        Long longValue = xmlConnector.getSystemPingFrequency();
        if (longValue != null) {
            config.setSystemPingFrequency(longValue);
        }

        // Set the thread pool definition
        stringValue = xmlConnector.getThreadPoolDefinition();
        if (stringValue != null) {
            config.setThreadPoolDefinition(stringValue);
        }

        // Set the type
        stringValue = xmlConnector.getType();
        if (stringValue != null) {
            // The result of fromString goes straight to setType with no null check. This differs
            // from the validation policy type handling.
            config.setType(ConnectorConfig.Type.fromString(stringValue));
        }

        stringValue = xmlConnector.getValidationPolicyFile();
        if (stringValue != null) {
            // The file name is stored before its policies are loaded. Policy failures are only
            // logged, so the name stays set even when loading them fails.
            config.setValidationPolicyFile(stringValue);
            new XmlConnectionPolicyLoader().load(config, stringValue);
        }

        stringValue = xmlConnector.getWebServer();
        if (stringValue != null) {
            config.setWebServer(stringValue);
        }

        // These run after the scalar settings. Each one touches only its own sub-config and does
        // nothing when its element is absent.
        loadKeyStore(config, xmlConnector);
        loadReconnect(config, xmlConnector);
        loadSocketConditioning(config, xmlConnector);
        loadFetchPolicy(config, xmlConnector);
    }

    /**
     * Load the keystore data.
     * @param connectorConfig The connector config to populate.
     * @param xmlConnector The connector XML data.
     * @throws ConfigException If a problem occurs.
     */
    private void loadKeyStore(
        ConnectorConfig connectorConfig,
        ConnectorDefinition xmlConnector
        ) throws ConfigException {
        final KeyStoreDefinition xmlConfig = xmlConnector.getKeyStore();
        if (xmlConfig != null) {
            // This updates the connector's existing key store config in place rather than creating
            // a new one.
            final KeyStoreConfig config = connectorConfig.getKeyStore();
            String stringValue = xmlConfig.getFile();
            if (stringValue != null) {
                config.setFile(stringValue);
            }
            stringValue = xmlConfig.getPassword();
            if (stringValue != null) {
                config.setPassword(stringValue);
            }
            // Unlike file and password, mandatory is set whenever the key-store element is
            // present.
            config.setMandatory(xmlConfig.isMandatory());
        }
    }

    /**
     * Load the reconnect data.
     * @param connectorConfig The connector config to populate.
     * @param xmlConnector The connector XML data.
     * @throws ConfigException If a problem occurs.
     */
    private void loadReconnect(
        ConnectorConfig connectorConfig,
        ConnectorDefinition xmlConnector) throws ConfigException {
        final Reconnect xmlConfig = xmlConnector.getReconnect();
        if (xmlConfig != null) {
            final ReconnectConfig config = connectorConfig.getReconnect();
            Long longValue = xmlConfig.getKeepAlive();
            if (longValue != null) {
                config.setKeepAlive(longValue);
            }
            Integer integerValue = xmlConfig.getMaxDepth();
            if (integerValue != null) {
                // The XML max-depth value maps to the maximum queue depth setting.
                config.setMaximumQueueDepth(integerValue);
            }
        }
    }

    /**
     * Load the socket conditioning data.
     * @param connectorConfig The connector config to populate.
     * @param xmlConnector The connector XML data.
     * @throws ConfigException If a problem occurs.
     */
    private void loadSocketConditioning(
        ConnectorConfig connectorConfig,
        ConnectorDefinition xmlConnector) throws ConfigException {
        final SocketConditioning xmlConfig = xmlConnector.getSocketConditioning();
        if (xmlConfig != null) {
            final SocketConditioningConfig config = connectorConfig.getSocketConditioning();
            Integer integerValue = xmlConfig.getInputBufferSize();
            if (integerValue != null) {
                config.setInputBufferSize(integerValue);
            }
            integerValue = xmlConfig.getOutputBufferSize();
            if (integerValue != null) {
                config.setOutputBufferSize(integerValue);
            }
            // These are Boolean wrappers, so an absent flag keeps the existing setting instead of
            // turning into false.
            Boolean booleanValue = xmlConfig.isKeepAlive();
            if (booleanValue != null) {
                config.setKeepAlive(booleanValue);
            }
            booleanValue = xmlConfig.isNoDelay();
            if (booleanValue != null) {
                config.setNoDelay(booleanValue);
            }
            booleanValue = xmlConfig.isReuseAddress();
            if (booleanValue != null) {
                config.setReuseAddress(booleanValue);
            }
        }
    }

    /**
     * Load the fetch policy data.
     * @param connectorConfig The connector config to populate.
     * @param xmlConnector The connector XML data.
     * @throws ConfigException If a problem occurs.
     */
    private void loadFetchPolicy(
            ConnectorConfig connectorConfig,
            ConnectorDefinition xmlConnector) throws ConfigException {
        final FetchPolicy xmlConfig = xmlConnector.getFetchPolicy();
        if (xmlConfig != null) {
            // This updates the connector's existing fetch policy config in place.
            final FetchPolicyConfig config = connectorConfig.getFetchPolicy();
            Integer integerValue = xmlConfig.getBatchSize();
            if (integerValue != null) {
                config.setBatchSize(integerValue);
            }
            Long longValue = xmlConfig.getDelay();
            if (longValue != null) {
                config.setDelay(longValue);
            }
        }
    }
}
