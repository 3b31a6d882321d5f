/*
 * Holds the settings of one named connector within a server configuration and validates each value
 * as it is set. Most setters call failIfLocked from the ConfigImpl base before changing anything,
 * so a locked config rejects edits. Settings that name a web server, queue or thread pool are
 * looked up on the owning ServerConfig, so those must be defined there before this connector
 * refers to them. Nested configs are built once in the constructor with this connector as parent,
 * and setLocked cascades to them and to every connection validation policy, which live in an
 * insertion-ordered map guarded by synchronizing on that map.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.FetchPolicyConfig;
import com.dortaria.diffusion.api.config.KeyStoreConfig;
import com.dortaria.diffusion.api.config.QueueConfig;
import com.dortaria.diffusion.api.config.ReconnectConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.SocketConditioningConfig;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The implementation of the ConnectorConfig interface.
 *
 * @see com.dortaria.diffusion.api.config.ConnectorConfig
 */
public class ConnectorConfigImpl extends ConfigImpl implements ConnectorConfig {

    /**
     * The server config.
     */
    private final ServerConfig theServer;

    /**
     * Set once in the constructor from the checked and trimmed name, and never changed after.
     */
    private final String theName;

    /**
     * Starts as ALL; setType refuses null, so this field is never null.
     */
    private ConnectorConfig.Type theType = ConnectorConfig.Type.ALL;

    /**
     * Null until setHost stores a checked, trimmed host name.
     */
    private String theHost = null;

    /**
     * Defaults to 8080; setPort only assigns the value returned by checkPort.
     */
    private int thePort = 8080;

    /**
     * Defaults to 2; setAcceptors stores only what checkRange returns for the bounds 1 and 1000.
     */
    private int theNumberOfAcceptors = 2;

    /**
     * Defaults to 1000; setBacklog stores any int unchecked, including zero or negative values.
     */
    private int theBacklog = 1000;

    /**
     * Trimmed name of a web server that existed in the server config when set; null means none.
     */
    private String theWebServer = null;

    /**
     * Stored exactly as given, with no trimming or existence check.
     */
    private String thePolicyFile = null;

    /**
     * Stored exactly as given, like the policy file.
     */
    private String theValidationPolicyFile = null;

    /**
     * Trimmed name of a queue found in the server's queue config when set, or null.
     */
    private String theQueueDefinition = null;

    /**
     * Trimmed name of a thread pool found in the server's thread config when set, or null.
     */
    private String theThreadPoolDefinition = null;

    /**
     * Defaults to 0; the setter passes the range 0 to Long.MAX_VALUE to checkRange.
     */
    private long theSystemPingFrequency = 0L;

    /**
     * Only non-null addresses are appended; as a list it keeps duplicates and insertion order.
     */
    private final List<String> theIgnoreErrorsFrom;

    /**
     * This and the three nested configs below are created in the constructor, handed out directly
     * by their getters rather than copied, and locked together with this connector.
     */
    private final SocketConditioningConfigImpl theSocketConditioning;

    private final KeyStoreConfigImpl theKeyStore;

    private final ReconnectConfigImpl theReconnect;

    private final FetchPolicyConfigImpl theFetchPolicy;

    /** The map of connection validation policies. */
    private final Map<String, ConnectionValidationPolicyConfig> theConnectionPolicies;

    /**
     * Constructor.
     *
     * @param server
     *            the server config.
     * @param name
     *            the name of the connector
     * @throws ConfigException
     *             if the name is invalid
     */
    public ConnectorConfigImpl(final ServerConfig server,
                               final String name) throws ConfigException {

        theServer = server;
        // The name is checked and trimmed before any nested object is built, so an invalid name
        // makes the constructor throw ConfigException with nothing else created.
        theName = checkAndTrim("Connector name", name);

        theIgnoreErrorsFrom = new ArrayList<String>();
        // Each nested config receives this connector as its owner.
        theSocketConditioning = new SocketConditioningConfigImpl(this);
        theKeyStore = new KeyStoreConfigImpl(this);
        theReconnect = new ReconnectConfigImpl(this);
        theFetchPolicy = new FetchPolicyConfigImpl(this);
        theConnectionPolicies = new LinkedHashMap<String, ConnectionValidationPolicyConfig>();
    }

