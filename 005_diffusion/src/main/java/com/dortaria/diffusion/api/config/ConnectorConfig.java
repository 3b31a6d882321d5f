package com.dortaria.diffusion.api.config;

import java.util.List;
import java.util.Set;

/**
 * Configuration for a Connector.
 *
 */
public interface ConnectorConfig extends SessionConfig, Config {

    /**
     * Unique name for the connector being configured.
     *
     * @return The name of the connector.
     */
    String getName();

    /**
     * Set the required property for this connector.  If true then startup of the server will not be successful if
     * the connector cannot be configured.
     *
     * @param required
     *            new value for required property.
     *
     * @throws ConfigException
     *            if this object has been locked.
     */
    void setRequired(boolean required) throws ConfigException;

    /**
     * Get the required property for this connector.
     *
     * @return the required property.
     */
    boolean isRequired();

    /**
     * Set the host on which the connector will listen.
     *
     * @param host
     *            the address to listen on ("*" indicates all addresses)
     *
     * @throws ConfigException
     *            if an error occurred (e.g. a malformed address).
     */
    void setHost(String host) throws ConfigException;

    /**
     * Get the host on which the connector will listen.
     *
     * @return the host address.
     */
    String getHost();

    /**
     * Set the port on which the connector will listen.
     *
     * @param port
     *            the port.
     *
     * @throws ConfigException
     *            if an error occurred (e.g. not in a valid range).
     */
    void setPort(int port) throws ConfigException;

    /**
     * Get the port on which the connector will listen.
     *
     * @return the port.
     */
    int getPort();

    /**
     * Set Backlog value.
     *
     * @param backlog
     *            The Backlog value.
     *
     * @throws ConfigException
     *            if an error occurred (e.g. not in a valid range).
     */
    void setBacklog(int backlog) throws ConfigException;

    /**
     * Get the Backlog value.
     *
     * @return The Backlog value.
     */
    int getBacklog();

    /**
     * Get the configuration of Socket Conditioning for the connector. Is guaranteed to not return null.
     *
     * @return the Socket Conditioning configuration - never null.
     */
    SocketConditioningConfig getSocketConditioning();

    /**
     * Associate the connector with a named Web-Server. Only applies to WebSocket Connectors. If null then web server
     * integration will not be enabled. Cannot be changed when WebServer integration is enabled.
     *
     * @param webServer
     *            the name of web server.
     *
     * @throws ConfigException
     *            (a) if web server support not allowed by the Connection technology, (b) if the web server name does
     *            not match to a {@link WebServerConfig}, or (c) if the web server is associated with another connector.
     */
    void setWebServer(String webServer) throws ConfigException;

    /**
     * Gets the {@link String} name of the associated Web-Server.
     *
     * @return the name of the web server.
     */
    String getWebServer();

    /**
     * Set the validation policy file for the connector.
     *
     * @param policyFile
     *            the name of the validation policy file.
     *
     * @throws ConfigException
     *           if the configuration is locked.
     */
    void setValidationPolicyFile(String policyFile) throws ConfigException;

    /**
     * Get the validation policy file for the connector.
     *
     * @return Validation Policy File name
     */
    String getValidationPolicyFile();

    /**
     * Get the keystore configuration for this connector. Only applies to SSL transport and non-web-server integrated
     * Connectors.
     *
     * @return the keystore configuration.
     */
    KeyStoreConfig getKeyStore();

    /**
     * Gets the warning suppressions applied to the named connector.
     *
     * @return list of warning IDs.
     */
    List<String> getIgnoreErrorsFrom();

    /**
     * Add a warning suppression to the connector.
     *
     * @param id
     *        the id to ignore.
     * @throws ConfigException
     *        if the configuration is locked.
     */
    void addIgnoreErrorsFrom(String id) throws ConfigException;


    /**
     * Set the thread pool definition to use. If not defined, then the connection group will use the shared thread pool
     * for new connections.
     *
     * @param definition
     *            the name of the thread pool to use.
     * @throws ConfigException
     */
    void setThreadPoolDefinition(String definition) throws ConfigException;

    /**
     * Get the thread pool definition being used.
     *
     *
     * @return the name of the thread pool being used.
     */
    String getThreadPoolDefinition();

    /**
     * Set the selector thread pool definition to use. If not defined, then the connection group will use the default
     * selector thread pool for new connections.
     *
     * @param definition
     *            the name of the selector thread pool to use or null.
     * @throws ConfigException
     *            if the configuration is locked.
     */
    void setSelectorThreadPoolDefinition(String definition) throws ConfigException;

    /**
     * Get the selector thread pool definition being used.
     *
     * @return the name of the selector thread pool being used, or null.
     */
    String getSelectorThreadPoolDefinition();

    /**
     * Get read-only copies of the connection validation policies that this connector refers to.
     *
     * @return the connection validation policies
     */
    List<ConnectionValidationPolicyConfig> getConnectionValidationPolicies();

    /**
     * Get a connection validation policy by name.
     * @param name
     *            the name of the policy
     * @return the policy
     */
    ConnectionValidationPolicyConfig getConnectionValidationPolicy(String name);

    /**
     * Add a new connection validation policy to the connector.
     * @param name
     *            the name of the new policy to add
     *
     * @return the new validation policy
     * @throws ConfigException
     *             if the configuration is locked or a policy with the same name is already configured.
     */
    ConnectionValidationPolicyConfig addConnectionValidationPolicy(String name) throws ConfigException;

