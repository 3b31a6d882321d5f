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
 * Root config for a server. It adds named connectors, publishers and web servers to the shared
 * root settings, plus server-only sections. isServer is always true and isClient always false.
 */
public final class ServerConfigImpl extends RootConfigImpl
    implements ServerConfig {

    private String theServerName;
    private final Map<String, ConnectorConfig> theConnectors;
    private final Map<String, PublisherConfig> thePublishers;
    private final Map<String, WebServerConfig> theWebServers;
    private final AutoDeploymentConfigImpl theAutoDeployment;
    private final GeoIpConfigImpl theGeoIp;
    private final HooksConfigImpl theHooks;
    private final ManagementConfigImpl theManagement;
    private final SecurityConfigImpl theSecurity;
    private final UserLibrariesConfigImpl theUserLibraries;
    private final WhoIsConfigImpl theWhoIs;
    private final MimesConfigImpl theMimes;
    private final StatisticsConfigImpl theStatistics;
    private final ReplicationConfigImpl theReplication;
    private String diffusionInstallLocation;
    private String licenseLocation;
    private String configLocation;
    private String publicKeystore;

    /**
     * Constructor.
     */
    public ServerConfigImpl() {
        // The super constructor creates the shared sections (queues, conflation, timeouts and so
        // on) before the server-only ones below.
        super();
        try {
            // The default name is the local host name. If the local host cannot be resolved, the
            // fixed name "DiffusionServer" is used, so the constructor never fails on name lookup.
            InetAddress addr = InetAddress.getLocalHost();
            theServerName = addr.getHostName();
        } catch (UnknownHostException e) {
            theServerName = "DiffusionServer";
        }

        // LinkedHashMaps keep the order of addition, which the list getters reproduce.
        theConnectors = new LinkedHashMap<String, ConnectorConfig>();
        thePublishers = new LinkedHashMap<String, PublisherConfig>();
        theWebServers = new LinkedHashMap<String, WebServerConfig>();
        theAutoDeployment = new AutoDeploymentConfigImpl(this);
        theGeoIp = new GeoIpConfigImpl(this);
        theHooks = new HooksConfigImpl(this);
        theManagement = new ManagementConfigImpl(this);
        theSecurity = new SecurityConfigImpl(this);
        theUserLibraries = new UserLibrariesConfigImpl(this);
        theWhoIs = new WhoIsConfigImpl(this);
        theMimes = new MimesConfigImpl(this);
        theStatistics = new StatisticsConfigImpl(this);
        theReplication = new ReplicationConfigImpl(this);
    }

    /**
     * Set the locked status
     *
     * @param locked the status
     */
    @Override
    public synchronized void setLocked(boolean locked) {
        // Locks the root parts first, then every connector, publisher and web server registered at
        // this moment, then the server-only sections. The casts hold because the add methods are
        // the only places that fill these maps, and each stores only its Impl class.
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
        theAutoDeployment.setLocked(locked);
        theGeoIp.setLocked(locked);
        theHooks.setLocked(locked);
        theManagement.setLocked(locked);
        theSecurity.setLocked(locked);
        theUserLibraries.setLocked(locked);
        theWhoIs.setLocked(locked);
        theMimes.setLocked(locked);
        theStatistics.setLocked(locked);
        theReplication.setLocked(locked);
    }

    /**
     * Set the server name.
     *
     * @param name the name
     * @throws ConfigException if an error occurs
     */
    @Override
    public void setServerName(String name) throws ConfigException {
        failIfLocked();
        // The trimmed name is stored.
        theServerName = checkAndTrim("Server name", name);
    }

    /**
     * Get the name of the server.
     *
     * @return the name
     */
    @Override
    public String getServerName() {
        return theServerName;
    }

    /**
     * Determine if this is a server configuration.
     *
     * @return true since this is the server config.
     */
    @Override
    public boolean isServer() {
        return true;
    }

    /**
     * Determine if this is a client configuration.
     *
     * @return false since this is the server config.
     */
    @Override
    public boolean isClient() {
        return false;
    }

    /**
     * Get connectors config states.
     *
     * @return the list
     */
    @Override
    public List<ConnectorConfig> getConnectors() {
        // Returns a copy in insertion order. The same holds for getPublishers and getWebServers.
        return new ArrayList<ConnectorConfig>(theConnectors.values());
    }

    /**
     * Get the specific connector with the given name.
     *
     * @param name the name
     * @return the config or null
     */
    @Override
    public ConnectorConfig getConnector(String name) {
        return theConnectors.get(name);
    }

    /**
     * Add a connector.
     *
     * @param name the name of the connector
     * @return an object that can be configured
     * @throws ConfigException if an error occurs
     */
    @Override
    public ConnectorConfig addConnector(String name) throws ConfigException {
        failIfLocked();

        // Duplicates are detected on the trimmed name. The error text quotes the raw argument.
        String connectorName = checkAndTrim("Connector name", name);

        ConnectorConfig connector = theConnectors.get(connectorName);
        if (connector != null) {
            throw new ConfigException("Connector " + name
                + " is already defined");
        }

        connector = new ConnectorConfigImpl(this, connectorName);
        theConnectors.put(connectorName, connector);
        return connector;
    }

    /**
     * Add a new publisher.
     *
     * @param name the name of the instance
     * @param className the class name for this publisher
     * @return an object that can be configured
     * @throws ConfigException if an error occurs
     */
    @Override
    public PublisherConfig addPublisher(String name, String className)
        throws ConfigException {

        // As with connectors, the key is the trimmed name and a duplicate throws.
        String publisherName = checkAndTrim("Publisher name", name);

        PublisherConfig publisher = thePublishers.get(publisherName);
        if (publisher != null) {
            throw new ConfigException("Publisher " + name
                + " is already defined");
        }

        publisher = new PublisherConfigImpl(this, publisherName, className);
        thePublishers.put(publisherName, publisher);
        return publisher;
    }

    /**
     * Remove the publisher definition with the given name.
     *
     * @param publisherName the publisher name
     * @return the publisher config
     */
    public PublisherConfig removePublisher(String publisherName) {
        // Returns null when nothing is registered under this exact key, which is the trimmed name
        // it was added under. The same applies to the other remove methods.
        return thePublishers.remove(publisherName);
    }

    /**
     * Remove the connector definition with the given name.
     *
     * @param connectorName the connector name
     * @return the connector config
     */
    public ConnectorConfig removeConnector(String connectorName) {
        return theConnectors.remove(connectorName);
    }

    /**
     * Remove the web server with the given name.
     *
     * @param webServerName the web server name
     * @return the web server config
     */
    public WebServerConfig removeWebServer(String webServerName) {
        return theWebServers.remove(webServerName);
    }

    /**
     * Get a list of all registered publishers.
     *
     * @return the list (may be empty)
     */
    @Override
    public List<PublisherConfig> getPublishers() {
        return new ArrayList<PublisherConfig>(thePublishers.values());
    }

    /**
     * Get the publisher with the given name.
     *
     * @param publisherName the publisher name
     * @return the config (or null)
     */
    @Override
    public PublisherConfig getPublisher(String publisherName) {
        return thePublishers.get(publisherName);
    }

    /**
     * Get all configuration objects for web servers.
     *
     * @return the list
     */
    @Override
    public List<WebServerConfig> getWebServers() {
        return new ArrayList<WebServerConfig>(theWebServers.values());
    }

    /**
     * Get the WebServer config for the specific named web server.
     *
     * @param webServerName the web server name
     * @return the config (or null)
     */
    @Override
    public WebServerConfig getWebServer(String webServerName) {
        return theWebServers.get(webServerName);
    }

    /**
     * Add a new Web Server.
     *
     * @param name the name of the instance
     * @return an object that can be configured
     * @throws ConfigException if an error occurs
     */
    @Override
    public WebServerConfig addWebServer(String name) throws ConfigException {
        failIfLocked();

        // As with connectors, duplicates are detected on the trimmed name.
        String webServerName = checkAndTrim("Web Server name", name);

        WebServerConfig webServer = theWebServers.get(webServerName);
        if (webServer != null) {
            throw new ConfigException("Web Server " + name
                + " is already defined");
        }

        webServer = new WebServerConfigImpl(this, webServerName);
        theWebServers.put(webServerName, webServer);
        return webServer;
    }

    /**
     * Get the security config info.
     *
     * @return the config
     */
    @Override
    public SecurityConfig getSecurity() {
        return theSecurity;
    }

    /**
     * Get the configuration for the 'whois' service.
     *
     * @return the configuration
     */
    @Override
    public WhoIsConfig getWhois() {
        return theWhoIs;
    }

    /**
     * Get the configuration for the auto deployment.
     *
     * @return the configuration
     */
    @Override
    public AutoDeploymentConfig getAutoDeployment() {
        return theAutoDeployment;
    }

    /**
     * Get the configuration for the Geo IP.
     *
     * @return the configuration
     */
    @Override
    public GeoIpConfig getGeoIp() {
        return theGeoIp;
    }

    /**
     * Get the configuration for the user libraries of the
     * server.
     *
     * @return the configuration
     */
    @Override
    public UserLibrariesConfig getUserLibraries() {
        return theUserLibraries;
    }

    /**
     * Get the configuration for the hooks of the
     * server.
     *
     * @return the configuration
     */
    @Override
    public HooksConfig getHooks() {
        return theHooks;
    }

    /**
     * Get the configuration for the management of the
     * server.
     *
     * @return the configuration
     */
    @Override
    public ManagementConfig getManagement() {
        return theManagement;
    }

    /**
     * Get the configuration for the MIME types of the
     * server.
     *
     * @return the configuration
     */
    @Override
    public MimesConfig getMimes() {
        return theMimes;
    }

    /**
     * Get the configuration for the statistics collection of the
     * server.
     *
     * @return the configuration
     */
    @Override
    public StatisticsConfig getStatistics() {
        return theStatistics;
    }

    /**
     * Get the configuration for the replication of the
     * server.
     *
     * @return the configuration
     */
    @Override
    public ReplicationConfigImpl getReplication() {
        return theReplication;
    }


    /**
     * Get the Diffusion installation directory.
     * @return directory
     */
    @Override
    public String getDiffusionHome() {
        // The four location settings start null, are stored exactly as given, and their setters
        // make no failIfLocked call.
        return diffusionInstallLocation;
    }

    /**
     * Set the Diffusion installation directory.
     * @param diffusionInstallLoc directory
     */
    @Override
    public void setDiffusionHome(String diffusionInstallLoc) {
        this.diffusionInstallLocation = diffusionInstallLoc;
    }

    /**
     * Get the license location.
     * @return license location
     */
    @Override
    public String getLicenseLocation() {
        return licenseLocation;
    }

    /**
     * Set the license location.
     * @param licenseLoc location
     */
    @Override
    public void setLicenseLocation(String licenseLoc) {
        this.licenseLocation = licenseLoc;
    }

    /**
     * Get the configuration directory.
     * @return directory
     */
    @Override
    public String getConfigLocation() {
        return configLocation;
    }

    /**
     * Set the configuration directory.
     * @param configLoc directory
     */
    @Override
    public void setConfigLocation(String configLoc) {
        this.configLocation = configLoc;
    }

    /**
     * Get the public keystore.
     * @return public keystore
     */
    @Override
    public String getPublicKeystore() {
        return publicKeystore;
    }

    /**
     * Set the public keystore.
     * @param publicKeys keystore
     */
    @Override
    public void setPublicKeystore(String publicKeys) {
        this.publicKeystore = publicKeys;
    }
}
