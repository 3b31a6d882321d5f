package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.LogDescription;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.PropertyConfig;
import com.dortaria.diffusion.api.config.PublisherConfig;
import com.dortaria.diffusion.api.config.RemoteServerConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.SubscriptionValidationPolicyConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parsed data from the configuration file for a publisher.
 *
 */
public final class PublisherConfigImpl extends ConfigImpl implements PublisherConfig {

	/** The server */
	private final ServerConfig theServer;

	/** The name for this publisher */
	private final String thePublisherName;

	/** The publisher class name */
	private String theClassName = null;

	/** The configuration values */
	private String theTopics = null;
	/**
	 * Enabled, auto start and topic aliasing default to true. Auto ack and stopping the server
	 * default to false.
	 */
	private boolean thisIsEnabled = true;
	private boolean thisAutoStarts = true;
	private boolean thisIsTopicAliasing = true;
	/**
	 * The setter only accepts values of 1 or more, so zero cannot be set.
	 */
	private long theAckTimeout = 1000;
	private boolean thisAutoAcks = false;
	private boolean thisStopsServerIfNotLoaded = false;
	/**
	 * Stays null until set, and setLogLevel also accepts null, so callers of getLogLevel must
	 * handle null.
	 */
	private LogDescription.LogLevel theLogLevel = null;

	/** The web server configuration for this publisher */
	private final PublisherWebServerConfigImpl theWebServer;

	/** The configurations of all of the remote servers this publisher can use */
	private final Map<String, RemoteServerConfig> theRemoteServers;

	/** The command lines to launch the publisher */
	private final Map<String, PublisherLauncherConfig> theLaunchers;

	/** The properties for this publisher */
	private final Map<String, PropertyConfig> theProperties;

	/** The subscription validation policies for this publisher */
	private final Map<String, SubscriptionValidationPolicyConfig> theSubscriptionPolicies;


	/**
	 * Create an empty configuration with a name.
	 *
	 * @param _server the server to which this publisher is attached
	 * @param _publisherName the name of this publisher definition
	 * @param _className the publisher class name
	 * @throws ConfigException If the name is not supplied.
	 */
	public PublisherConfigImpl(ServerConfig _server, String _publisherName, String _className)
			throws ConfigException {
		// Checked before anything else so that a null server fails with its own message.
		if (_server == null) {
			throw new ConfigException("No server supplied");
		}
		// The class name is checked before the publisher name. When both are invalid, the error
		// reports the class name.
		theClassName = checkAndTrim("Publisher class name", _className);
		theServer = _server;
		thePublisherName = checkAndTrim("Publisher name", _publisherName);
		theWebServer = new PublisherWebServerConfigImpl(this);
		// LinkedHashMaps keep insertion order, so each get* list follows the order of definition.
		theRemoteServers = new LinkedHashMap<String, RemoteServerConfig>();
		theLaunchers = new LinkedHashMap<String, PublisherLauncherConfig>();
		theProperties = new LinkedHashMap<String, PropertyConfig>();
		theSubscriptionPolicies = new LinkedHashMap<String, SubscriptionValidationPolicyConfig>();
	}

	@Override
	public void setLocked(boolean lock) {
		// Locking cascades to the web server and to every child. The casts hold because the add
		// methods only insert the Impl types.
		super.setLocked(lock);
		theWebServer.setLocked(lock);
		for (RemoteServerConfig remote : theRemoteServers.values()) {
			((RemoteServerConfigImpl) remote).setLocked(lock);
		}
		for (PublisherLauncherConfig launcher : theLaunchers.values()) {
			((PublisherLauncherConfigImpl) launcher).setLocked(lock);
		}
		for (PropertyConfig property : theProperties.values()) {
			((PropertyConfigImpl) property).setLocked(lock);
		}
		synchronized (theSubscriptionPolicies) {
			for (SubscriptionValidationPolicyConfig policy : theSubscriptionPolicies.values()) {
				((SubscriptionValidationPolicyConfigImpl) policy).setLocked(lock);
			}
		}
	}