    /**
     * Remove an existing connection validation policy from the connector
     * @param name
     *            the name of the policy to remove.
     * @return the removed policy. This is a read-only instance. No changes to this policy will be reflected in
     *         Diffusion.
     */
    ConnectionValidationPolicyConfig removeConnectionValidationPolicy(String name);

    /**
     * Proxy protocol options.
     */
    enum ProxyProtocol {
        /** No proxy protocol used. */
        NONE,
        /** HAProxy PROXY protocol. */
        HA_PROXY;
        /**
         * Parses a proxy protocol name without regard to case. For example, "ha_proxy" or
         * "Ha_Proxy" gives HA_PROXY, and "none" gives NONE. Null is rejected here with its own
         * message. Any other unknown name, including "ha-proxy", "haproxy" or an empty string,
         * makes valueOf throw IllegalArgumentException. Callers therefore see one exception type
         * for every bad input and need only one catch.
         */
        public static ProxyProtocol fromName(String name) {
            if (name == null) {
                throw new IllegalArgumentException("A name must be provided, null is not allowed");
            }
            // Only the case is normalised. Surrounding spaces are kept, so " none" is rejected.
            return ProxyProtocol.valueOf(name.toUpperCase());
        }
    }

    /**
     * Set proxy protocol used for this connector
     * @param proxyProtocol
     *     the definition used on this connector
     * @throws ConfigException
     *            if the configuration is locked.
     */
    void setProxyProtocol(final ProxyProtocol proxyProtocol) throws ConfigException;

    /**
     * Get proxy protocol used for this connector
     *
     * @return the definition used on this connector
     */

    ProxyProtocol getProxyProtocol();

    /**
     * Set the maximum time to wait for a read on connection establishment in millis
     * defined for secure connectors as well as the TCP read timeout on the resulting socket.
     * @param timeout in milliseconds
     * @throws ConfigException if an error occurred
     */
    void setConnectionTimeout(long timeout) throws ConfigException;

    /**
     * Get the maximum time to wait for a read on connection establishment
     * @return timeout in millis
     */
    long getConnectionTimeout();

    /**
     * Set the list of start conditions for this connector. To start the connector requires that all start conditions
     * are met.
     * @param startConditions the list of conditions to set
     * @throws ConfigException if the configuration is locked
     */
    void setStartConditions(List<? extends StartCondition> startConditions) throws ConfigException;

    /**
     * Get the list of start conditions.
     * @return the list of start conditions
     */
    List<StartCondition> getStartConditions();

    /**
     * Enumeration of protocols supported by a given connector.
     */
    enum Protocol {
        /**
         * Unlike ProxyProtocol, this enum has no lenient parser. Protocol.valueOf accepts only
         * these exact constant names, in upper case with underscores.
         */
        DIFFUSION_WEBSOCKET,
        DIFFUSION_HTTP_LONG_POLL,
        MQTT_TCP,
        MQTT_WEBSOCKET
    }

    /**
     * Set the list of protocols supported by this connector. This operation will overwrite any existing list of
     * protocols.
     * @param protocols the set of protocols to allow
     * @throws ConfigException if the configuration is locked
     */
    void setProtocols(Set<Protocol> protocols) throws ConfigException;

    /**
     * Get the list of protocols allowed by this connector.
     * @return the set of protocols this connector will allow
     */
    Set<Protocol> getProtocols();

    /**
     * A reference to a startup condition.
     * <b>Note</b>: Only known implementations are supported. No client based implementations will be supported.
     */
    @SuppressWarnings("PMD.AtLeastOneConstructor")
    interface StartCondition {

    }

    /**
     * Startup condition for remote topic view and its status.
     */
    final class RemoteTopicViewReadyCondition implements StartCondition {
        /**
         * Neither condition class overrides equals or hashCode. Two instances built from the same
         * values are therefore unequal, and a list or set of start conditions can hold both as
         * separate entries. The three constant conditions declared below are anonymous instances
         * and are likewise matched only by identity. Code checking for a particular constant must
         * use that exact reference.
         */
        private final String name;

        /**
         * Constructor.
         *
         * @param name the name of the view the condition is for.
         */
        public RemoteTopicViewReadyCondition(String name) {
            // The name is stored exactly as given. Null and empty names are not rejected here.
            this.name = name;
        }

        /**
         * @return the view name.
         */
        public String getName() {
            return name;
        }
    }

    /**
     * Start condition for fanout link ready.
     *
     */
    final class FanoutLinkReadyCondition implements StartCondition {

        private final String connection;
        private final String link;

        /**
         * Constructor.
         * @param connection the fanout connection name
         * @param link the fanout link name
         */
        public FanoutLinkReadyCondition(String connection, String link) {
            // Both values are stored exactly as given, with no null or empty checks. Connection
            // and link are kept separately, so a link name identifies a link only together with
            // its connection name.
            this.connection = connection;
            this.link = link;
        }

        /**
         * Get the connection.
         * @return the connection
         */
        public String getConnection() {
            return connection;
        }

        /**
         * Get the link.
         * @return the link
         */
        public String getLink() {
            return link;
        }
    }

    /**
     * Start condition for cluster configuration restoration.
     */
    StartCondition CLUSTER_CONFIGURATION_RESTORED_CONDITION =  new StartCondition() {};

    /**
     * Start condition for replicated topics restoration.
     */
    StartCondition REPLICATED_TOPICS_RESTORED_CONDITION =  new StartCondition() {};

    /**
     * Start condition for persisted topics restoration.
     */
    StartCondition PERSISTED_TOPICS_RESTORED_CONDITION =  new StartCondition() {};
}
