/*
 * Holds the settings for one named connector of a server and checks most values as they are set.
 * The plain setters call failIfLocked before touching any field, so a rejected call leaves the
 * connector unchanged. setLocked pushes the lock down to the nested socket conditioning, key
 * store, reconnect and validation policy objects. Web server, queue and thread pool names are
 * looked up in the parent ServerConfig at the moment they are set, so those must already be
 * defined on the server. The connection timeout falls back to the same parent, and the maximum
 * message size always comes from it.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.KeyStoreConfig;
import com.dortaria.diffusion.api.config.QueueConfig;
import com.dortaria.diffusion.api.config.ReconnectConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.api.config.SocketConditioningConfig;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.configuration.LimitTimeouts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* Implementation of an connector for the Diffusion Server.
*/
public final class ConnectorConfigImpl extends ConfigImpl implements ConnectorConfig {

    /**
     * Trimmed by checkAndTrim at construction and never changed afterwards; toString reports it.
     */
    private final String theName;
    /**
     * Parent configuration. Setters consult it to validate referenced names, and getters read
     * server-wide defaults from it.
     */
    private final ServerConfig server;

    private boolean isRequired = true;
    private String theHost = null;
    /**
     * Default port, used until setPort stores the value returned by checkPort.
     */
    private int thePort = 8080;
    private int theBacklog = 1000;
    /**
     * Defaults to Long.MAX_VALUE; setMaximumQueuedBytes accepts any value from 0 up to that limit.
     */
    private long maximumQueuedBytes = Long.MAX_VALUE;
    /**
     * Null means no web server. Otherwise it holds the trimmed name of a web server that existed
     * on the server when it was set.
     */
    private String theWebServer = null;
    private String theValidationPolicyFile = null;
    /**
     * Null, or the trimmed name of a queue found through server.getQueues() at set time. The
     * thread pool name below follows the same rule with server.getThreads().
     */
    private String theQueueDefinition = null;
    private String theThreadPoolDefinition = null;
    private String selectorThreadPoolDefinition = null;
    private long theSystemPingFrequency = 0L; // disable
    /**
     * setConnectionTimeout only accepts values of at least 1, so once set this field can no longer
     * return to the server fallback.
     */
    private long theConnectionTimeout = -1; // unset: use the server's connection timeout
    /**
     * Never null, because setProxyProtocol rejects null.
     */
    private ProxyProtocol proxyProtocol = ProxyProtocol.NONE;
    /**
     * Keeps the order of addition and allows duplicates; addIgnoreErrorsFrom skips null entries.
     */
    private final List<String> theIgnoreErrorsFrom = new ArrayList<>();
    /**
     * These nested objects are created once with the connector, returned directly by their
     * getters, and locked together with it.
     */
    private final SocketConditioningConfigImpl theSocketConditioning = new SocketConditioningConfigImpl();
    private final KeyStoreConfigImpl theKeyStore = new KeyStoreConfigImpl();
    private final ReconnectConfigImpl theReconnect = new ReconnectConfigImpl();
    /**
     * Keyed by trimmed policy name. LinkedHashMap keeps the order in which policies were added,
     * and getConnectionValidationPolicies returns them in that order.
     */
    private final Map<String, ConnectionValidationPolicyConfig> theConnectionPolicies = new LinkedHashMap<>();
    /**
     * Defaults to every CompressionScheme constant.
     */
    private Set<SessionConfig.CompressionScheme> theCompressionSchemes =
        ImmutableSet.from(EnumSet.allOf(SessionConfig.CompressionScheme.class));
    /**
     * Empty until setStartConditions stores an unmodifiable copy of the caller's list.
     */
    private List<StartCondition> theStartConditions = Collections.emptyList();
    /**
     * Defaults to every Protocol constant.
     */
    private Set<Protocol> protocols = EnumSet.allOf(Protocol.class);

    /**
     * Constructor.
     *
     * @param server the parent configuration
     * @param name the name for the connector
     * @throws ConfigException if the name is invalid
     */
    public ConnectorConfigImpl(ServerConfig server, String name) throws ConfigException {
        this.server = server;
        theName = ConfigImpl.checkAndTrim("Connector name", name);
    }