	@Override
	public ServerConfig getServer() {
		return theServer;
	}


	@Override
	public String getName() {
		return thePublisherName;
	}


	@Override
	public void setTopics(String _topics) throws ConfigException {
		failIfLocked();
		theTopics = _topics;
	}


	@Override
	public String getTopics() {
		return theTopics;
	}


	@Override
	public String getClassName() {
		return theClassName;
	}


	@Override
	public void setEnabled(boolean _enabled) throws ConfigException {
		failIfLocked();
		thisIsEnabled = _enabled;
	}


	@Override
	public boolean isEnabled() {
		return thisIsEnabled;
	}


	@Override
	public void setAutoStart(boolean _auto) throws ConfigException {
		failIfLocked();
		thisAutoStarts = _auto;
	}


	@Override
	public boolean isAutoStart() {
		return thisAutoStarts;
	}


	@Override
	public void setTopicAliasing(boolean _auto) throws ConfigException {
		failIfLocked();
		thisIsTopicAliasing = _auto;
	}


	@Override
	public boolean isTopicAliasing() {
		return thisIsTopicAliasing;
	}


	@Override
	public void setAckTimeout(long _timeout) throws ConfigException {
		failIfLocked();
		theAckTimeout = checkRange("Publisher ack timeout", _timeout, 1L, Long.MAX_VALUE);
	}


	@Override
	public long getAckTimeout() {
		return theAckTimeout;
	}


	@Override
	public void setAutoAck(boolean _auto) throws ConfigException {
		failIfLocked();
		thisAutoAcks = _auto;
	}


	@Override
	public boolean isAutoAck() {
		return thisAutoAcks;
	}


	@Override
	public void setStopServerIfNotLoaded(boolean _stop) throws ConfigException {
		failIfLocked();
		thisStopsServerIfNotLoaded = _stop;
	}


	@Override
	public boolean isStopServerIfNotLoaded() {
		return thisStopsServerIfNotLoaded;
	}


	@Override
	public void setLogLevel(LogDescription.LogLevel _logLevel) throws ConfigException {
		failIfLocked();
		theLogLevel = _logLevel;
	}


	@Override
	public LogDescription.LogLevel getLogLevel() {
		return theLogLevel;
	}


	@Override
	public List<RemoteServerConfig> getRemoteServers() {
		// Returns a copy. Changing the list does not change the configuration.
		return new ArrayList<RemoteServerConfig>(theRemoteServers.values());
	}


	@Override
	public RemoteServerConfig getRemoteServer(String name) {
		return theRemoteServers.get(name);
	}


	@Override
	public RemoteServerConfig addRemoteServer(String _name, String _host, int _port)
			throws ConfigException {
		failIfLocked();
		// The name is trimmed before lookup and storage. Getters and removers do not trim, so they
		// must be given the trimmed name.
		String name = checkAndTrim("Remote server name", _name);
		RemoteServerConfig remoteServer = theRemoteServers.get(name);
		if (remoteServer != null) {
			// Duplicate names are rejected here, unlike mime mappings, which replace. The message
			// shows the name untrimmed.
			throw new ConfigException("Remote Server " + _name + " is already defined");
		}

		remoteServer = new RemoteServerConfigImpl(this, name, _host, _port);
		theRemoteServers.put(name, remoteServer);
		return remoteServer;
	}


	public PublisherWebServerConfig getWebServerConfig() {
		return theWebServer;
	}


	public List<PublisherLauncherConfig> getLaunchers() {
		return new ArrayList<PublisherLauncherConfig>(theLaunchers.values());
	}


	public PublisherLauncherConfig getLauncher(String name) {
		return theLaunchers.get(name);
	}


	public PublisherLauncherConfig addLauncher(String _name) throws ConfigException {
		failIfLocked();
		String name = checkAndTrim("Launcher name", _name);
		PublisherLauncherConfig launcher = theLaunchers.get(name);
		if (launcher != null) {
			throw new ConfigException("Launcher " + _name + " is already defined");
		}

		launcher = new PublisherLauncherConfigImpl(this, name);
		theLaunchers.put(name, launcher);
		return launcher;
	}


