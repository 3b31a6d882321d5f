package com.dortaria.diffusion.api.config;

import java.util.List;

/**
 * Root class for all Diffusion configuration.
 */
public interface ServerConfig extends Config {

    /**
     * Sets the name of this Diffusion instance.
     *
     * @param serverName
     *            the name of the server.
     * @throws ConfigException
     *             if the name is null.
     */
    void setServerName(final String serverName) throws ConfigException;

    /**
     * @return the current name of the Diffusion instance.
     */
    String getServerName();

    /**
     * Sets the path to the Diffusion datastore. This should be a plain
     * directory on the filesystem.
     *
     * @param persistenceDirectory
     *            the path to the datastore.
     * @throws ConfigException
     *             if the path was not valid.
     */
    void setPersistenceDirectory(final String persistenceDirectory)
        throws ConfigException;

    /**
     * @return the path to the Diffusion datastore.
     */
    String getPersistenceDirectory();

    /**
     * Sets the maximum message size allowed for an inbound message.
     *
     * @param maximumMessageSize
     *            the size of the maximum message, which must be greater
     *            than 0.
     * @throws ConfigException
     *             if the size is not valid.
     */
    void setMaximumMessageSize(final int maximumMessageSize)
        throws ConfigException;

    /**
     * @return the size of the maximum allowed inbound message.
     */
    int getMaximumMessageSize();

    /**
     * The directory into which log files are written.
     *
     * @param defaultLoggingDir
     *            the location of the default log directory; must be writable.
     * @throws ConfigException
     *             if there was an error during logger creation.
     */
    void setDefaultLogDirectory(final String defaultLoggingDir)
        throws ConfigException;

    /**
     * @return the default log directory if one is set, otherwise null.
     */
    String getDefaultLogDirectory();

    /**
     * Set the console monitored log.
     *
     * @param sMonitoredLog
     *            the name of the log.
     * @throws ConfigException
     *             if the name is null.
     */
    void setConsoleMonitoredLog(final String sMonitoredLog)
        throws ConfigException;

    /**
     * Get the console monitored log.
     *
     * @return the name of the log which contains the Server Info Startup message.
     */
    String getConsoleMonitoredLog();

    // Components ===========================================================

    /**
     * @return the {@link TimeoutsConfig}.
     */
    TimeoutsConfig getTimeouts();

    /**
     * @return the {@link ThreadsConfig}.
     */
    ThreadsConfig getThreads();

    /**
     * Returns a read-only reference to the configuration of the named connector.
     *
     * @param name
     *            name of the connector to retrieve.
     * @return the read-only Connector Config.
     */
    ConnectorConfig getConnector(String name);

    /**
     * @return the list of read only connectors.
     */
    List<ConnectorConfig> getConnectors();

    /**
     * Registers a new connector with the given name.
     * <p>
     * If a connector with the same name exists then this method will throw a ConfigException.
     *
     * @param name
     *            the name for the connector - this can be used
     *            elsewhere in the configuration to reference the provision of
     *            connections; must not be null.
     * @return the new connector
     * @throws ConfigException
     *            if the name is null or if a Connection already exists with the
     *            given name or if the connector specific configuration fails.
     */
    ConnectorConfig addConnector(String name) throws ConfigException;

    /**
     * @return the local {@link MultiplexerConfig}.
     */
    MultiplexerConfig getMultiplexerConfiguration();

    /**
     * Returns a read-only reference to the named web server.
     *
     * @param name
     *            the name of the web server to retrieve.
     * @return the read-only web server.
     */
    WebServerConfig getWebServer(String name);

    /**
     * @return read-only versions of the web servers configured.
     */
    List<WebServerConfig> getWebServers();

    /**
     * Add a web server configuration with the given name.
     * <p>
     * If a web server with the same name exists then this method will throw a ConfigException.
     *
     * @param name The name for the instance of the web server.
     * @return the new web server.
     * @throws ConfigException if the name is null or if a web server already exists with the given name.
     */
    WebServerConfig addWebServer(String name) throws ConfigException;

    /**
     * @return the publishers configured (may be empty).
     */
    List<PublisherConfig> getPublishers();

    /**
     * @param name the publisher name
     * @return the publisher configuration with the given name, or null.
     */
    PublisherConfig getPublisher(String name);

    /**
     * Add a publisher configuration.
     *
     * @param name the name of the publisher
     * @param className the class name of the publisher
     * @return the new publisher configuration.
     * @throws ConfigException if the name is invalid or a publisher already exists with the given name.
     */
    PublisherConfig addPublisher(String name, String className) throws ConfigException;

    /**
     * @return the auto deployment configuration.
     */
    AutoDeploymentConfig getAutoDeployment();

    /**
     * @return the {@link SecurityConfig}.
     */
    SecurityConfig getSecurity();

    /**
     * @return the {@link GeoIpConfig}.
     */
    GeoIpConfig getGeoIp();

    /**
     * @return the {@link UserLibrariesConfig}.
     */
    UserLibrariesConfig getUserLibraries();

    /**
     * @return the {@link HooksConfig}.
     */
    HooksConfig getHooks();

    /**
     * @return the {@link ManagementConfig}.
     */
    ManagementConfig getManagement();

    /**
     * @return the {@link MimesConfig}.
     */
    MimesConfig getMimes();

    /**
     * @return the {@link StatisticsConfig}.
     */
    StatisticsConfig getStatistics();

    /**
     * @return the {@link ReplicationConfig}.
     */
    ReplicationConfig getReplication();

    /**
     * The logging configuration.
     *
     * @return the {@link LoggingConfig}
     * @deprecated Log files can't be relocated at runtime and Diffusion no longer writes to console.
     */
    @Deprecated
    LoggingConfig getLogging();

    /**
     * @return the {@link SelectorThreadPoolsConfig}.
     */
    SelectorThreadPoolsConfig getSelectorThreadPools();

    /**
     * @return the {@link FanOutConfig}.
     * @deprecated
     */
    @Deprecated
    FanOutConfig getFanOut();

    /**
     * Get the Queues.
     *
     * @return the {@link QueuesConfig}.
     */
    QueuesConfig getQueues();

    /**
     * Get configuration of the datastore.
     *
     * @return the {@link PersistenceConfig}.
     */
    PersistenceConfig getPersistence();

    /**
     * Get the configuration for Journaling.
     *
     * @return the {@link JournalConfig}
     */
    JournalConfig getJournal();
}
