package com.dortaria.diffusion.api.config;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Connector configuration.
 *
 */
public interface ConnectorConfig extends Config
{
    /**
     * Connector type.
     */
    public enum Type
    {
        /**
         * Connector is for all types of client and streaming event data but not
         * policy data serving.
         */
        ALL,

        /**
         * Connector is for client data but not streaming event data.
         */
        CLIENT,

        /**
         * Connector is for streaming event data but not client data.
         */
        EVENT,

        /**
         * Connector is for policy data serving but no client or streaming event
         * data.
         */
        POLICY
        ;

        /**
         * The map is filled once during class initialisation and is only read afterwards.
         */
        private static final Map<String, Type> theStringToEnum = new HashMap<String, Type>();

        static {
            // Each type is stored under two keys: its constant name (for example "CLIENT") and
            // that name in lower case ("client"). The lower-case keys are the spellings that
            // setType's documentation lists.
            for (Type t : Type.values()) {
                theStringToEnum.put(t.toString(), t);
                theStringToEnum.put(t.toString().toLowerCase(Locale.ROOT), t);
            }
        }

        /**
         * Get connector type associated with specified string.
         *
         * @param s string for which to get connector type
         *
         * @return connector type associated with specified string
         */
        public static Type fromString(String s) {
            // Only those two spellings match. "event" and "EVENT" both give EVENT, but "Event",
            // unknown strings and null all give null.
            return theStringToEnum.get(s);
        }
    }

    /**
     * Get server to which connector applies.
     *
     * @return server to which connector applies
     */
    public ServerConfig getServer();

    /**
     * Get connector name.
     *
     * @return connector name
     */
    public String getName();

    /**
     * Connector type. One of "all", "client", "event" or "policy".
     *
     * @param type the type of the connector
     * @throws ConfigException on failure
     */
    public void setType(Type type) throws ConfigException;

    /**
     * Get connector type.
     *
     * @return current connector type
     */
    public Type getType();

    /**
     * Host on which the connector should bind.
     *
     * @param host <strong>Optional</strong>. Host on which the connector should bind
     * @throws ConfigException on failure
     */
    public void setHost(String host) throws ConfigException;

    /**
     * Get the host on which the connector should bind.
     *
     * @return current host on which the connector should bind
     */
    public String getHost();

    /**
     * Port on which the connector should bind.
     *
     * @param port <strong>Optional</strong>. Port on which the connector should bind.
     * @throws ConfigException on failure
     */
    public void setPort(int port) throws ConfigException;

    /**
     * Get the port on which the connector should bind.
     *
     * @return current port on which the connector should bind
     */
    public int getPort();

    /**
     * Set the number of acceptor threads.
     *
     * @param acceptors the number of acceptor threads
     *
     * @throws ConfigException on failure
     */
    public void setAcceptors(int acceptors) throws ConfigException;

    /**
     * Get the number of acceptor threads.
     *
     * @return the number of acceptor threads
     */
    public int getAcceptors();

    /**
     * The backlog defines the maximum length of the queue of incoming connections for this connector. If a connection is received
     * and the queue is full, the connection will be refused.
     *
     * @param backlog the backlog value for this connector.
     *
     * @throws ConfigException if a configuration error occurs
     */
    public void setBacklog(int backlog) throws ConfigException;

    /**
     * The backlog defines the maximum length of the queue of incoming connections for this connector. If a connection is received
     * and the queue is full, the connection will be refused.
     *
     * @return the backlog value for this connector.
     */
    public int getBacklog();

    /**
     * Get socket conditioning configuration.
     *
     * @return socket conditioning configuration
     */
    public SocketConditioningConfig getSocketConditioning();

    /**
     * Name of web server associated with the connector.
     *
     * @param webServer name of web server associated with the connector
     * @throws ConfigException on failure
     */
    public void setWebServer(String webServer) throws ConfigException;

    /**
     * Get name of web server associated with the connector.
     *
     * @return name of web server associated with the connector.
     */
    public String getWebServer();

    /**
     * Name of Flash/Java policy file for this connector.
     *
     * @param policyFile name of Flash/Java policy file for this connector
     * @throws ConfigException on failure
     */
    public void setPolicyFile(String policyFile) throws ConfigException;

    /**
     * Get name of Flash/Java policy file for this connector.
     *
     * @return name of Flash/Java policy file for this connector
     */
    public String getPolicyFile();

    /**
     * Name of validation policy file for this connector.
     *
     * @param validationPolicyFile name of validation policy file for this connector
     * @throws ConfigException on failure
     */
    public void setValidationPolicyFile(String validationPolicyFile) throws ConfigException;

    /**
     * Get name of validation policy file for this connector.
     *
     * @return name of validation policy file for this connector
     */
    public String getValidationPolicyFile();

    /**
     * Get key store configuration.
     *
     * @return currently applied key store configuration
     */
    public KeyStoreConfig getKeyStore();

    /**
     * Name of the queue defintion to be used for the connector.
     *
     * @param queueDefinition name of the queue defintion to be used for the connector
     * @throws ConfigException on failure
     */
    public void setQueueDefinition(String queueDefinition) throws ConfigException;

    /**
     * Get name of the queue defintion to be used for the connector.
     *
     * @return name of the queue defintion to be used for the connector
     */
    public String getQueueDefinition();

    /**
     * Get reconnect configuration.
     *
     * @return reconnect configuration.
     */
    public ReconnectConfig getReconnect();

    /**
     * Get list of errors from which to ignore.
     *
     * @return list of errors from which to ignore
     */
    public List<String> getIgnoreErrorsFrom();

    /**
     * Add errors from which to ignore.
     *
     * @param ignoreErrorsFrom errors from which to ignore
     * @throws ConfigException on failure
     */
    public void addIgnoreErrorsFrom(String ignoreErrorsFrom) throws ConfigException;

    /**
     * Set thread-pool definition for connector.
     *
     * @param threadPoolDefinition thread-pool definition for connector
     * @throws ConfigException on failure
     */
    public void setThreadPoolDefinition(String threadPoolDefinition) throws ConfigException;

    /**
     * Get thread-pool definition for connector.
     *
     * @return thread-pool definition for connector
     */
    public String getThreadPoolDefinition();

    /**
     * Set system ping frequency.
     *
     * @param systemPingFrequency ping frequency, in milliseconds
     * @throws ConfigException on failure
     */
    public void setSystemPingFrequency(long systemPingFrequency) throws ConfigException;

    /**
     * Get system ping frequency.
     *
     * @return ping frequency, in milliseconds
     */
    public long getSystemPingFrequency();

    /**
     * Get list of connection validation policies.
     *
     * @return list of connection validation policies
     */
    public List<ConnectionValidationPolicyConfig> getConnectionValidationPolicies();

    /**
     * Get named connection validation policy.
     *
     * @param policyName name of connection validation policy to get
     *
     * @return named connection validation policy
     */
    public ConnectionValidationPolicyConfig getConnectionValidationPolicy(String policyName);

    /**
     * Add connection validation policy.
     *
     * @param policyName name of connection validation policy to add
     *
     * @return new connection validation policy
     * @throws ConfigException on failure
     */
    public ConnectionValidationPolicyConfig addConnectionValidationPolicy(String policyName) throws ConfigException;

    /**
     * Remove connection validation policy.
     *
     * @param policyName name of connection validation policy to remove
     *
     * @return removed connection validation policy
     */
    public ConnectionValidationPolicyConfig removeConnectionValidationPolicy(String policyName);

    /**
     * Get the fetch policy.
     *
     * @return current fetch policy
     */
    public FetchPolicyConfig getFetchPolicy();
}
