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
 * An implementation of {@link ConnectorConfig}
 *
 */
public class ConnectorConfigImpl extends ConfigImpl implements
	ConnectorConfig {

	/**
	 * The {@link ServerConfig} that owns this {@link ConnectorConfig}.
	 */
	private final ServerConfig theServer;

	/**
	 * The name of this {@link ConnectorConfig}.
	 */
	private final String theName;

	/**
	 * The {@link Type} of this {@link ConnectorConfig}.
	 */
	private Type theType = Type.ALL;

	/**
	 * The type of client library that can connect through this connector.
	 */
	private ClientApiType theClientType = ClientApiType.CLASSIC;

	/**
	 * The host name to bind to.
	 */
	private String theHost = null;

	/**
	 * The TCP/IP listen port.
	 */
	private int thePort = 8080;

	/**
	 * The number of acceptors to use.
	 */
	private int theNumberOfAcceptors = 2;

	/**
	 * The TCP/IP listen queue backlog.
	 */
	private int theBacklog = 1000;

	/**
	 * The name of the {@link WebServerConfig} to use for this connector.
	 */
	private String theWebServer = null;

	/**
	 * The permission policy file for this connector.
	 */
	private String thePolicyFile = null;

	/**
	 * The validation policy file for this connector.
	 */
	private String theValidationPolicyFile = null;

	/**
	 * The named {@link QueueConfig} to use for this connector.
	 */
	private String theQueueDefinition = null;

	/**
	 * The optional custom thread pool definition for this connector
	 */
	private String theThreadPoolDefinition = null;

	/**
	 * The system ping frequency of this connector
	 */
	private long theSystemPingFrequency = 0l;

	/**
	 * The list of remote addresses to ignore errors from.
	 */
	private final List<String> theIgnoreErrorsFrom;

	/**
	 * The socket conditioning configuration.
	 */
	private final SocketConditioningConfigImpl theSocketConditioning;

	/**
	 * The key store configuration.
	 */
	private final KeyStoreConfigImpl theKeyStore;

	/**
	 * The reconnect configuration.
	 */
	private final ReconnectConfigImpl theReconnect;

	/**
	 * The fetch policy configuration.
	 */
	private final FetchPolicyConfigImpl theFetchPolicy;

	/**
	 * The map of {@link ConnectionValidationPolicyConfig}s.
	 */
	private final Map<String, ConnectionValidationPolicyConfig> theConnectionPolicies;

	/**
	 * Create the {@link ConnectorConfig} with the given name.
	 */
	public ConnectorConfigImpl(ServerConfig server, String name)
		throws ConfigException {

		// Children are built with this connector as their owner. The list and map are created
		// here, so neither is ever null. The map is a LinkedHashMap, so policies are listed in the
		// order they were added.
		theServer = server;
		theName = checkAndTrim("Connector name", name);
		theIgnoreErrorsFrom = new ArrayList<String>();
		theSocketConditioning = new SocketConditioningConfigImpl(this);
		theKeyStore = new KeyStoreConfigImpl(this);
		theReconnect = new ReconnectConfigImpl(this);
		theFetchPolicy = new FetchPolicyConfigImpl(this);
		theConnectionPolicies = new LinkedHashMap<String, ConnectionValidationPolicyConfig>();
	}

	/**
	 * @see ConfigImpl#setLocked(boolean)
	 */
	@Override
	public void setLocked(boolean b) {
		// Locking cascades to every nested config, so a locked connector also freezes its socket
		// conditioning, key store, reconnect, fetch policy and validation policies.
		super.setLocked(b);

		theSocketConditioning.setLocked(b);
		theKeyStore.setLocked(b);
		theReconnect.setLocked(b);
		theFetchPolicy.setLocked(b);
		// The cast holds because addConnectionValidationPolicy is the only place values are put,
		// and it always stores a ConnectionValidationPolicyConfigImpl.
		for (ConnectionValidationPolicyConfig policy : theConnectionPolicies
			.values()) {
			((ConnectionValidationPolicyConfigImpl) policy).setLocked(b);
		}
	}

	/**
	 * @see ConnectorConfig#getServer()
	 */
	@Override
	public ServerConfig getServer() {

		return theServer;
	}

	/**
	 * @see ConnectorConfig#getName()
	 */
	@Override
	public String getName() {

		return theName;
	}

	/**
	 * @see ConnectorConfig#setType(Type)
	 */
	@Override
	public void setType(Type type) throws ConfigException {

		// The lock check runs before the argument check, so a locked config fails even when given
		// a valid type. Null is rejected rather than resetting to the default ALL.
		failIfLocked();
		if (type == null) {
			throw new ConfigException("type not supplied");
		}
		theType = type;
	}

	/**
	 * @see ConnectorConfig#getType()
	 */
	@Override
	public Type getType() {

		return theType;
	}

	/**
	 * @see ConnectorConfig#setHost(String)
	 */
	@Override
	public void setHost(String host) throws ConfigException {

		failIfLocked();
		theHost = checkAndTrim("Connector host name", host);
	}

	/**
	 * @see ConnectorConfig#getHost()
	 */
	@Override
	public String getHost() {

		return theHost;
	}

	/**
	 * @see ConnectorConfig#setPort(int)
	 */
	@Override
	public void setPort(int port) throws ConfigException {

		failIfLocked();
		thePort = checkPort("Connector port", port);
	}

	/**
	 * @see ConnectorConfig#getPort()
	 */
	@Override
	public int getPort() {

		return thePort;
	}

	/**
	 * @see ConnectorConfig#setAcceptors(int)
	 */
	@Override
	public void setAcceptors(int numberOfAcceptors) throws ConfigException {

		failIfLocked();
		// The value stored is the one returned by checkRange, with acceptors limited to 1 through
		// 1000. The default is 2.
		theNumberOfAcceptors = checkRange("Number of acceptors",
			numberOfAcceptors, 1, 1000);
	}

	/**
	 * @see ConnectorConfig#getAcceptors()
	 */
	@Override
	public int getAcceptors() {

		return theNumberOfAcceptors;
	}

	/**
	 * @see ConnectorConfig#setBacklog(int)
	 */
	@Override
	public void setBacklog(int backlog) throws ConfigException {

		failIfLocked();
		theBacklog = backlog;
	}

	/**
	 * @see ConnectorConfig#getBacklog()
	 */
	@Override
	public int getBacklog() {

		return theBacklog;
	}

	/**
	 * @see ConnectorConfig#getSocketConditioning()
	 */
	@Override
	public SocketConditioningConfig getSocketConditioning() {

		return theSocketConditioning;
	}

	/**
	 * @see ConnectorConfig#setWebServer(String)
	 */
	@Override
	public void setWebServer(String webServerName) throws ConfigException {

		failIfLocked();
		// Null clears the setting. A non-null name must match a web server already configured on
		// the owning server, so web servers have to be defined before a connector refers to them.
		// The checked name is both the one looked up and the one stored.
		if (webServerName != null) {
			String checkName = checkAndTrim("Web Server name", webServerName);
			WebServerConfig webServer = getServer().getWebServer(checkName);
			if (webServer == null) {
				throw new ConfigException(webServerName
					+ " is not a confgured web server");
			}
			theWebServer = checkName;
		} else {
			theWebServer = null;
		}
	}

	/**
	 * @see ConnectorConfig#getWebServer()
	 */
	@Override
	public String getWebServer() {

		return theWebServer;
	}

	/**
	 * @see ConnectorConfig#setPolicyFile(String)
	 */
	@Override
	public void setPolicyFile(String policyFile) throws ConfigException {

		failIfLocked();
		thePolicyFile = policyFile;
	}

	/**
	 * @see ConnectorConfig#getPolicyFile()
	 */
	@Override
	public String getPolicyFile() {

		return thePolicyFile;
	}

	/**
	 * @see ConnectorConfig#setValidationPolicyFile(String)
	 */
	@Override
	public void setValidationPolicyFile(String validationPolicyFile)
		throws ConfigException {

		failIfLocked();
		theValidationPolicyFile = validationPolicyFile;
	}

	/**
	 * @see ConnectorConfig#getValidationPolicyFile()
	 */
	@Override
	public String getValidationPolicyFile() {

		return theValidationPolicyFile;
	}

	/**
	 * @see ConnectorConfig#getKeyStore()
	 */
	@Override
	public KeyStoreConfig getKeyStore() {

		return theKeyStore;
	}

	/**
	 * @see ConnectorConfig#setQueueDefinition(String)
	 */
	@Override
	public void setQueueDefinition(String queueDefinition)
		throws ConfigException {

		// Null clears the setting. Any other name must match a queue already defined in the owning
		// server's queues, and the checked form of the name is stored.
		if (queueDefinition != null) {
			String checkName = checkAndTrim("Queue definition name",
				queueDefinition);
			QueueConfig queue = getServer().getQueues().getQueue(checkName);
			if (queue == null) {
				throw new ConfigException(checkName
					+ " is not a configured queue name");
			}
			theQueueDefinition = checkName;
		} else {
			theQueueDefinition = queueDefinition;
		}
	}

	/**
	 * @see ConnectorConfig#getQueueDefinition()
	 */
	@Override
	public String getQueueDefinition() {

		return theQueueDefinition;
	}

	/**
	 * @see ConnectorConfig#getReconnect()
	 */
	@Override
	public ReconnectConfig getReconnect() {

		return theReconnect;
	}

	/**
	 * @see ConnectorConfig#getIgnoreErrorsFrom()
	 */
	@Override
	public List<String> getIgnoreErrorsFrom() {

		// This returns a copy, so changes by the caller do not affect this config. Entries can
		// only be added through addIgnoreErrorsFrom.
		return new ArrayList<String>(theIgnoreErrorsFrom);
	}

	/**
	 * @see ConnectorConfig#addIgnoreErrorsFrom(String)
	 */
	@Override
	public void addIgnoreErrorsFrom(String ipAddress)
		throws ConfigException {

		failIfLocked();
		// A null address is silently ignored. Duplicates are not checked, so the same address can
		// appear more than once.
		if (ipAddress != null) {
			theIgnoreErrorsFrom.add(ipAddress);
		}
	}

	/**
	 * @see ConnectorConfig#setThreadPoolDefinition(String)
	 */
	@Override
	public void setThreadPoolDefinition(String definitionName)
		throws ConfigException {

		failIfLocked();
		// Null clears the setting. Any other name must match a thread pool already defined in the
		// owning server's thread configuration.
		if (definitionName != null) {
			String checkName = checkAndTrim("Thread pool definition name",
				definitionName);
			ThreadPoolConfig pool = getServer().getThreads().getPool(checkName);
			if (pool == null) {
				throw new ConfigException(checkName
					+ " is not a configured thread pool definition");
			}
			theThreadPoolDefinition = checkName;
		} else {
			theThreadPoolDefinition = definitionName;
		}

	}

	/**
	 * @see ConnectorConfig#getThreadPoolDefinition()
	 */
	@Override
	public String getThreadPoolDefinition() {

		return theThreadPoolDefinition;
	}

	/**
	 * @see ConnectorConfig#setSystemPingFrequency(long)
	 */
	@Override
	public void setSystemPingFrequency(long frequency) throws ConfigException {

		failIfLocked();
		// The frequency must be zero or more. Zero is the default.
		theSystemPingFrequency = checkRange("System Ping Frequency", frequency,
			0, Long.MAX_VALUE);
	}

	/**
	 * @see ConnectorConfig#getSystemPingFrequency()
	 */
	@Override
	public long getSystemPingFrequency() {

		return theSystemPingFrequency;
	}

	/**
	 * @see ConnectorConfig#getConnectionValidationPolicies()
	 */
	@Override
	public List<ConnectionValidationPolicyConfig> getConnectionValidationPolicies() {

		// Every access to the policy map synchronizes on the map itself. This returns a snapshot
		// list in insertion order.
		synchronized (theConnectionPolicies) {
			return new ArrayList<ConnectionValidationPolicyConfig>(
				theConnectionPolicies.values());
		}
	}

	/**
	 * @see ConnectorConfig#getConnectionValidationPolicy(String)
	 */
	@Override
	public ConnectionValidationPolicyConfig getConnectionValidationPolicy(String name) {

		synchronized (theConnectionPolicies) {
			return theConnectionPolicies.get(name);
		}
	}

	/**
	 * @see ConnectorConfig#addConnectionValidationPolicy(String)
	 */
	@Override
	public ConnectionValidationPolicyConfig addConnectionValidationPolicy(String name)
		throws ConfigException {

		// The duplicate check and the insert happen under one lock, so two threads cannot both add
		// the same name. The lookup and the map key both use the checked name.
		synchronized (theConnectionPolicies) {
			String checkedName = checkAndTrim(
				"Connection Validation Policy name", name);
			ConnectionValidationPolicyConfig policy = theConnectionPolicies
				.get(checkedName);
			if (policy != null) {
				throw new ConfigException("Policy " + name
					+ " is already defined");
			}
			policy = new ConnectionValidationPolicyConfigImpl(this, checkedName);
			theConnectionPolicies.put(checkedName, policy);
			return policy;
		}
	}

	/**
	 * @see ConnectorConfig#removeConnectionValidationPolicy(String)
	 */
	@Override
	public ConnectionValidationPolicyConfig removeConnectionValidationPolicy(String name) {

		synchronized (theConnectionPolicies) {
			// Returns the removed policy, or null if no policy had that name.
			return theConnectionPolicies.remove(name);
		}
	}

	/**
	 * @see ConnectorConfig#getFetchPolicy()
	 */
	@Override
	public FetchPolicyConfig getFetchPolicy() {

		return theFetchPolicy;
	}

	/**
	 * @see ConnectorConfig#setApiType(ClientApiType)
	 */
	@Override
	public void setApiType(ClientApiType clientType)
		throws ConfigException {

		failIfLocked();
		// Null is rejected rather than resetting to the default CLASSIC.
		if (clientType == null) {
			throw new ConfigException("The client type has not been supplied");
		}
		theClientType = clientType;
	}

	/**
	 * @see ConnectorConfig#getClientType()
	 */
	@Override
	public ClientApiType getClientType() {

		return theClientType;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		return "ConnectorConfig '" + getName() + "'";
	}
}
