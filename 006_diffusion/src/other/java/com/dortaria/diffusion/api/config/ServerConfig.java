package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * {@link ServerConfig} represents the root of the configuration tree for a diffusion server. It contains all of the server specific configuration mandated within a diffusion configuration file.
 */
public interface ServerConfig extends RootConfig {
    
    /**
     * Sets the unique name of the server.
     * 
     * @param serverName the server name
     * 
     * @throws ConfigException
     */
    public void setServerName(String serverName) throws ConfigException;
    
    /**
     * Returns the unique name of the server.
     * 
     * @return the server name
     */
    public String getServerName();
    
    /**
     * Returns a list of server connector entries.
     * 
     * @return the list of server connector entries
     */
    public List<ConnectorConfig> getConnectors();
    
    /**
     * Returns a named server connector entry. The connector can be used by one or more client services to provide connectivity to the diffusion server.
     * 
     * @param name the connector name
     * 
     * @return the connector entry
     */
    public ConnectorConfig getConnector(String name);
    
    /**
     * Adds a named server connector entry to the connector list. If the connector already exists, its details will be updated.
     * 
     * @param name the connector name
     * 
     * @return the updated (or newly created) connector entry
     * 
     * @throws ConfigException
     */
    public ConnectorConfig addConnector(String name) throws ConfigException;
    
    /**
     * Returns a list of server publisher entries.
     * 
     * @return the list of publisher entries
     */
    public List<PublisherConfig> getPublishers();
    
    /**
     * Returns a named server publisher entry.
     * 
     * @param name the publisher name
     * 
     * @return the publisher entry
     */
    public PublisherConfig getPublisher(String name);
    
    /**
     * Adds a named server publisher entry to the publisher list. If the publisher already exists, its details will be updated.
     * 
     * @param name the publisher name
     * @param className the class name of the publisher
     * 
     * @return the updated (or newly created) publisher entry
     * 
     * @throws ConfigException
     */
    public PublisherConfig addPublisher(String name, String className) throws ConfigException;
    
    /**
     * Returns a list of web server entries.
     * 
     * @return the list of web server entries
     */
    public List<WebServerConfig> getWebServers();
    
    /**
     * Returns a named web server entry.
     * 
     * @param name the web server name
     * 
     * @return the web server entry
     */
    public WebServerConfig getWebServer(String name);
    
    /**
     * Adds a named web server entry to the web server list. If the web server already exists, its details will be updated.
     * 
     * @param name the web server name
     * 
     * @return the updated (or newly created) web server entry
     * 
     * @throws ConfigException
     */
    public WebServerConfig addWebServer(String name) throws ConfigException;
    
    /**
     * Returns the security configuration tree.
     * 
     * @return the security configuration tree
     */
    public SecurityConfig getSecurity();
    
    /**
     * Returns the &quot;whois&quot; configuration tree.
     * 
     * @return the &quot;whois&quot; configuration tree
     */
    public WhoIsConfig getWhois();
    
    /**
     * Returns the auto-deployment configuration tree.
     * 
     * @return the auto-deployment configuration tree
     */
    public AutoDeploymentConfig getAutoDeployment();
    
    /**
     * Returns the geo IP configuration tree.
     * 
     * @return the geo IP configuration tree
     */
    public GeoIpConfig getGeoIp();
    
    /**
     * Returns the user libraries configuration tree.
     * 
     * @return the user libraries configuration tree
     */
    public UserLibrariesConfig getUserLibraries();
    
    /**
     * Returns the hooks configuration tree.
     * 
     * @return the hooks configuration tree
     */
    public HooksConfig getHooks();
    
    /**
     * Returns the management configuration tree.
     * 
     * @return the management configuration tree
     */
    public ManagementConfig getManagement();
    
    /**
     * Returns the MIME types configuration tree.
     * 
     * @return the MIME types configuration tree
     */
    public MimesConfig getMimes();
    
    /**
     * Returns the statistics configuration tree.
     * 
     * @return the statistics configuration tree
     */
    public StatisticsConfig getStatistics();
    
    /**
     * Returns the replication configuration tree.
     * 
     * @return the replication configuration tree
     */
    public ReplicationConfig getReplication();
    
    /**
     * Returns the base location for the server installation.
     * 
     * @return the path to the server installation base location
     */
    public String getDiffusionHome();
    
    /**
     * Returns the location of the diffusion license file for the server installation.
     * 
     * @return the path to the server installation license file
     */
    public String getLicenseLocation();
    
    /**
     * Returns the location of the diffusion configuration file for the server installation.
     * 
     * @return the path to the server installation configuration file
     */
    public String getConfigLocation();
    
    /**
     * Returns the location of the public keystore for the server installation.
     * 
     * @return the path to the server installation public keystore
     */
    public String getPublicKeystore();
    
    /**
     * Sets the base location for the server installation.
     * 
     * @param diffusionHome the path to the server installation base location
     */
    public void setDiffusionHome(String diffusionHome);
    
    /**
     * Sets the location of the diffusion license file for the server installation.
     * 
     * @param licenseLocation the path to the server installation license file
     */
    public void setLicenseLocation(String licenseLocation);
    
    /**
     * Sets the location of the diffusion configuration file for the server installation.
     * 
     * @param configLocation the path to the server installation configuration file
     */
    public void setConfigLocation(String configLocation);
    
    /**
     * Sets the location of the public keystore for the server installation.
     * 
     * @param publicKeystore the path to the server installation public keystore
     */
    public void setPublicKeystore(String publicKeystore);
    
}