    @Override
    public void setLocked(boolean isLocked) {
        // Locks this object first, then each nested config. The cast is sound because
        // addConnectionValidationPolicy is the only place entries are put, and it always creates a
        // ConnectionValidationPolicyConfigImpl.
        super.setLocked(isLocked);
        theSocketConditioning.setLocked(isLocked);
        theKeyStore.setLocked(isLocked);
        theReconnect.setLocked(isLocked);
        for(ConnectionValidationPolicyConfig connectionPolicy: theConnectionPolicies.values())
            ((ConnectionValidationPolicyConfigImpl)connectionPolicy).setLocked(isLocked);
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public void setRequired(boolean isRequired) throws ConfigException {
        failIfLocked();
        this.isRequired = isRequired;
    }

    @Override
    public boolean isRequired() {
        return isRequired;
    }

    @Override
    public void setHost(String theHost) throws ConfigException {
        failIfLocked();
        this.theHost = ConfigImpl.checkAndTrim("Connector host name", theHost);
    }

    @Override
    public String getHost() {
        return theHost;
    }

    @Override
    public void setPort(int thePort) throws ConfigException {
        failIfLocked();
        this.thePort = ConfigImpl.checkPort("Connector port", thePort);

    }

    @Override
    public int getPort() {
        return thePort;
    }

    @Override
    public void setBacklog(int theBacklog) throws ConfigException {
        failIfLocked();
        this.theBacklog = theBacklog;
    }

    @Override
    public int getBacklog() {
        return theBacklog;
    }

    @Override
    public SocketConditioningConfig getSocketConditioning() {
        return theSocketConditioning;
    }

    @Override
    public void setWebServer(String theWebServer) throws ConfigException {
        failIfLocked();
        String checkName;
        // A null name clears the web server. Any other name is trimmed and must be found on the
        // server, and the trimmed form is what is stored. Example: " ws1 " is stored as "ws1" when
        // server.getWebServer("ws1") returns a config.
        if (theWebServer != null) {
            checkName = ConfigImpl.checkAndTrim("Web Server name", theWebServer);
            WebServerConfig webServer = server.getWebServer(checkName);
            if (webServer == null) {
                throw new ConfigException(theWebServer + " is not a confgured web server");
            }
            this.theWebServer = checkName;
        }
        else { // disable the web server
            this.theWebServer = null;
        }
    }

    @Override
    public String getWebServer() {
        return theWebServer;
    }

    @Override
    public void setValidationPolicyFile(String theValidationPolicyFile) throws ConfigException {
        failIfLocked();
        this.theValidationPolicyFile = theValidationPolicyFile;
    }

    @Override
    public String getValidationPolicyFile() {
        return theValidationPolicyFile;
    }

    @Override
    public KeyStoreConfig getKeyStore() {
        return theKeyStore;
    }

    @Override
    public void setQueueDefinition(String theQueueDefinition) throws ConfigException {
        failIfLocked();
        // Same rule as setWebServer, checked against server.getQueues(). An unknown name throws
        // and leaves the previous value in place.
        if (theQueueDefinition != null) {
            String definitionName = ConfigImpl.checkAndTrim("Queue definition name", theQueueDefinition);
            QueueConfig queueConfig = server.getQueues().getQueue(definitionName);
            if (queueConfig == null) {
                throw new ConfigException(definitionName + " is not a configured queue name");
            }
            this.theQueueDefinition = definitionName;
        }
        else { // disable queue
            this.theQueueDefinition = null;
        }
    }

    @Override
    public String getQueueDefinition() {
        return theQueueDefinition;
    }

    @Override
    public ReconnectConfig getReconnect() {
        return theReconnect;
    }

    @Override
    public List<String> getIgnoreErrorsFrom() {
        // Returns a copy, so changes to the returned list do not reach this connector.
        return new ArrayList<>(theIgnoreErrorsFrom);
    }

    @Override
    public void addIgnoreErrorsFrom(String theIgnoreErrorsFrom) throws ConfigException {
        failIfLocked();
        // Null arguments are ignored without error. Other strings are added as given, without
        // trimming.
        if (theIgnoreErrorsFrom != null) {
            this.theIgnoreErrorsFrom.add(theIgnoreErrorsFrom);
        }
    }

    @Override
    public void setThreadPoolDefinition(String theThreadPoolDefinition) throws ConfigException {
        failIfLocked();
        // Same lookup rule as for queues, but checked against server.getThreads().getPool.
        if (theThreadPoolDefinition != null) {
            String definitionName = ConfigImpl.checkAndTrim("Thread pool definition name",
                theThreadPoolDefinition);
            ThreadPoolConfig poolConfig = server.getThreads().getPool(definitionName);
            if (poolConfig == null) {
                throw new ConfigException(definitionName + " is not a configured thread pool definition");
            }
            this.theThreadPoolDefinition = definitionName;
        }
        else { // disable thread pool
            this.theThreadPoolDefinition = null;
        }
    }

    @Override
    public String getSelectorThreadPoolDefinition() {
        return selectorThreadPoolDefinition;
    }

    @Override
    public void setSelectorThreadPoolDefinition(String selectorThreadPoolDefinition) throws ConfigException {
        failIfLocked();
        this.selectorThreadPoolDefinition = ConfigImpl.checkAndTrim("Selector thread pool name",
            selectorThreadPoolDefinition);
    }

    @Override
    public String getThreadPoolDefinition() {
        return theThreadPoolDefinition;
    }

    @Override
    public void setSystemPingFrequency(long theSystemPingFrequency) throws ConfigException {
        failIfLocked();
        // Zero is accepted here and is also the default.
        this.theSystemPingFrequency =
            ConfigImpl.checkRange("System Ping Frequency", theSystemPingFrequency, 0L, Long.MAX_VALUE);
    }

    @Override
    public long getSystemPingFrequency() {
        return theSystemPingFrequency;
    }

    @Override
    public List<ConnectionValidationPolicyConfig> getConnectionValidationPolicies() {
        // Copies the values inside the lock, so the caller gets a snapshot in insertion order.
        synchronized (theConnectionPolicies) {
            return new ArrayList<>(theConnectionPolicies.values());
        }
    }

    @Override
    public ConnectionValidationPolicyConfig getConnectionValidationPolicy(String name) {
        synchronized (theConnectionPolicies) {
            // Looks up the name exactly as passed, while policies are stored under their trimmed
            // names.
            return theConnectionPolicies.get(name);
        }
    }

    @Override
    public ConnectionValidationPolicyConfig addConnectionValidationPolicy(String name) throws ConfigException {
        synchronized (theConnectionPolicies) {
            // Trims first and then rejects a name already present, so " p " and "p" count as the
            // same policy.
            String policyName = ConfigImpl.checkAndTrim("Connection Validation Policy name", name);
            ConnectionValidationPolicyConfig policy = theConnectionPolicies.get(policyName);
            if (policy != null) {
                throw new ConfigException("Policy " + name + " is already defined");
            }
            // The new policy is stored and returned so that the caller can go on configuring that
            // same instance.
            policy = new ConnectionValidationPolicyConfigImpl(policyName);
            theConnectionPolicies.put(policyName, policy);
            return policy;
        }
    }

    @Override
    public ConnectionValidationPolicyConfig removeConnectionValidationPolicy(String name) {
        synchronized (theConnectionPolicies) {
            // Returns the removed policy, or null if no policy had that exact key.
            return theConnectionPolicies.remove(name);
        }
    }

    @Override
    public ProxyProtocol getProxyProtocol() {
        return proxyProtocol;
    }


    @Override
    public void setProxyProtocol(ProxyProtocol protocol) throws ConfigException {
        failIfLocked();
        // Null is rejected, so proxyProtocol is never null.
        if (protocol == null) {
            throw new ConfigException("Proxy protocol type not supplied");
        }

        proxyProtocol = protocol;
    }


    @Override
    public String toString() {
        return "ConnectorConfig '" + getName() + "'";
    }

    @Override
    public void setConnectionTimeout(long timeout) throws ConfigException {
        failIfLocked();
        // checkRange requires at least 1; the value stored is whatever LimitTimeouts.limitTimeout
        // returns for the checked argument.
        theConnectionTimeout = LimitTimeouts.limitTimeout("connection timeout",
            ConfigImpl.checkRange("connection timeout", timeout, 1L, Long.MAX_VALUE));

    }

    @Override
    public long getMaximumQueuedBytes() {

        return maximumQueuedBytes;
    }

    @Override
    public void setMaximumQueuedBytes(long maximumQueuedBytes) throws ConfigException {
        failIfLocked();
        // Zero is accepted.
        this.maximumQueuedBytes = ConfigImpl.checkRange("maximumQueuedBytes", maximumQueuedBytes, 0L, Long.MAX_VALUE);
    }

    @Override
    public long getConnectionTimeout() {
        // A negative value means the timeout was never set. Example: with no setConnectionTimeout
        // call, this returns server.getTimeouts().getConnectionTimeout(), read on every call.
        if (theConnectionTimeout < 0){
            return server.getTimeouts().getConnectionTimeout();
        }
        return theConnectionTimeout;
    }

    @Override
    public void setCompressionSchemes(Set<SessionConfig.CompressionScheme> schemes) throws ConfigException {
        failIfLocked();
        // Stored via ImmutableSet.from rather than keeping a reference to the caller's set.
        theCompressionSchemes = ImmutableSet.from(schemes);
    }

    @Override
    public Set<SessionConfig.CompressionScheme> getCompressionSchemes() {
        return theCompressionSchemes;
    }


    @Override
    public int getMaximumMessageSize() {
        // There is no per-connector field; the value is always the server's current maximum
        // message size.
        return server.getMaximumMessageSize();
    }


    @Override
    public List<StartCondition> getStartConditions() {
        return theStartConditions;
    }

    @Override
    public void setStartConditions(List<? extends StartCondition> thisConditions) throws ConfigException {
        failIfLocked();
        // Copies the list before wrapping it. Later changes to the caller's list are not seen, and
        // callers of getStartConditions cannot modify the stored list.
        theStartConditions = Collections.unmodifiableList(new ArrayList<>(thisConditions));
    }

    @Override
    public void setProtocols(Set<Protocol> protocols) throws ConfigException {
        failIfLocked();
        // Stored via ImmutableSet.from, as with compression schemes.
        this.protocols = ImmutableSet.from(protocols);
    }

    @Override
    public Set<Protocol> getProtocols() {
        return protocols;
    }
}
