/*
 * Reads Connectors.xml through the loader and turns each connector definition into a
 * ConnectorConfig registered on the server configuration. For each connector, configureConnector
 * copies the scalar attributes and then calls one helper per child element: key store, reconnect,
 * socket conditioning and fetch policy. When a connector names a validation policy file, that
 * second document is loaded and its policies are attached before the child elements are handled. A
 * null XML value means the element or attribute was absent, so the matching setter is skipped and
 * the config object keeps the value it already had.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.FetchPolicyConfig;
import com.dortaria.diffusion.api.config.KeyStoreConfig;
import com.dortaria.diffusion.api.config.ReconnectConfig;
import com.dortaria.diffusion.api.config.SocketConditioningConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.licence.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Addresses;
import com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.ConnectionValidationPolicies;
import com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Locale;
import com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Policy;
import com.dortaria.diffusion.xmlproperties.connectors.ConnectorApiType;
import com.dortaria.diffusion.xmlproperties.connectors.ConnectorDefinition;
import com.dortaria.diffusion.xmlproperties.connectors.ConnectorType;
import com.dortaria.diffusion.xmlproperties.connectors.Connectors;
import com.dortaria.diffusion.xmlproperties.connectors.FetchPolicy;
import com.dortaria.diffusion.xmlproperties.connectors.KeyStoreDefinition;
import com.dortaria.diffusion.xmlproperties.connectors.Reconnect;
import com.dortaria.diffusion.xmlproperties.connectors.SocketConditioning;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration of connectors.
 */
@Immutable
final class ApplyConnectorsConfiguration implements ApplyConfiguration.Configurator {

    /**
     * The logger records a missing file at debug level and a failed policy at warn level.
     */
    private final Logger log = LoggerFactory.getLogger(ApplyConnectorsConfiguration.class);

    @Override
    public void configure(final XmlConfigurationLoader configureer, ServerConfigImpl server,
                          BootstrapConfig bootstrapConfig) throws ConfigException {
        // Nothing to do without a file.
        final Connectors connectors;
        // A missing Connectors.xml is not an error: its message is logged at debug level and this
        // file adds no connectors to the server configuration.
        try {
            connectors = configureer.create(Connectors.class, KnownConfigurationTypes.CONNECTORS, "Connectors.xml");
        } catch (MissingResourceException e) {
            log.debug(e.getMessage());
            return;
        }

        // A ConfigException from one connector is not caught here, so it ends the loop; connectors
        // handled earlier stay registered and later ones are never configured.
        for (ConnectorDefinition xmlConnector : connectors.getConnectors()) {
            configureConnector(configureer, server, xmlConnector);
        }
    }