	@Override
	public List<PropertyConfig> getProperties() {
		return new ArrayList<PropertyConfig>(theProperties.values());
	}


	@Override
	public PropertyConfig getProperty(String name) {
		return theProperties.get(name);
	}


	@Override
	public String getPropertyValue(String _name) {
		// Returns null both when the property is missing and when its value is null.
		PropertyConfig property = getProperty(_name);
		if (property != null) {
			return property.getValue();
		}
		return null;
	}


	@Override
	public PropertyConfig addProperty(String _name, String _type, String _value) throws ConfigException {
		failIfLocked();
		String name = checkAndTrim("Property name", _name);
		PropertyConfig property = theProperties.get(name);
		if (property != null) {
			throw new ConfigException("Property " + _name + " is already defined");
		}

		property = new PropertyConfigImpl(this, name, _type, _value);
		theProperties.put(name, property);
		return property;
	}


	@Override
	public PropertyConfig addProperty(String _name, String _value) throws ConfigException {
		// The two-argument form stores a null type.
		return addProperty(_name, null, _value);
	}


	@Override
	public List<SubscriptionValidationPolicyConfig> getSubscriptionValidationPolicies() {
		// This map is guarded by its own monitor, unlike the other maps. The copy is taken under
		// the lock, so callers can iterate it without holding the lock.
		synchronized (theSubscriptionPolicies) {
			return new ArrayList<SubscriptionValidationPolicyConfig>(theSubscriptionPolicies.values());
		}
	}


	@Override
	public SubscriptionValidationPolicyConfig getSubscriptionValidationPolicy(String _name) {
		synchronized (theSubscriptionPolicies) {
			return theSubscriptionPolicies.get(_name);
		}
	}


	@Override
	public SubscriptionValidationPolicyConfig addSubscriptionValidationPolicy(
			String _name) throws ConfigException {
		failIfLocked();
		// Prevent multiple threads from reading or updating the collection.
		synchronized (theSubscriptionPolicies) {
			// The lookup and the put are in one synchronized block, so two threads cannot both add
			// the same name.
			String name = checkAndTrim("Subscription validation policy name", _name);
			SubscriptionValidationPolicyConfig policy = theSubscriptionPolicies.get(name);
			if (policy != null) {
				throw new ConfigException("Policy " + _name + " is already defined");
			}

			policy = new SubscriptionValidationPolicyConfigImpl(this, name);
			theSubscriptionPolicies.put(name, policy);
			return policy;
		}
	}


	/**
	 * Remove the specified subscription validation policy from the collection of
	 * subscription validation policies.
	 *
	 * @param _name The name of the subscription validation policy to remove.
	 * @return The removed policy. null if no policy was associated with the key.
	 */
	@Override
	public SubscriptionValidationPolicyConfig removeSubscriptionValidationPolicy(String _name) {
		// Prevent multiple threads from reading or updating the collection.
		synchronized (theSubscriptionPolicies) {
			return theSubscriptionPolicies.remove(_name);
		}
	}


	/**
	 * Remove a named remote server from the list.
	 *
	 * @param _name the name of the remote
	 * @return the named remote server, or null if it is not defined
	 */
	public RemoteServerConfig removeRemoteServer(String _name) {
		return theRemoteServers.remove(_name);
	}


	/**
	 * Remove a named property from the list.
	 *
	 * @param _name the name of the property
	 * @return the named property, or null if it is not defined
	 */
	public PropertyConfig removeProperty(String _name) {
		return theProperties.remove(_name);
	}


	/**
	 * Remove a named launcher from the list.
	 *
	 * @param _name the name of the launcher
	 * @return the named launcher, or null if it is not defined
	 */
	public PublisherLauncherConfig removeLauncher(String _name) {
		return theLaunchers.remove(_name);
	}
}
