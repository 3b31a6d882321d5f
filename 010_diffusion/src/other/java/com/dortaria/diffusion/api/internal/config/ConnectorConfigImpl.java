/*
 * Holds the settings for one named connector that belongs to a server configuration. The
 * constructor fills in defaults and creates the nested socket-conditioning, keystore, reconnect
 * and fetch-policy objects, passing itself as their owner. Most setters call failIfLocked first
 * and then validate through the inherited check helpers. setLocked carries the lock down to every
 * nested object and validation policy. The web server, queue and thread pool setters accept a name
 * only if the owning server configuration already defines it. Connection validation policies are
 * kept in an insertion-ordered map, and every access to that map synchronizes on the map itself.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link ConnectorConfig}.
 *
 */
public class ConnectorConfigImpl extends ConfigImpl implements ConnectorConfig {

    /**
     * The server Configuration.
     */
    private final ServerConfig theServer;

    /**
     * The Connector name.
     */
    private final String theName;

    /**
     * The connector type.
     */
    private Type theType;

    /**
     * The client API type
     */
    private ClientApiType theClientType;

    /**
     * The host name.
     */
    private String theHost;

    /**
     * The listen port.
     */
    private int thePort;

    /**
     * The number of acceptors.
     */
    private int theNumberOfAcceptors;

    /**
     * The server socket backlog.
     */
    private int theBacklog;

    /**
     * The web server.
     */
    private String theWebServer;

    /**
     * The policy file.
     */
    private String thePolicyFile;

    /**
     * The validation policy file.
     */
    private String theValidationPolicyFile;

    /**
     * The queue definition.
     */
    private String theQueueDefinition;

    /**
     * The Thread pool definition.
     */
    private String theThreadPoolDefinition;

    /**
     * The System ping frequency.
     */
    private long theSystemPingFrequency;

    /**
     * The IP addresses to ignore errors from.
     */
    private final List<String> theIgnoreErrorsFrom;

    /**
     * The socket conditioning.
     */
    private final SocketConditioningConfigImpl theSocketConditioning;

    /**
     * The keystore.
     */
    private final KeyStoreConfigImpl theKeyStore;

    /**
     * The remote server reconnections.
     */
    private final ReconnectConfigImpl theReconnect;

    /**
     * The message fetch policy.
     */
    private final FetchPolicyConfigImpl theFetchPolicy;

    /**
     * The Connection Validation policies.
     */
    private final Map<String, ConnectionValidationPolicyConfig> theConnectionPolicies;