    private void configureConnector(final XmlConfigurationLoader configureer, ServerConfigImpl server,
                                    ConnectorDefinition xmlConnector) throws ConfigException {
        // The connector is added by name first, and every later setter writes into the object that
        // addConnector returned.
        final ConnectorConfig connector = server.addConnector(xmlConnector.getName());
        Integer integerValue;
        Long longValue;
        String stringValue;
        ConnectorType connectorType;

        // Each attribute follows the same pattern of reading it and setting it only when it is
        // non-null. For example, a definition with a port but no backlog calls setPort only, so
        // the backlog keeps its existing value.
        integerValue = xmlConnector.getAcceptors();
        if (integerValue != null) {
            connector.setAcceptors(integerValue);
        }

        integerValue = xmlConnector.getBacklog();
        if (integerValue != null) {
            connector.setBacklog(integerValue);
        }

        stringValue = xmlConnector.getHost();
        if (stringValue != null) {
            connector.setHost(stringValue);
        }

        stringValue = xmlConnector.getPolicyFile();
        if (stringValue != null) {
            connector.setPolicyFile(stringValue);
        }

        integerValue = xmlConnector.getPort();
        if (integerValue != null) {
            connector.setPort(integerValue);
        }

        stringValue = xmlConnector.getQueueDefinition();
        if (stringValue != null) {
            connector.setQueueDefinition(stringValue);
        }

        longValue = xmlConnector.getSystemPingFrequency();
        if (longValue != null) {
            connector.setSystemPingFrequency(longValue);
        }

        stringValue = xmlConnector.getThreadPoolDefinition();
        if (stringValue != null) {
            connector.setThreadPoolDefinition(stringValue);
        }

        connectorType = xmlConnector.getType();
        if (connectorType != null)  {
            // The XML enum is converted through its string value, so the spellings the schema
            // allows must match what ConnectorConfig.Type.fromString accepts.
            connector.setType(ConnectorConfig.Type.fromString(connectorType.value()));
        }

        ConnectorApiType connectorApiType = xmlConnector.getApiType();
        if (connectorApiType != null)  {
            // The client API type uses the same conversion, but through fromName rather than
            // fromString.
            connector.setApiType(ConnectorConfig.ClientApiType.fromName(connectorApiType.value()));
        }

        stringValue = xmlConnector.getValidationPolicyFile();
        if (stringValue != null) {
            connector.setValidationPolicyFile(stringValue);
            // The policy file is recorded on the connector before it is loaded, so the setting
            // stays even when configureConnectionPolicy finds no such file and returns early.
            configureConnectionPolicy(configureer, connector, stringValue);
        }

        stringValue = xmlConnector.getWebServer();
        if (stringValue != null) {
            connector.setWebServer(stringValue);
        }

        // Child elements
        configureKeyStore(connector, xmlConnector);
        // Each child-element helper does nothing when its element is absent from the definition.
        configureReconnect(connector, xmlConnector);
        configureSocketConditioning(connector, xmlConnector);
        configureFetchPolicy(connector, xmlConnector);
    }

    /**
     * Copies the file and password when present. The mandatory flag is written whenever a
     * key-store element exists, with no null check.
     */
    private void configureKeyStore(ConnectorConfig connectorConfig,  ConnectorDefinition xmlConnector)
        throws ConfigException {

        final KeyStoreDefinition xmlConfig = xmlConnector.getKeyStore();
        if (xmlConfig != null) {
            final KeyStoreConfig config = connectorConfig.getKeyStore();
            String stringValue = xmlConfig.getFile();
            if (stringValue != null) {
                config.setFile(stringValue);
            }

            stringValue = xmlConfig.getPassword();
            if (stringValue != null) {
                config.setPassword(stringValue);
            }

            config.setMandatory(xmlConfig.isMandatory());
        }
    }

    private void configureReconnect(ConnectorConfig connectorConfig, ConnectorDefinition xmlConnector)
        throws ConfigException {

        final Reconnect xmlConfig = xmlConnector.getReconnect();
        if (xmlConfig != null) {
            final ReconnectConfig config = connectorConfig.getReconnect();
            Long longValue = xmlConfig.getKeepAlive();
            if (longValue != null) {
                config.setKeepAlive(longValue);

            }

            // The XML maxDepth value is stored as the maximum queue depth.
            Integer integerValue = xmlConfig.getMaxDepth();
            if (integerValue != null) {
                config.setMaximumQueueDepth(integerValue);
            }
        }
    }

