/*
 * Holds one publisher's settings under its owning server. It keeps scalar options, each set
 * through a setter that calls failIfLocked first, and a web server child created with it. It also
 * keeps four name-keyed collections of child configurations: remote servers, launchers, properties
 * and subscription validation policies. Children are created only through the add methods, which
 * check the name, reject a duplicate and store the new instance in insertion order. setLocked
 * pushes the lock flag from this object down to every child. Subscription policies differ from the
 * other collections: their map is guarded by its own monitor and mirrored into a volatile,
 * unmodifiable snapshot so that reads need no lock.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.LogDescription;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.PropertyConfig;
import com.dortaria.diffusion.api.config.PublisherConfig;
import com.dortaria.diffusion.api.config.RemoteServerConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.SubscriptionValidationPolicyConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

/**
 * A Publisher Configuration.
 */
public final class PublisherConfigImpl extends ConfigImpl
	implements PublisherConfig {

	/**
	 * Owning Server.
	 */
	private final ServerConfig theServer;
	
	/**
	 * Publisher name.
	 */
	private final String thePublisherName;
	
	/**
	 * Java class name or DPL URI.
	 */
	private final String theClassName;
	
	/**
	 * Publisher web server definition.
	 */
	private final PublisherWebServerConfigImpl theWebServer;
    
    /**
     * Subscription validation policies defined for this publisher.
     */
    @GuardedBy("theSubscriptionPolicies")
    private final Map<String,SubscriptionValidationPolicyConfig> 
        theSubscriptionPolicies = new LinkedHashMap<>();
    
    /**
     * Cached policy list to avoid locking.
     */
    private volatile List<SubscriptionValidationPolicyConfig> 
        cachedSubscriptionPolicies = Collections.emptyList();
      
	/**
	 * Initial topics.
	 */
	private String theTopics = null;
	
	/**
	 * Publisher enabled.
	 */
	private boolean thisIsEnabled = true;
	
	/**
	 * Publisher auto-start when server starts specified.
	 */
	private boolean thisAutoStarts = true;
	
	/**
     * Dynamic topic aliasing.
     */
    private boolean thisIsTopicAliasing = true;
    
    /**
	 * Acknowledge timeout specified.
	 */
	private long theAckTimeout = 1000;
	
	/**
	 * Auto-ack mode specified.
	 */
	private boolean thisAutoAcks = false;
	
	/**
	 * Stop server if publisher not loaded specified.
	 */
	private boolean thisStopsServerIfNotLoaded = false;
	
	/**
	 * Logging level for this publisher.
	 */
	private LogDescription.LogLevel theLogLevel = null;
	
	/**
	 * List of remote servers used for I2I.
	 */
	private final Map<String,RemoteServerConfig> theRemoteServers;
	
	/**
	 * List of client launchers defined for this publisher.
	 */
	private final Map<String,PublisherLauncherConfig> theLaunchers;
	
	/**
	 * List of properties defined for this publisher.
	 */
	private final Map<String,PropertyConfig> theProperties;

	/**
	 * Creates a new instance.
	 * @param server the server configuration.
	 * @param publisherName the name of the publisher
	 * @param className the java class name or DPL
	 * @throws ConfigException
	 */
	public PublisherConfigImpl(ServerConfig server, String publisherName, 
	        String className)
		throws ConfigException {
	    
	    // The server is checked before any field is set, so a null server is reported ahead of a
	    // bad class or publisher name.
	    if (server == null) {
			throw new ConfigException("No server supplied");
		}
	    
	    // The class name is checked before the publisher name, so when both are bad the class name
	    // error is the one raised; each stored value is what checkAndTrim returns, not the raw
	    // argument.
	    theClassName = 
            checkAndTrim("Publisher class name", className);
	    theServer = server; 
		thePublisherName = 
		    checkAndTrim("Publisher name", publisherName);
		// The web server child is created here with this publisher as its owner, so it exists for
		// the whole life of the object and setLocked can always reach it.
		theWebServer = new PublisherWebServerConfigImpl(this);
		// Insertion-ordered maps make the list getters return entries in the order they were
		// added.
		theRemoteServers = new LinkedHashMap<>();
		theLaunchers = new LinkedHashMap<>();
		theProperties = new LinkedHashMap<>();
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.internal.config.ConfigImpl#setLocked(boolean)
     */
	@Override
	public void setLocked(boolean locked) {
		// The flag is applied to this object first and then pushed to every child, so locking or
		// unlocking the publisher does the same to its whole subtree.
		super.setLocked(locked);
		theWebServer.setLocked(locked);
		// The casts hold because each value in these maps was created by the matching add method
		// as the Impl type.
		for (RemoteServerConfig s : theRemoteServers.values()) {
			((RemoteServerConfigImpl) s).setLocked(locked);
		}
		for (PublisherLauncherConfig l : theLaunchers.values()) {
			((PublisherLauncherConfigImpl) l).setLocked(locked);
		}
		for (PropertyConfig p : theProperties.values()) {
			((PropertyConfigImpl) p).setLocked(locked);
		}
        // Policies are walked through the volatile snapshot rather than the guarded map, so this
        // loop takes no monitor and sees the policies present when the snapshot was last rebuilt.
        for (SubscriptionValidationPolicyConfig s : cachedSubscriptionPolicies) {
            ((SubscriptionValidationPolicyConfigImpl) s).setLocked(locked);
        }
	}
	
	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#getServer()
     */
	@Override
	public ServerConfig getServer() {
		return theServer;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#getName()
     */
	@Override
	public String getName() {
		return thePublisherName;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#setTopics(java.lang.String)
     */
	@Override
	public void setTopics(String topics) throws ConfigException {
		// As in every setter here, the lock check runs before the assignment, so if failIfLocked
		// throws, the field keeps its old value.
		failIfLocked();
		theTopics = topics;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#getTopics()
     */
	@Override
	public String getTopics() {
		return theTopics;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#getClassName()
     */
	@Override
	public String getClassName() {
		return theClassName;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#setEnabled(boolean)
     */
	@Override
	public void setEnabled(boolean enabled) throws ConfigException {
		failIfLocked();
		thisIsEnabled = enabled;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#isEnabled()
     */
	@Override
	public boolean isEnabled() {
		return thisIsEnabled;
	}
	
	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#setAutoStart(boolean)
     */
	@Override
	public void setAutoStart(boolean autoStart)
		throws ConfigException {
		failIfLocked();
		thisAutoStarts = autoStart;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#isAutoStart()
     */
	@Override
	public boolean isAutoStart() {
		return thisAutoStarts;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#setTopicAliasing(boolean)
     */
	@Override
	public void setTopicAliasing(boolean topicAliasing) throws ConfigException {
        failIfLocked();
        thisIsTopicAliasing = topicAliasing;
    }

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#isTopicAliasing()
     */
    @Override
    public boolean isTopicAliasing() {
        return thisIsTopicAliasing;
    }
    
	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#setAckTimeout(long)
     */
	@Override
	public void setAckTimeout(long timeout)
		throws ConfigException {
		failIfLocked();
		// checkRange returns the accepted value, which is what gets stored; the lower bound of 1
		// rules out zero and negative timeouts, and the default of 1000 stays until a value in
		// range is set.
		theAckTimeout = checkRange("Publisher ack timeout", timeout, 
		        1L, Long.MAX_VALUE);
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#getAckTimeout()
     */
	@Override
	public long getAckTimeout() {
		return theAckTimeout;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#setAutoAck(boolean)
     */
	@Override
	public void setAutoAck(boolean autoAck)
		throws ConfigException {
		failIfLocked();
		thisAutoAcks = autoAck;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#isAutoAck()
     */
	@Override
	public boolean isAutoAck() {
		return thisAutoAcks;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#setStopServerIfNotLoaded(boolean)
     */
	@Override
	public void setStopServerIfNotLoaded(boolean stopIfNotLoaded)
		throws ConfigException {
		failIfLocked();
		thisStopsServerIfNotLoaded = stopIfNotLoaded;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#isStopServerIfNotLoaded()
     */
	@Override
	public boolean isStopServerIfNotLoaded() {
		return thisStopsServerIfNotLoaded;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#setLogLevel(com.dortaria.diffusion.api.LogDescription.LogLevel)
     */
	@Override
	public void setLogLevel(LogDescription.LogLevel level) throws ConfigException {
        failIfLocked();
        theLogLevel = level;
    }

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#getLogLevel()
     */
	@Override
	public LogDescription.LogLevel getLogLevel() {
        return theLogLevel;
    }
	
	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#getRemoteServers()
     */
	@Override
	public List<RemoteServerConfig> getRemoteServers() {
		// A fresh list in insertion order, so callers can change it without touching the map.
		return new ArrayList<RemoteServerConfig>(theRemoteServers.values());
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#getRemoteServer(java.lang.String)
     */
	@Override
	public RemoteServerConfig getRemoteServer(String name) {
		// The name is used as the key exactly as given, with no checkAndTrim applied; an absent
		// name gives null.
		return theRemoteServers.get(name);
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#addRemoteServer(java.lang.String, java.lang.String, int)
     */
	@Override
	public RemoteServerConfig addRemoteServer(String name, String host, 
	        int port) throws ConfigException {
		
	    failIfLocked();
	    
	    // The checked name serves as both the map key and the name given to the new child, so the
	    // duplicate test and the stored entry agree.
	    String serverName = 
            checkAndTrim("Remote server name", name);
		
		RemoteServerConfig s = theRemoteServers.get(serverName);
		if (s != null) {
			// The message quotes the argument as passed in, not the checked name.
			throw new ConfigException("Remote Server " + name 
					+ " is already defined");
		}
		
		// The new remote server gets this publisher as its owner; host and port are passed on
		// without checks here.
		s = new RemoteServerConfigImpl(this, serverName, host, port);
		theRemoteServers.put(serverName, s);
		return s;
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

	/**
	 * Follows the same pattern as addRemoteServer: check the lock, check the name, reject a
	 * duplicate, then store the new launcher and return it so the caller can fill in its settings.
	 */
	public PublisherLauncherConfig addLauncher(String name)
		throws ConfigException {
		failIfLocked();

		String launcherName = checkAndTrim("Launcher name", name);
		
		PublisherLauncherConfig l = theLaunchers.get(launcherName);
		if (l != null) {
			throw new ConfigException("Launcher " + name 
					+ " is already defined");
		}
		
		l = new PublisherLauncherConfigImpl(this, launcherName);
		theLaunchers.put(launcherName, l);
		return l;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#getProperties()
     */
	@Override
	public List<PropertyConfig> getProperties() {
		return new ArrayList<PropertyConfig>(theProperties.values());
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#getProperty(java.lang.String)
     */
	@Override
	public PropertyConfig getProperty(String name) {
		return theProperties.get(name);
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#getPropertyValue(java.lang.String)
     */
	@Override
	public String getPropertyValue(String name) {
		// Returns null both when no property has this name and when the property's value is null,
		// so the result alone cannot tell the two apart.
		PropertyConfig p = getProperty(name);
		if (p != null) {
			return p.getValue();
		}
		return null;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#addProperty(java.lang.String, java.lang.String, java.lang.String)
     */
	@Override
	public PropertyConfig addProperty(String name, String type, String value)
		throws ConfigException {
		failIfLocked();

		String propertyName = checkAndTrim("Property name", name);
		
		// A second property under the same checked name raises ConfigException rather than
		// replacing the first.
		PropertyConfig p = theProperties.get(propertyName);
		if (p != null) {
			throw new ConfigException("Property " + name 
					+ " is already defined");
		}
		
		p = new PropertyConfigImpl(propertyName, type, value);
		theProperties.put(propertyName, p);
		return p;
	}

	/* (non-Javadoc)
     * @see com.dortaria.diffusion.api.config.PublisherConfig#addProperty(java.lang.String, java.lang.String)
     */
	@Override
    public PropertyConfig addProperty(String name, String value)
			throws ConfigException {
		// Delegates with a null type, so the lock, name and duplicate checks are shared with the
		// three-argument form.
		return addProperty(name, null, value);
	}

    @Override
    public List<SubscriptionValidationPolicyConfig> 
        getSubscriptionValidationPolicies() {
        // Returns the current read-only snapshot without locking; a later add or remove replaces
        // the field rather than changing this list, so a list already handed out stays stable.
        return cachedSubscriptionPolicies;
    }
    
    @Override
    public SubscriptionValidationPolicyConfig getSubscriptionValidationPolicy(
        String name) {
        // Single lookups read the live map, so they take the same monitor as the writers.
        synchronized(theSubscriptionPolicies) {
            return theSubscriptionPolicies.get(name); 
        }
    }
    
    /**
     * Copies the values into a new list and wraps it read-only, giving a snapshot in insertion
     * order that later map changes cannot alter.
     */
    private static <T> List<T> copyOfValues(Map<?,T> map) {
        return Collections.unmodifiableList(
            new ArrayList<T>(map.values()));
    }
    
    @Override
    public SubscriptionValidationPolicyConfig addSubscriptionValidationPolicy(
        String name) throws ConfigException {
        failIfLocked();
        
        String policyName = 
            checkAndTrim("Subscription validation policy name", name);
        
        // The policy is built before the monitor is taken; if the name turns out to be taken, this
        // instance is dropped and nothing is stored.
        SubscriptionValidationPolicyConfig s = 
            new SubscriptionValidationPolicyConfigImpl(this, policyName);
        synchronized(theSubscriptionPolicies) {
            if (theSubscriptionPolicies.containsKey(policyName)) {
                throw new ConfigException("Policy "+name+" is already defined");
            }
            theSubscriptionPolicies.put(policyName, s);
            // The snapshot is rebuilt in the same synchronized block as the put, so readers of the
            // volatile field see the map's contents as of this add; for example, adding b after a
            // gives the snapshot [a, b].
            cachedSubscriptionPolicies = copyOfValues(theSubscriptionPolicies);
        }
        return s;
    }
    
    @Override
    public SubscriptionValidationPolicyConfig removeSubscriptionValidationPolicy(
        String name) {
        
        SubscriptionValidationPolicyConfig result;
        synchronized(theSubscriptionPolicies) {
            // An absent name returns null, and the snapshot is still rebuilt with the same entries
            // as before.
            result = theSubscriptionPolicies.remove(name);
            cachedSubscriptionPolicies = copyOfValues(theSubscriptionPolicies);
        }
        return result;
    }
    
	/**
	 * Returns the removed entry, or null when the name is absent; the key is matched exactly as
	 * given.
	 */
	public RemoteServerConfig removeRemoteServer(String name) {
		return theRemoteServers.remove(name);
	}

	public PropertyConfig removeProperty(String name) {
		return theProperties.remove(name);
	}

	public PublisherLauncherConfig removeLauncher(String name) {
		return theLaunchers.remove(name);
	}

}
