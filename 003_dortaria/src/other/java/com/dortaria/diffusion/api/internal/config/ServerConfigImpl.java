/*
 * Root of the server-side configuration: a server name, three name-keyed collections (connectors,
 * publishers, web servers), and nine single child sections built eagerly in the constructor with
 * this object as their owner. Adding a connector or web server needs an unlocked configuration and
 * a checked, trimmed name not already in use; publishers can be added while locked, and any of the
 * three collections can be removed from while locked. setLocked applies the new state to this
 * object, then to every child present at the time of the call. The getters hand out copies of the
 * collections but the live child section objects.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.AutoDeploymentConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.GeoIpConfig;
import com.dortaria.diffusion.api.config.HooksConfig;
import com.dortaria.diffusion.api.config.ManagementConfig;
import com.dortaria.diffusion.api.config.MimesConfig;
import com.dortaria.diffusion.api.config.PublisherConfig;
import com.dortaria.diffusion.api.config.SecurityConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.StatisticsConfig;
import com.dortaria.diffusion.api.config.UserLibrariesConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;
import com.dortaria.diffusion.api.config.WhoIsConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Server configuration.
 */
public final class ServerConfigImpl extends RootConfigImpl
    implements ServerConfig {

    /**
     * Not final because setServerName replaces it; it starts as the local host name or the
     * fallback.
     */
    private String theServerName;

    /**
     * Keyed by the name returned from checkAndTrim; LinkedHashMap keeps insertion order, which the
     * list getters preserve.
     */
    private final Map<String, ConnectorConfig> theConnectors;

    private final Map<String, PublisherConfig> thePublishers;

    private final Map<String, WebServerConfig> theWebServers;

    /**
     * The child sections are created once and never replaced, so each getter always returns the
     * same instance.
     */
    private final AutoDeploymentConfigImpl theAutoDeployment;

    private final GeoIpConfigImpl theGeoIp;

    private final HooksConfigImpl theHooks;

    private final ManagementConfigImpl theManagement;

    private final SecurityConfigImpl theSecurity;

    private final UserLibrariesConfigImpl theUserLibraries;

    private final WhoIsConfigImpl theWhoIs;

    private final MimesConfigImpl theMimes;

    private final StatisticsConfigImpl theStatistics;

    /**
     * Constructor.
     *
     * @throws ConfigException only if there is an internal problem
     */
    public ServerConfigImpl() throws ConfigException {
        // Initialise the server name from the local host name, falling
        // back to a default if the local host cannot be resolved
        try {
            // getLocalHost throws UnknownHostException when the local host name cannot be
            // resolved, which selects the fallback below; the host name is stored without being
            // trimmed or checked.
            InetAddress addr = InetAddress.getLocalHost();
            theServerName = addr.getHostName();
        } catch (UnknownHostException e) {
            theServerName = "DiffusionServer";
        }

        theConnectors = new LinkedHashMap<>();
        thePublishers = new LinkedHashMap<>();
        theWebServers = new LinkedHashMap<>();

        // All of these exist anyway, so create them
        theAutoDeployment = new AutoDeploymentConfigImpl(this);
        theGeoIp = new GeoIpConfigImpl(this);
        theHooks = new HooksConfigImpl(this);
        theManagement = new ManagementConfigImpl(this);
        theSecurity = new SecurityConfigImpl(this);
        theUserLibraries = new UserLibrariesConfigImpl(this);
        theWhoIs = new WhoIsConfigImpl(this);
        theMimes = new MimesConfigImpl(this);
        theStatistics = new StatisticsConfigImpl(this);
    }

    /**
     * Sets the lock state of this configuration and of all of its
     * child configurations.
     *
     * @param locked the new lock state
     */
    @Override
    public synchronized void setLocked(boolean locked) {
        // The casts hold because the add methods below only ever store ConnectorConfigImpl,
        // PublisherConfigImpl and WebServerConfigImpl instances.
        super.setLocked(locked);

        for (ConnectorConfig connector : theConnectors.values()) {
            ((ConnectorConfigImpl) connector).setLocked(locked);
        }

        for (PublisherConfig publisher : thePublishers.values()) {
            ((PublisherConfigImpl) publisher).setLocked(locked);
        }

        for (WebServerConfig webServer : theWebServers.values()) {
            ((WebServerConfigImpl) webServer).setLocked(locked);
        }

        // The fixed sections always exist, so they are updated in every call regardless of what
        // has been added.
        theAutoDeployment.setLocked(locked);
        theGeoIp.setLocked(locked);
        theHooks.setLocked(locked);
        theManagement.setLocked(locked);
        theSecurity.setLocked(locked);
        theUserLibraries.setLocked(locked);
        theWhoIs.setLocked(locked);
        theMimes.setLocked(locked);
        theStatistics.setLocked(locked);
    }

    @Override
    public void setServerName(String name)
        throws ConfigException {
        // The lock is checked before the name, so a locked configuration rejects even a valid
        // name.
        failIfLocked();
        theServerName = checkAndTrim("Server name", name);
    }

    @Override
    public String getServerName() {
        return theServerName;
    }

    @Override
    public boolean isServer() {
        return true;
    }

    @Override
    public boolean isClient() {
        return false;
    }

    @Override
    public List<ConnectorConfig> getConnectors() {
        // A new list on each call; changing it does not add or remove connectors.
        return new ArrayList<ConnectorConfig>(theConnectors.values());
    }

    @Override
    public ConnectorConfig getConnector(String name) {
        // Returns null when no connector has that exact key.
        return theConnectors.get(name);
    }

    @Override
    public ConnectorConfig addConnector(String name)
        throws ConfigException {
        failIfLocked();

        String connectorName = checkAndTrim("Connector name", name);
        // The duplicate check uses the checked name, while the error message quotes the name as
        // passed.
        ConnectorConfig connector = theConnectors.get(connectorName);
        if (connector != null) {
            throw new ConfigException("Connector " + name + " is already defined");
        }

        // The new connector gets this object as its owner and is returned so the caller can
        // configure it.
        connector = new ConnectorConfigImpl(this, connectorName);
        theConnectors.put(connectorName, connector);

        return connector;
    }

    @Override
    public PublisherConfig addPublisher(String name, String className)
        throws ConfigException {
        // This is NOT affected by the state of the lock state

        String publisherName = checkAndTrim("Publisher name", name);
        // Same duplicate rule as connectors, but with no lock check beforehand.
        PublisherConfig publisher = thePublishers.get(publisherName);
        if (publisher != null) {
            throw new ConfigException("Publisher " + name + " is already defined");
        }

        // className is passed straight to the publisher without being checked here.
        publisher = new PublisherConfigImpl(this, publisherName, className);
        thePublishers.put(publisherName, publisher);

        return publisher;
    }

    /**
     * Returns the removed publisher, or null when the name is not present.
     */
    public PublisherConfig removePublisher(String publisherName) {
        // This is NOT affected by the state of the lock state
        return thePublishers.remove(publisherName);
    }

    public ConnectorConfig removeConnector(String connectorName) {
        // This is NOT affected by the state of the lock state
        return theConnectors.remove(connectorName);
    }

    public WebServerConfig removeWebServer(String webServerName) {
        // This is NOT affected by the state of the lock state
        return theWebServers.remove(webServerName);
    }

    @Override
    public List<PublisherConfig> getPublishers() {
        // A copy, as with getConnectors.
        return new ArrayList<PublisherConfig>(thePublishers.values());
    }

    @Override
    public PublisherConfig getPublisher(String publisherName) {
        return thePublishers.get(publisherName);
    }

    @Override
    public List<WebServerConfig> getWebServers() {
        return new ArrayList<WebServerConfig>(theWebServers.values());
    }

    @Override
    public WebServerConfig getWebServer(String webServerName) {
        return theWebServers.get(webServerName);
    }

    @Override
    public WebServerConfig addWebServer(String name)
        throws ConfigException {
        // Follows the addConnector pattern: lock check, name check, duplicate check, then create
        // and store.
        failIfLocked();

        String webServerName = checkAndTrim("Web Server name", name);
        WebServerConfig webServer = theWebServers.get(webServerName);
        if (webServer != null) {
            throw new ConfigException("Web Server " + name + " is already defined");
        }

        webServer = new WebServerConfigImpl(this, webServerName);
        theWebServers.put(webServerName, webServer);

        return webServer;
    }

    /**
     * The returned object is the live section, so changes made through it change this
     * configuration.
     */
    @Override
    public SecurityConfig getSecurity() {
        return theSecurity;
    }

    @Override
    public WhoIsConfig getWhois() {
        return theWhoIs;
    }

    @Override
    public AutoDeploymentConfig getAutoDeployment() {
        return theAutoDeployment;
    }

    @Override
    public GeoIpConfig getGeoIp() {
        return theGeoIp;
    }

    @Override
    public UserLibrariesConfig getUserLibraries() {
        return theUserLibraries;
    }

    @Override
    public HooksConfig getHooks() {
        return theHooks;
    }

    @Override
    public ManagementConfig getManagement() {
        return theManagement;
    }

    @Override
    public MimesConfig getMimes() {
        return theMimes;
    }

    @Override
    public StatisticsConfig getStatistics() {
        return theStatistics;
    }
}
