package com.dortaria.diffusion.api.config;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Interface through which the Connector configuration may be modified.
 */
public interface ConnectorConfig extends Config {

    /**
     * Get the server configuration that controls this Connector.
     */
    @Deprecated
    ServerConfig getServer();

    /**
     * Get the name of this connector.
     */
    String getName();

    /**
     * Set the transport used by the connection.
     *
     * @param type The transport type.
     */
    void setType(Type type) throws ConfigException;

    /**
     * Get the transport used by the connection.
     */
    Type getType();

    /**
     * Sets the style of the client the connection will support.
     *
     * <ul>
     *  <li><tt>all</tt>:      All supported connection types</li>
     *  <li><tt>classic</tt>:  Classic API clients</li>
     *  <li><tt>unified</tt>:  Unified API clients</li>
     * </ul>
     *
     * @param clientType The client type.
     */
    void setApiType(ClientApiType clientType) throws ConfigException;

    /**
     * Get the client type the connection will use.
     */
    ClientApiType getClientType();

    /**
     * Set the bind address used by this Connector.
     *
     * @param host The bind address.
     */
    void setHost(String host) throws ConfigException;

    /**
     * Get the bind address used by this Connector.
     */
    String getHost();

    /**
     * Set the port that the Connector will use.
     *
     * @param port The port number.
     */
    void setPort(int port) throws ConfigException;

    /**
     * Get the port that the Connector will use.
     */
    int getPort();

    /**
     * Set the number of acceptors the Connector will use.
     *
     * @param acceptors The acceptors number.
     */
    void setAcceptors(int acceptors) throws ConfigException;

    /**
     * Get number of acceptors the Connector will use.
     */
    int getAcceptors();

    /**
     * Set the accept queue that the Connector will use.
     *
     * @param backlog The backlog number.
     */
    void setBacklog(int backlog) throws ConfigException;

    /**
     * Get the accept queue that the Connector will use.
     */
    int getBacklog();

    /**
     * Get the socket conditioning configuration.
     */
    SocketConditioningConfig getSocketConditioning();

    /**
     * Set the web server service that is servicing this connector.
     *
     * @param webServer The web server name.
     */
    void setWebServer(String webServer) throws ConfigException;

    /**
     * Get the web server name that the Connector is servicing.
     */
    String getWebServer();

    /**
     * Sets the Socket Policy File to use with the Connector.
     *
     * @param policyFile The file path.
     */
    void setPolicyFile(String policyFile) throws ConfigException;

    /**
     * Gets the Policy File used by the Connector.
     *
     * @return The file path.
     */
    String getPolicyFile();

    /**
     * Sets the validation policy file to use with the Connector.
     *
     * @param validationPolicyFile The validation policy file path.
     */
    void setValidationPolicyFile(String validationPolicyFile) throws ConfigException;

    /**
     * Gets the Validation Policy File used by the Connector.
     *
     * @return The file path.
     */
    String getValidationPolicyFile();

    /**
     * Get the SSL KeyStore file configuration
     */
    KeyStoreConfig getKeyStore();

    /**
     * Set the queue that the Connector will use.
     *
     * @param queueDefinition The queue name.
     */
    void setQueueDefinition(String queueDefinition) throws ConfigException;

    /**
     * Get the queue that the Connector will use.
     */
    String getQueueDefinition();

    /**
     * Gets the configuration for reconnects on an established transport connection.
     */
    ReconnectConfig getReconnect();

    /**
     * Get a list of sources whose errors are to be ignored.
     */
    List<String> getIgnoreErrorsFrom();

    /**
     * Adds the id of a source whose errors are to be ignored.
     *
     * @param source Id/name of the source.
     */
    void addIgnoreErrorsFrom(String source) throws ConfigException;

    /**
     * Set the NIO connection pool definition for this Connector.
     *
     * @param threadPoolDefinition The thread pool name.
     */
    void setThreadPoolDefinition(String threadPoolDefinition) throws ConfigException;

    /**
     * Get the NIO connection pool definition for this Connector.
     */
    String getThreadPoolDefinition();

    /**
     * Set the frequency that the server will send ping messages to all the client
     * sessions connected from this Connector.
     *
     * @param systemPingFrequency The ping frequency.
     */
    void setSystemPingFrequency(long systemPingFrequency) throws ConfigException;