    /**
     * Locks descendants of this object in addition to this ConfigImpl wrapper.
     *
     * @see com.dortaria.diffusion.api.internal.config.ConfigImpl#setLocked(boolean)
     */
    @Override
    public void setLocked(final boolean locked) {

        // The base wrapper is locked first, then every child, so one call locks or unlocks the
        // whole subtree.
        super.setLocked(locked);
        theSocketConditioning.setLocked(locked);
        theKeyStore.setLocked(locked);
        theReconnect.setLocked(locked);
        theFetchPolicy.setLocked(locked);
        // The cast holds because addConnectionValidationPolicy is the only place that inserts into
        // this map, and it inserts only ConnectionValidationPolicyConfigImpl objects.
        for (final Iterator<? extends ConnectionValidationPolicyConfig> iter = theConnectionPolicies.values()
            .iterator(); iter.hasNext();) {
            ((ConnectionValidationPolicyConfigImpl) iter.next()).setLocked(locked);
        }
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#getServer()
     *      {@inheritDoc}
     */
    public ServerConfig getServer() {
        return theServer;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#getName()
     *      {@inheritDoc}
     */
    public String getName() {
        return theName;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#setType(ConnectorConfig.Type)
     *      {@inheritDoc}
     */
    public void setType(final ConnectorConfig.Type type)
        throws ConfigException {

        // The lock check comes before the null check, so a locked config fails even when type is
        // null.
        failIfLocked();
        if (type == null) {
            throw new ConfigException("type not supplied");
        }
        theType = type;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#getType()
     *      {@inheritDoc}
     */
    public ConnectorConfig.Type getType() {
        return theType;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#setHost(java.lang.String)
     *      {@inheritDoc}
     */
    public void setHost(final String host) throws ConfigException {

        failIfLocked();
        theHost = checkAndTrim("Connector host name", host);
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#getHost()
     *      {@inheritDoc}
     */
    public String getHost() {
        return theHost;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#setPort(int)
     *      {@inheritDoc}
     */
    public void setPort(final int port) throws ConfigException {

        failIfLocked();
        // Only the value returned by checkPort is stored.
        thePort = checkPort("Connector port", port);
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#getPort()
     *      {@inheritDoc}
     */
    public int getPort() {
        return thePort;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#setAcceptors(int)
     *      {@inheritDoc}
     */
    public void setAcceptors(final int numberOfAcceptors) throws ConfigException {

        failIfLocked();
        theNumberOfAcceptors = checkRange(
            "Number of acceptors", numberOfAcceptors, 1, 1000);
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#getAcceptors()
     *      {@inheritDoc}
     */
    public int getAcceptors() {
        return theNumberOfAcceptors;
    }

    /**
     *
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#setBacklog(int)
     *      {@inheritDoc}
     */
    public void setBacklog(final int backlog) throws ConfigException {

        failIfLocked();
        // Only the lock is checked; the value itself is not validated.
        theBacklog = backlog;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#getBacklog()
     *      {@inheritDoc}
     */
    public int getBacklog() {
        return theBacklog;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#getSocketConditioning()
     *      {@inheritDoc}
     */
    public SocketConditioningConfig getSocketConditioning() {
        return theSocketConditioning;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#setWebServer(java.lang.String)
     *      {@inheritDoc}
     */
    public void setWebServer(final String webServerName) throws ConfigException {

        failIfLocked();
        // Null clears the setting without any lookup.
        if (webServerName != null) {
            final String checkName = checkAndTrim("Web Server name", webServerName);
            // The trimmed name is looked up on the owning server; for example " web1 " is stored
            // as "web1" only if the server defines a web server called "web1".
            final WebServerConfig webServer = getServer().getWebServer(checkName);
            // On an unknown name the exception is thrown before assignment, so the previous value
            // stays.
            if (webServer == null) {
                throw new ConfigException(webServerName + " is not a confgured web server");
            }
            theWebServer = checkName;
        } else {
            theWebServer = null;
        }
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#getWebServer()
     *      {@inheritDoc}
     */
    public String getWebServer() {
        return theWebServer;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#setPolicyFile(java.lang.String)
     *      {@inheritDoc}
     */
    public void setPolicyFile(final String policyFile) throws ConfigException {

        failIfLocked();
        thePolicyFile = policyFile;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#getPolicyFile()
     *      {@inheritDoc}
     */
    public String getPolicyFile() {
        return thePolicyFile;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#setValidationPolicyFile(java.lang.String)
     *      {@inheritDoc}
     */
    public void setValidationPolicyFile(final String validationPolicyFile)
        throws ConfigException {

        failIfLocked();
        theValidationPolicyFile = validationPolicyFile;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#getValidationPolicyFile()
     *      {@inheritDoc}
     */
    public String getValidationPolicyFile() {
        return theValidationPolicyFile;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#getKeyStore()
     *      {@inheritDoc}
     */
    public KeyStoreConfig getKeyStore() {
        return theKeyStore;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#setQueueDefinition(java.lang.String)
     *      {@inheritDoc}
     */
    public void setQueueDefinition(final String queueDefinition)
    throws ConfigException {

        // As with the web server, null clears the setting and a non-null name must resolve to a
        // configured queue.
        if (queueDefinition != null) {
            final String definitionName =
                checkAndTrim("Queue definition name", queueDefinition);
            // The lookup uses the trimmed name, and that trimmed name is what gets stored.
            final QueueConfig queueConfig = getServer().getQueues()
            .getQueue(definitionName);
            if (queueConfig == null) {
                throw new ConfigException(definitionName +
                    " is not a configured queue name");
            }
            theQueueDefinition = definitionName;
        } else {
            theQueueDefinition = queueDefinition;
        }
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#getQueueDefinition()
     *      {@inheritDoc}
     */
    public String getQueueDefinition() {
        return theQueueDefinition;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#getReconnect()
     *      {@inheritDoc}
     */
    public ReconnectConfig getReconnect() {
        return theReconnect;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#getIgnoreErrorsFrom()
     *      {@inheritDoc}
     */
    public List<String> getIgnoreErrorsFrom() {
        // A copy is returned, so changes made by the caller do not reach this config.
        return new ArrayList<String>(theIgnoreErrorsFrom);
    }

    /**
     * @see com
     *      .dortaria.diffusion.api.config.ConnectorConfig#addIgnoreErrorsFrom(java.lang.String)
     *      {@inheritDoc}
     */
    public void addIgnoreErrorsFrom(final String ipAddress)
    throws ConfigException {

        failIfLocked();
        // A null address is silently ignored rather than rejected.
        if (ipAddress != null) {
            theIgnoreErrorsFrom.add(ipAddress);
        }
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#setThreadPoolDefinition(java.lang.String)
     *      {@inheritDoc}
     */
    public void setThreadPoolDefinition(final String definitionName)
    throws ConfigException {

        failIfLocked();
        // Null clears the setting; otherwise the trimmed name must match a pool in the server's
        // thread config.
        if (definitionName != null) {
            final String name =
                checkAndTrim("Thread pool definition name", definitionName);
            final ThreadPoolConfig poolConfig = getServer().getThreads()
            .getPool(name);
            // An unknown pool throws before assignment, leaving the old value in place.
            if (poolConfig == null) {
                throw new ConfigException(name +
                    " is not a configured thread pool definition");
            }
            theThreadPoolDefinition = name;
        } else {
            theThreadPoolDefinition = definitionName;
        }
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#getThreadPoolDefinition()
     *      {@inheritDoc}
     */
    public String getThreadPoolDefinition() {
        return theThreadPoolDefinition;
    }

    /**
     * @param frequency the specified frequency.
     * @throws ConfigException
     *             if this object is locked.
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#setSystemPingFrequency(long)
     */
    public void setSystemPingFrequency(final long frequency) throws ConfigException {

        failIfLocked();
        // The stored value is whatever checkRange returns for the range 0 to Long.MAX_VALUE.
        theSystemPingFrequency = checkRange("System Ping Frequency",
            frequency,
            0L,
            Long.MAX_VALUE);
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#getSystemPingFrequency()
     *      {@inheritDoc}
     */
    public long getSystemPingFrequency() {
        return theSystemPingFrequency;
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#getConnectionValidationPolicies()
     *      {@inheritDoc}
     */
    public List<ConnectionValidationPolicyConfig> getConnectionValidationPolicies() {
        // Locking on the map gives a consistent snapshot copy that the caller can keep.
        synchronized (theConnectionPolicies) {
            return new ArrayList<ConnectionValidationPolicyConfig>(theConnectionPolicies.values());
        }
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#getConnectionValidationPolicy(java.lang.String)
     *      {@inheritDoc}
     */
    public ConnectionValidationPolicyConfig getConnectionValidationPolicy(String name) {
        synchronized (theConnectionPolicies) {
            return theConnectionPolicies.get(name);
        }
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#addConnectionValidationPolicy(java.lang.String)
     *      {@inheritDoc}
     */
    public ConnectionValidationPolicyConfig addConnectionValidationPolicy(final String name)
    throws ConfigException {

        // The duplicate check and the insertion share one lock, so two concurrent adds with the
        // same name cannot both succeed.
        synchronized (theConnectionPolicies) {
            final String policyName =
                checkAndTrim("Connection Validation Policy name", name);

            // Duplicates are found by trimmed name, so " p " and "p" count as the same policy.
            ConnectionValidationPolicyConfig policy = theConnectionPolicies.get(policyName);
            if (policy != null) {
                // The message shows the name as passed in, while the stored key is the trimmed
                // name.
                throw new ConfigException("Policy " + name + " is already defined");
            }

            policy = new ConnectionValidationPolicyConfigImpl(this, policyName);
            theConnectionPolicies.put(policyName, policy);
            return policy;
        }

    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#removeConnectionValidationPolicy(java.lang.String)
     *      {@inheritDoc}
     */
    public ConnectionValidationPolicyConfig removeConnectionValidationPolicy(String name) {
        synchronized (theConnectionPolicies) {
            // Removal uses the name exactly as given, without trimming, and returns null when no
            // policy has that key.
            return theConnectionPolicies.remove(name);
        }
    }

    /**
     * @see com.dortaria.diffusion.api.config.ConnectorConfig#getFetchPolicy()
     *      {@inheritDoc}
     */
    public FetchPolicyConfig getFetchPolicy() {
        // The same instance built in the constructor is returned on each call.
        return theFetchPolicy;
    }
}