    /**
     * Constructor.
     *
     * @param server the server configuration
     * @param name the connector name
     * @throws ConfigException if the name is invalid
     */
    public ConnectorConfigImpl(ServerConfig server, String name) throws ConfigException {
        // Defaults until a setter runs: type ALL, CLASSIC client API, port 8080, 2 acceptors,
        // backlog 1000 and ping frequency 0. A null host or a null reference name means the
        // setting was never given.
        theType = Type.ALL;
        theClientType = ClientApiType.CLASSIC;
        theHost = null;
        thePort = 8080;
        theNumberOfAcceptors = 2;
        theBacklog = 1000;
        theWebServer = null;
        thePolicyFile = null;
        theValidationPolicyFile = null;
        theQueueDefinition = null;
        theThreadPoolDefinition = null;
        theSystemPingFrequency = 0L;

        theServer = server;
        // The stored name is the value returned by checkAndTrim, not the raw argument. getName and
        // toString report that checked form.
        theName = checkAndTrim("Connector name", name);

        theIgnoreErrorsFrom = new ArrayList<String>();

        // Each nested object is created once, is final, and gets this connector as its owner, so
        // setLocked can always reach it.
        theSocketConditioning = new SocketConditioningConfigImpl(this);

        theKeyStore = new KeyStoreConfigImpl(this);

        theReconnect = new ReconnectConfigImpl(this);

        theFetchPolicy = new FetchPolicyConfigImpl(this);

        // A LinkedHashMap makes getConnectionValidationPolicies list policies in the order they
        // were added.
        theConnectionPolicies = new LinkedHashMap<String, ConnectionValidationPolicyConfig>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLocked(boolean lock) {
        // The lock must reach every nested object; otherwise a child could still be edited after
        // this connector is locked. The cast on each policy works because
        // addConnectionValidationPolicy is the only method that puts entries, and it always stores
        // a ConnectionValidationPolicyConfigImpl.
        super.setLocked(lock);
        theSocketConditioning.setLocked(lock);
        theKeyStore.setLocked(lock);
        theReconnect.setLocked(lock);
        theFetchPolicy.setLocked(lock);

        // Lock the connection validation policies
        for (ConnectionValidationPolicyConfig connectionPolicy : theConnectionPolicies.values()) {
            ((ConnectionValidationPolicyConfigImpl)connectionPolicy).setLocked(lock);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServerConfig getServer() {
        return theServer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return theName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setType(Type type) throws ConfigException {
        // The lock is checked before the null check, so a locked connector reports the lock even
        // for a null type.
        failIfLocked();
        if (type == null) {
            throw new ConfigException("type not supplied");
        }
        theType = type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Type getType() {
        return theType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setHost(String host) throws ConfigException {
        failIfLocked();
        // The host goes through the same check-and-trim step as the connector name. A successful
        // call replaces the null default.
        theHost = checkAndTrim("Connector host name", host);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHost() {
        return theHost;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPort(int port) throws ConfigException {
        failIfLocked();
        // The port is stored only if checkPort accepts it, so a rejected value leaves the previous
        // port in place.
        thePort = checkPort("Connector port", port);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPort() {
        return thePort;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAcceptors(int numberOfAcceptors) throws ConfigException {
        failIfLocked();
        // The count must pass checkRange with bounds 1 and 1000. For example, 0 is rejected and
        // the default of 2 remains.
        theNumberOfAcceptors = checkRange("Number of acceptors", numberOfAcceptors, 1, 1000);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAcceptors() {
        return theNumberOfAcceptors;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBacklog(int backlog) throws ConfigException {
        failIfLocked();
        // The backlog is stored without any range check, so any int is accepted.
        theBacklog = backlog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getBacklog() {
        return theBacklog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SocketConditioningConfig getSocketConditioning() {
        return theSocketConditioning;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setWebServer(String webServerName) throws ConfigException {
        failIfLocked();
        // Null clears the setting. A non-null name is checked and trimmed, then looked up on the
        // owning server. If the lookup fails, a ConfigException quotes the raw argument; otherwise
        // the checked name is stored.
        if (webServerName != null) {

            final String checkName = checkAndTrim("Web Server name", webServerName);
            final WebServerConfig webServer = getServer().getWebServer(checkName);
            if (webServer == null) {
                throw new ConfigException(webServerName + " is not a confgured web server");
            }
            theWebServer = checkName;
        }
        else {
            theWebServer = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getWebServer() {
        return theWebServer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPolicyFile(String policyFile) throws ConfigException {
        failIfLocked();
        thePolicyFile = policyFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPolicyFile() {
        return thePolicyFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValidationPolicyFile(String validationPolicyFile) throws ConfigException {
        failIfLocked();
        theValidationPolicyFile = validationPolicyFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValidationPolicyFile() {
        return theValidationPolicyFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public KeyStoreConfig getKeyStore() {
        return theKeyStore;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setQueueDefinition(String queueDefinition) throws ConfigException {
        // This follows the same pattern as setWebServer, but the name is resolved through the
        // server's queue definitions. A rejected name leaves the old value unchanged.
        if (queueDefinition != null) {
            final String definitionName = checkAndTrim("Queue definition name", queueDefinition);
            final QueueConfig queueConfig = getServer().getQueues().getQueue(definitionName);
            if (queueConfig == null) {
                throw new ConfigException(definitionName + " is not a configured queue name");
            }
            theQueueDefinition = definitionName;
        }
        else {
            theQueueDefinition = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getQueueDefinition() {
        return theQueueDefinition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReconnectConfig getReconnect() {
        return theReconnect;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getIgnoreErrorsFrom() {
        // Each call returns a fresh copy, so changing the returned list has no effect here.
        // addIgnoreErrorsFrom is the only way to add an entry.
        return new ArrayList<String>(theIgnoreErrorsFrom);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addIgnoreErrorsFrom(String ipAddress) throws ConfigException {
        failIfLocked();
        // A null address is dropped without error. Duplicates are kept, because the backing list
        // does no de-duplication.
        if (ipAddress != null) {
            theIgnoreErrorsFrom.add(ipAddress);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setThreadPoolDefinition(String definitionName) throws ConfigException {
        failIfLocked();
        // The name must match a pool in the server's thread configuration. Null clears the
        // setting, as in the other reference setters.
        if (definitionName != null) {
            final String name = checkAndTrim("Thread pool definition name", definitionName);
            final ThreadPoolConfig poolConfig = getServer().getThreads().getPool(name);
            if (poolConfig == null) {
                throw new ConfigException(name + " is not a configured thread pool definition");
            }
            theThreadPoolDefinition = name;
        }
        else {
            theThreadPoolDefinition = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getThreadPoolDefinition() {
        return theThreadPoolDefinition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSystemPingFrequency(long frequency) throws ConfigException {
        failIfLocked();
        // The bounds are 0 and Long.MAX_VALUE, so only negative values can fail. The default of 0
        // is within range.
        theSystemPingFrequency = checkRange("System Ping Frequency", frequency, 0L, Long.MAX_VALUE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSystemPingFrequency() {
        return theSystemPingFrequency;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ConnectionValidationPolicyConfig> getConnectionValidationPolicies() {

        // The copy is taken while holding the map's monitor, so callers get a snapshot that later
        // adds or removes do not change.
        synchronized (theConnectionPolicies)
        {
            return new ArrayList<ConnectionValidationPolicyConfig>(theConnectionPolicies.values());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectionValidationPolicyConfig getConnectionValidationPolicy(String name) {
        // The lookup uses the name exactly as given, with no check or trim, so it must match the
        // stored key.
        synchronized (theConnectionPolicies)
        {
            return theConnectionPolicies.get(name);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectionValidationPolicyConfig addConnectionValidationPolicy(String name) throws ConfigException {
        synchronized (theConnectionPolicies)
        {
            // The map key is the checked name, while the duplicate message shows the raw argument.
            // If a policy with that key already exists, nothing is replaced and the call throws.
            final String policyName = checkAndTrim("Connection Validation Policy name", name);
            ConnectionValidationPolicyConfig policy = theConnectionPolicies.get(policyName);
            if (policy != null) {
                throw new ConfigException("Policy " + name + " is already defined");
            }
            // The new policy is owned by this connector and is returned so the caller can
            // configure it. It is locked later along with the connector through setLocked.
            policy = new ConnectionValidationPolicyConfigImpl(this, policyName);

            theConnectionPolicies.put(policyName, policy);
            return policy;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectionValidationPolicyConfig removeConnectionValidationPolicy(String name) {
        synchronized (theConnectionPolicies)
        {
            // Removal uses the name as given and returns null if no policy has that key.
            return theConnectionPolicies.remove(name);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FetchPolicyConfig getFetchPolicy() {
        return theFetchPolicy;
    }

    /**
     * This setter writes the field that getClientType reads.
     */
    @Override
    public void setApiType(ClientApiType clientType) throws ConfigException {

        // As in setType, a locked connector is reported before a null argument.
        failIfLocked();

        if (clientType == null)
        {
            throw new ConfigException("The client type has not been supplied");
        }
        theClientType = clientType;
    }

    /**
     * @see ConnectorConfig#getClientType
     */
    @Override
    public ClientApiType getClientType()
    {
        return theClientType;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Only the connector name is included, which keeps the text short for messages that
        // mention this connector.
        return "ConnectorConfig '" + getName() + "'";
    }

}