    /**
     * Get the frequency that the server will send ping messages to all the client
     * sessions connected from this Connector.
     */
    long getSystemPingFrequency();

    /**
     * Get an immutable list of the configured connection validation policies
     * in this Connector.
     */
    List<ConnectionValidationPolicyConfig> getConnectionValidationPolicies();

    /**
     * Get a connection validation policy defined for this Connector by its
     * name.
     *
     * @param name The name of the policy to return.
     * @return The connection validator specific config,
     *         null if a matching connection validation policy did not exist.
     */
    ConnectionValidationPolicyConfig getConnectionValidationPolicy(String name);

    /**
     * Add a connection validation policy to this Connector.
     * If the specified connection validation policy already exists,
     * this operation returns the existing policy.
     *
     * @param name The name of the policy to add.
     * @return The connection validator specific configuration, new or existing.
     */
    ConnectionValidationPolicyConfig addConnectionValidationPolicy(String name)
        throws ConfigException;

    /**
     * Remove a connection validation policy from this Connector if it exists.
     *
     * @param name The name of the policy to remove.
     * @return The removed connection validator specific configuration,
     *         or null if policy to remove did not exist.
     */
    ConnectionValidationPolicyConfig removeConnectionValidationPolicy(String name);

    /**
     * Get the fetch policy of this Connector.
     */
    FetchPolicyConfig getFetchPolicy();

    /**
     * Enumeration of possible transports.
     *
     * <ul>
     *  <li><tt>all</tt>:      All supported transports</li>
     *  <li><tt>client</tt>:   Client connections via ServerSession API</li>
     *  <li><tt>event</tt>:    Client connections via ClientService API</li>
     *  <li><tt>policy</tt>:   Client connections via Flash or Silverlight socket policy server</li>
     * </ul>
     */
    public enum Type {
        /**
         * All supported transports.
         */
        ALL,
        /**
         * Client connections via ServerSession API.
         */
        CLIENT,
        /**
         * Client connections via ClientService API.
         */
        EVENT,
        /**
         * Client connections via Flash or Silverlight socket policy server.
         */
        POLICY;

        /**
         * Map from constant name, as declared and in lowercase, to {@link Type}.
         */
        private static final Map<String, Type> theStringToEnum = new HashMap<>();

        static {
            // Initialize map from constant name to type
            for (Type m : values()) {
                // Keys are the declared name and its lowercase form, so ALL is reachable as "ALL"
                // or "all".
                theStringToEnum.put(m.toString(), m);
                theStringToEnum.put(m.toString().toLowerCase(Locale.ROOT), m);
            }
        }

        /**
         * Returns the Type represented by the specified String.
         * If the String does not represent a Type, null is returned.
         *
         * @param symbol The String to parse.
         */
        public static Type fromString(String symbol) {
            // The symbol is used as given. "Client" or " all" miss and give null, as does a null
            // symbol, because HashMap finds no entry for a null key.
            return theStringToEnum.get(symbol);
        }
    }

    /**
     * Enumeration of supported API clients
     */
    public enum ClientApiType {
        /**
         * Each constant carries the configuration name used for parsing and printing. UCI's is
         * "unified", not "uci".
         */
        ALL("all"),
        CLASSIC("classic"),
        UCI("unified");

        // Map from name to type
        private static final Map<String, ClientApiType> stringToEnum = new HashMap<>();
        static {
            // Initialize map from name to type
            for (ClientApiType type : values()) {
                // Only the configuration name is keyed, unlike Type, which also keys declared
                // names. So "unified" finds UCI, but "UCI" and "uci" do not.
                stringToEnum.put(type.name, type);
            }
        }

        /**
         * This private field shares its identifier with Enum.name(), but that method still returns
         * the declared constant name ("UCI"). Only toString() returns this value.
         */
        private final String name;

        private ClientApiType(String name) {
            this.name = name;
        }

        /**
         * toString() therefore differs from name(), giving "unified" for UCI. Text produced here
         * round-trips through fromName, not through valueOf, which expects the declared name.
         */
        @Override
        public String toString(){
            return name;
        }

        /**
         * Exact, case-sensitive match on the configuration name; an unknown or null name returns
         * null.
         */
        public static ClientApiType fromName(String name) {
            return stringToEnum.get(name);
        }
    }
}