    private void configureSocketConditioning(ConnectorConfig connectorConfig,  ConnectorDefinition xmlConnector)
        throws ConfigException {

        final SocketConditioning xmlConfig = xmlConnector.getSocketConditioning();
        if (xmlConfig != null) {
            final SocketConditioningConfig config = connectorConfig.getSocketConditioning();
            Integer integerValue;
            // Boolean wrappers let an absent flag be told apart from false, so only flags present
            // in the XML override the existing socket settings.
            Boolean booleanValue;

            integerValue = xmlConfig.getInputBufferSize();
            if (integerValue != null) {
                config.setInputBufferSize(integerValue);

            }
            integerValue = xmlConfig.getOutputBufferSize();
            if (integerValue != null) {
                config.setOutputBufferSize(integerValue);
            }

            booleanValue = xmlConfig.isKeepAlive();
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

    private void configureFetchPolicy(ConnectorConfig connectorConfig,  ConnectorDefinition xmlConnector)
        throws ConfigException {

        // Batch size and delay are copied independently, so either may be set without the other.
        final FetchPolicy xmlConfig = xmlConnector.getFetchPolicy();
        if (xmlConfig != null) {
            final FetchPolicyConfig config = connectorConfig.getFetchPolicy();

            Integer integerValue = xmlConfig.getBatchSize();
            if (integerValue != null) {
                config.setBatchSize(integerValue);

            }

            Long longValue;
            longValue = xmlConfig.getDelay();
            if (longValue != null) {
                config.setDelay(longValue);
            }
        }
    }

    /** Configure connection policy file. */
    private void configureConnectionPolicy(
        final XmlConfigurationLoader configureer, final ConnectorConfig connector, final String fileName)
        throws ConfigException {

        // Loads the named document against the CONNECTION_VALIDATION_POLICY schema, using the file
        // name exactly as the connector attribute gave it.
        final ConnectionValidationPolicies policies;
        try {
            policies = configureer.create(ConnectionValidationPolicies.class,
                KnownConfigurationTypes.CONNECTION_VALIDATION_POLICY, fileName);
        } catch (MissingResourceException e) {
            // A missing policy file is only logged at debug level; the caller still goes on to
            // configure the connector's child elements.
            log.debug(e.getMessage());
            return;
        }

        for (Policy policy : policies.getPolicies()) {
            // Each policy is applied in its own try block, so a ConfigException skips only that
            // policy: a warning is logged and the loop moves on to the next one.
            try {
                configurePolicy(connector, policy);
            } catch (ConfigException ex) {
                // The guard avoids looking up the localised text and building the argument array
                // when warnings are disabled; the arguments are the policy name, the file name and
                // the exception.
                if (log.isWarnEnabled()) {
                    log.warn(I18nUtils.getText("XMLPROPERTIES_UNABLE_TO_LOAD_VALIDATION_POLICY"),
                        new Object[] {policy.getName(), fileName, ex});
                }
            }
        }
    }

    /** Configure a specific policy. */
    private void configurePolicy(ConnectorConfig connector, Policy xmlPolicy) throws ConfigException {
        // The policy is added to the connector under its XML name before any of its fields are
        // set.
        final ConnectionValidationPolicyConfig policy = connector.addConnectionValidationPolicy(xmlPolicy.getName());
        String stringValue = xmlPolicy.getType();
        if (stringValue != null) {
            final ValidationPolicyConfig.Type type = ValidationPolicyConfig.Type.fromString(stringValue);
            // A type string that fromString does not recognise gives null and is ignored, so the
            // policy's type is left unchanged.
            if (type != null) {
                policy.setType(type);
            }
        }

        // Locales
        for (Locale xmlLocale : xmlPolicy.getLocales()) {
            // The country is passed before the language.
            policy.addLocale(xmlLocale.getCountry(), xmlLocale.getLanguage());
        }

        // Addresses
        policy.setAutomatic(xmlPolicy.isAutomatic());

        // The automatic flag above is set whether or not an addresses element exists. When it does
        // exist, addresses, host names and resolved names are each added one at a time, and an
        // empty list adds nothing.
        final Addresses xmlAddresses = xmlPolicy.getAddresses();
        if (xmlAddresses != null) {
            for (String address : xmlAddresses.getAddresses()) {
                policy.addAddress(address);
            }

            for (String hostName : xmlAddresses.getHostnames()) {
                policy.addHostName(hostName);
            }

            for (String resolvedName : xmlAddresses.getResolvedNames()) {
                policy.addResolvedName(resolvedName);
            }
        }
    }
}
