/*
 * Holds the server-wide configuration: scalar settings such as server name, maximum message size
 * and log locations, ordered maps of named connectors, web servers and publishers, and one object
 * per subsystem, such as queues or thread pools, created with the instance and returned as is by
 * the getters. Callers fill it in through the set and add methods, then call validate. validate
 * adds default queues, an inbound thread pool, connectors and a web server where none exist, and
 * repairs references to missing queues or selector pools. setLocked pushes one lock flag down
 * through the nested objects it walks.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.AutoDeploymentConfig;
import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.FanOutConfig;
import com.dortaria.diffusion.api.config.GeoIpConfig;
import com.dortaria.diffusion.api.config.HooksConfig;
import com.dortaria.diffusion.api.config.JournalConfig;
import com.dortaria.diffusion.api.config.LoggingConfig;
import com.dortaria.diffusion.api.config.ManagementConfig;
import com.dortaria.diffusion.api.config.MimesConfig;
import com.dortaria.diffusion.api.config.MultiplexerConfig;
import com.dortaria.diffusion.api.config.PersistenceConfig;
import com.dortaria.diffusion.api.config.PublisherConfig;
import com.dortaria.diffusion.api.config.QueueConfig;
import com.dortaria.diffusion.api.config.QueuesConfig;
import com.dortaria.diffusion.api.config.SelectorThreadPoolsConfig;
import com.dortaria.diffusion.api.config.SocketConditioningConfig;
import com.dortaria.diffusion.api.config.StatisticsConfig;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadsConfig;
import com.dortaria.diffusion.api.config.TimeoutsConfig;
import com.dortaria.diffusion.api.config.UserLibrariesConfig;
import com.dortaria.diffusion.api.config.WebServerConfig;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;

public final class ServerConfigImpl extends ConfigImpl
    implements InternalServerConfig {

    /**
     * Package-visible defaults that theDefaultLogDirectory and theConsoleMonitoredLog start with.
     */
    static final String DEFAULT_LOG_DIRECTORY = "logs";
    static final String DEFAULT_CONSOLE_MONITORED_LOG = "Server.log";
    
    private static final Logger LOG =
        I18nLogger.getLogger(ServerConfigImpl.class);

    /**
     * The default is 256 * 1024 = 262144. setMaximumMessageSize rejects anything below 64 and has
     * no upper bound.
     */
    private int theMaxMessageSize = 256 * 1024; // 256Kb
    private final TimeoutsConfigImpl theTimeouts = new TimeoutsConfigImpl();
    private final ThreadsConfigImpl theThreadPools = new ThreadsConfigImpl();
    /**
     * Set in the constructor from the local host name, with a literal fallback, and replaceable
     * later through setServerName.
     */
    private String theServerName;
    /**
     * Stays null until setPersistenceDirectory is called, and getPersistenceDirectory returns it
     * unchanged, so callers see null when it was never set.
     */
    private String thePersistenceDirectory = null;
    private String theDefaultLogDirectory = DEFAULT_LOG_DIRECTORY;
    private String theConsoleMonitoredLog = DEFAULT_CONSOLE_MONITORED_LOG;
    /**
     * LinkedHashMap keeps insertion order for all three maps, so the list getters return entries
     * in the order they were added. The fallbacks in validateWebServer and validateConnectors
     * therefore pick the earliest entry.
     */
    private final Map<String, ConnectorConfig> theConnectors =
        new LinkedHashMap<>();
    private final Map<String, WebServerConfig> theWebServers =
        new LinkedHashMap<>();
    private final Map<String, PublisherConfig> thePublishers =
        new LinkedHashMap<>();
    /**
     * Built by a field initializer, which runs before the constructor body, so it receives this
     * while theServerName is still unset. theLogging and theFanOut get this only after the name
     * has been assigned.
     */
    private final AutoDeploymentConfigImpl theAutoDeployment =
        new AutoDeploymentConfigImpl(this);
    private final MultiplexerConfig theMultiplexer =
        new MultiplexerConfigImpl();
    private final GeoIpConfigImpl theGeoIp = new GeoIpConfigImpl();
    private final HooksConfigImpl theHooks = new HooksConfigImpl();
    private final ManagementConfigImpl theManagement =
        new ManagementConfigImpl();
    private final SecurityConfigImpl theSecurity = new SecurityConfigImpl();
    private final UserLibrariesConfigImpl theUserLibraries =
        new UserLibrariesConfigImpl();
    private final MimesConfigImpl theMimes = new MimesConfigImpl();
    private final StatisticsConfigImpl theStatistics =
        new StatisticsConfigImpl();
    private final ReplicationConfigImpl theReplication;
    private final LoggingConfigImpl theLogging;
    private final SelectorThreadPoolsConfigImpl theSelectorThreadConfigPools =
        new SelectorThreadPoolsConfigImpl();
    private final FanOutConfigImpl theFanOut;
    private final QueuesConfigImpl theQueues = new QueuesConfigImpl();
    private final PersistenceConfigImpl thePersistence =
        new PersistenceConfigImpl();
    private final JournalConfigImpl theJournal = new JournalConfigImpl();
    /**
     * Generated once with UUID.randomUUID and never reassigned, so each new ServerConfigImpl
     * carries its own value.
     */
    private final UUID theServerUUID;

    /**
     * Construction does not fail when the local host name cannot be resolved: UnknownHostException
     * is caught and the literal "DiffusionServer" is used instead.
     */
    public ServerConfigImpl() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            theServerName = addr.getHostName();
        } catch (UnknownHostException e) {
            theServerName = "DiffusionServer";
        }
        theReplication = new ReplicationConfigImpl();
        theLogging = new LoggingConfigImpl(this);
        theFanOut = new FanOutConfigImpl(this);
        theServerUUID = UUID.randomUUID();
    }

    /**
     * Synchronized so two lock changes can't interleave their walks over the nested objects. The
     * casts hold because addConnector, addWebServer and addPublisher are the only places that put
     * into the maps, and each inserts the matching Impl type. An entry of another type would fail
     * here with ClassCastException.
     */
    @Override
    public synchronized void setLocked(boolean locked) {
        super.setLocked(locked);
        theTimeouts.setLocked(locked);
        theThreadPools.setLocked(locked);
        for (ConnectorConfig connector : theConnectors.values()) {
            ((ConnectorConfigImpl)connector).setLocked(locked);
        }
        for (WebServerConfig webServer : theWebServers.values()) {
            ((WebServerConfigImpl)webServer).setLocked(locked);
        }
        for (PublisherConfig publisher : thePublishers.values()) {
            ((PublisherConfigImpl)publisher).setLocked(locked);
        }
        theAutoDeployment.setLocked(locked);
        theGeoIp.setLocked(locked);
        theHooks.setLocked(locked);
        theManagement.setLocked(locked);
        theSecurity.setLocked(locked);
        theUserLibraries.setLocked(locked);
        theMimes.setLocked(locked);
        theStatistics.setLocked(locked);
        theLogging.setLocked(locked);
        theSelectorThreadConfigPools.setLocked(locked);
        theFanOut.setLocked(locked);
        theQueues.setLocked(locked);
        thePersistence.setLocked(locked);
        theJournal.setLocked(locked);
    }

    @Override
    public void setPersistenceDirectory(String path) throws ConfigException {
        failIfLocked();
        thePersistenceDirectory = path;
    }

    @Override
    public String getPersistenceDirectory() {
        return thePersistenceDirectory;
    }

    @Override
    public void setMaximumMessageSize(int maxMessageSize)
        throws ConfigException {
        // The equality test runs before failIfLocked. Re-applying the current size therefore
        // returns quietly even on a locked config, and it skips the lower-bound check.
        if (maxMessageSize == theMaxMessageSize) {
            return;
        }
        failIfLocked();
        // For example, 63 throws ConfigException while 64 and Integer.MAX_VALUE are both stored.
        if (maxMessageSize < 64) {
            throw new ConfigException("Max message size is too small");
        }
        theMaxMessageSize = maxMessageSize;
    }

    @Override
    public int getMaximumMessageSize() {
        return theMaxMessageSize;
    }

    @Override
    public void setDefaultLogDirectory(String directory)
        throws ConfigException {
        failIfLocked();
        // The field stores what checkAndTrim returns, not the raw argument.
        // setConsoleMonitoredLog, setServerName and the add methods follow the same pattern.
        theDefaultLogDirectory = checkAndTrim("Default log directory", directory);
    }

    @Override
    public String getDefaultLogDirectory() {
        return theDefaultLogDirectory;
    }

    @Override
    public void setConsoleMonitoredLog(String path) throws ConfigException {
        failIfLocked();
        theConsoleMonitoredLog = checkAndTrim("Console monitored log", path);
    }

    @Override
    public String getConsoleMonitoredLog() {
        return theConsoleMonitoredLog;
    }

    @Override
    public TimeoutsConfig getTimeouts() {
        return theTimeouts;
    }

    @Override
    public ThreadsConfig getThreads() {
        return theThreadPools;
    }

    @Override
    public void setServerName(String name) throws ConfigException {
        failIfLocked();
        theServerName = checkAndTrim("Server name", name);
    }

    @Override
    public String getServerName() {
        return theServerName;
    }

    @Override
    public List<ConnectorConfig> getConnectors() {
        // Returns a new ArrayList, so adding to or removing from the list leaves theConnectors
        // untouched. The ConnectorConfig objects in it are the same instances the map holds.
        return new ArrayList<ConnectorConfig>(theConnectors.values());
    }

    @Override
    public ConnectorConfig getConnector(String name) {
        // Plain map lookup on the exact key. addConnector keys entries by the value from
        // checkAndTrim, so look up with that same form.
        return theConnectors.get(name);
    }

    @Override
    public ConnectorConfig addConnector(String name)
        throws ConfigException {
        failIfLocked();
        // The duplicate test uses the checked name, but the exception message quotes the caller's
        // original argument.
        String connectorName = checkAndTrim("Connector name", name);
        ConnectorConfig connector = theConnectors.get(connectorName);
        if (connector != null) {
            throw new ConfigException(
                "Connector " + name + " is already defined");
        }
        // Each connector is given this as its owning server config.
        connector = new ConnectorConfigImpl(this, connectorName);
        theConnectors.put(connectorName, connector);
        return connector;
    }

    @Override
    public MultiplexerConfig getMultiplexerConfiguration() {
        return theMultiplexer;
    }

    /**
     * Returns the removed connector, or null when no connector had that name.
     */
    public ConnectorConfig removeConnector(String connectorName) {
        return theConnectors.remove(connectorName);
    }

    public WebServerConfig removeWebServer(String webServerName) {
        return theWebServers.remove(webServerName);
    }

    @Override
    public List<WebServerConfig> getWebServers() {
        return new ArrayList<>(theWebServers.values());
    }

    @Override
    public WebServerConfig getWebServer(String webServerName) {
        return theWebServers.get(webServerName);
    }

    @Override
    public WebServerConfig addWebServer(String name) throws ConfigException {
        failIfLocked();
        String webServerName = checkAndTrim("Web Server name", name);
        // Same duplicate rule as addConnector, but the new web server is created without a
        // reference to this.
        WebServerConfig webServer = theWebServers.get(webServerName);
        if (webServer != null) {
            throw new ConfigException(
                "Web Server " + name + " is already defined");
        }
        webServer = new WebServerConfigImpl(webServerName);
        theWebServers.put(webServerName, webServer);
        return webServer;
    }

    @Override
    public List<PublisherConfig> getPublishers() {
        return new ArrayList<>(thePublishers.values());
    }

    @Override
    public PublisherConfig getPublisher(String publisherName) {
        return thePublishers.get(publisherName);
    }

    @Override
    public PublisherConfig addPublisher(String name, String className)
        throws ConfigException {
        // className is handed to PublisherConfigImpl without any check in this method.
        String publisherName = checkAndTrim("Publisher name", name);
        PublisherConfig publisher = thePublishers.get(publisherName);
        if (publisher != null) {
            throw new ConfigException(
                "Publisher " + name + " is already defined");
        }
        publisher = new PublisherConfigImpl(this, publisherName, className);
        thePublishers.put(publisherName, publisher);
        return publisher;
    }

    /**
     * Remove the publisher definition with the given name.
     *
     * @param publisherName the publisher name
     * @return the publisher config, or null
     */
    public PublisherConfig removePublisher(String publisherName) {
        // Returns the removed entry, or null when none matched, following Map.remove.
        return thePublishers.remove(publisherName);
    }

    @Override
    public AutoDeploymentConfig getAutoDeployment() {
        return theAutoDeployment;
    }

    @Override
    public SecurityConfigImpl getSecurity() {
        return theSecurity;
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

    @Override
    public ReplicationConfigImpl getReplication() {
        return theReplication;
    }

    @Override
    public LoggingConfig getLogging() {
        return theLogging;
    }

    @Override
    public SelectorThreadPoolsConfigImpl getSelectorThreadPools() {
        return theSelectorThreadConfigPools;
    }

    @Override
    public FanOutConfig getFanOut() {
        return theFanOut;
    }

    @Override
    public QueuesConfig getQueues() {
        return theQueues;
    }

    @Override
    public PersistenceConfig getPersistence() {
        return thePersistence;
    }

    @Override
    public JournalConfig getJournal() {
        return theJournal;
    }

    /**
     * Steps run in a fixed order. Queues come first so a default queue exists, then thread pools,
     * then connectors, whose default high-volume connector reuses or creates LargeQueue. The
     * multiplexer cap runs before validateServiceThreads, so the warning reads the capped size.
     */
    public void validate(LicenceQuery licenceQuery) throws ConfigException {
        validateQueues();
        validateThreadPools();
        validateConnectors();
        // The multiplexer count is capped only when the licence reports its CPU limit as exceeded.
        // Otherwise the configured size is kept.
        if (licenceQuery.isCPULimitExceeded()) {
            licenceConstrainMultiplexers(licenceQuery.getCpuCores());
        }
        // The service-thread warning is skipped when the diffusion.disable_service_threads_warning
        // boolean system property is set.
        if (!ConfigurationUtils
                .getBooleanSystemProperty("diffusion.disable_service_threads_warning")) {
            validateServiceThreads();
        }
    }

    @Override
    public UUID getServerUUID() {
        return theServerUUID;
    }

    private void validateQueues() throws ConfigException {

        // With no queues at all, two are added. DefaultQueue, depth 1000, becomes the default.
        // LargeQueue, depth 100000, is the one the default high-volume connector refers to.
        QueuesConfig queues = getQueues();
        if (queues.getQueues().isEmpty()) {

            LOG.warn("QUEUES_CONFIGURING_DEFAULT_QUEUE", "DefaultQueue");
            queues.addQueue("DefaultQueue").setMaximumDepth(1000);
            queues.setDefaultQueue("DefaultQueue");

            LOG.warn("QUEUES_CONFIGURING_DEFAULT_QUEUE", "LargeQueue");
            queues.addQueue("LargeQueue").setMaximumDepth(100000);
        }

        // get(0) relies on the list being non-empty at this point, either from the caller's
        // definitions or from the defaults just added.
        String firstQueueName = queues.getQueues().get(0).getName();
        String defaultQueueName = queues.getDefaultQueue();
        // Two repairs follow, each logged as a warning. A missing default name becomes the first
        // queue's name, and after that the lookup below succeeds. A default name with no matching
        // queue is also replaced by the first queue. For example, queues [A, B] with default "X"
        // end up with default A.
        if (defaultQueueName == null) {
            LOG.warn("QUEUES_NO_DEFAULT_QUEUE_DEFINITION", firstQueueName);
            queues.setDefaultQueue(firstQueueName);
            defaultQueueName = firstQueueName;
        }

        QueueConfig defaultQueue = queues.getQueue(defaultQueueName);
        if (defaultQueue == null) {
            LOG.warn(
                    "QUEUES_NO_DEFAULT_QUEUE_CONFIGURATION",
                    defaultQueueName,
                    firstQueueName);
            queues.setDefaultQueue(firstQueueName);
        }
    }

    /**
     * With no pools, creates InboundThreadPool with 6 threads and queue size 100000; otherwise it
     * falls back to the first pool in insertion order. That pool becomes the inbound pool only
     * when none is set. A name already set is kept, since ThreadsConfigImpl.setInboundPool accepts
     * only existing pools.
     */
    private void validateThreadPools() throws ConfigException {
        ThreadsConfig threadPools = getThreads();
        List<ThreadPoolConfig> pools = threadPools.getPools();
        String poolName;
        if (pools.isEmpty()) {
            poolName = "InboundThreadPool";
            ThreadPoolConfig threadPool = threadPools.addPool(poolName);
            threadPool.setSize(6);
            threadPool.setQueueSize(100000);
            LOG.warn("DIFFUSION_CREATING_DEFAULT_THREADPOOL", poolName);
        } else {
            poolName = pools.get(0).getName();
        }

        String inboundPoolName = threadPools.getInboundPool();
        if (inboundPoolName == null) {
            LOG.warn("DIFFUSION_NO_INBOUND_THREADPOOL", poolName);
            threadPools.setInboundPool(poolName);
        }
    }

    /**
     * Takes the smaller of the configured size and the licensed cores. For example, 8 multiplexers
     * with 4 licensed cores becomes 4, while 2 with 4 stays 2. setSize is called even when the
     * value does not change.
     */
    private void licenceConstrainMultiplexers(int licensedCores)
        throws ConfigException {
        int multiplexers = getMultiplexerConfiguration().getSize();
        int size = (multiplexers <= licensedCores ? multiplexers : licensedCores);
        theMultiplexer.setSize(size);
    }
    

    /**
     * Creates the default connectors when none are configured, otherwise
     * makes sure that each connector refers to an existing selector thread
     * pool.
     */
    private void validateConnectors() throws ConfigException {
        List<ConnectorConfig> connectors = getConnectors();
        if (connectors.isEmpty()) {
            // The 8080 and 8090 here are log arguments only. This class sets port 8090 on the
            // high-volume connector but leaves the client connector's port at whatever
            // ConnectorConfigImpl starts with.
            LOG.warn("DIFFUSION_CREATING_DEFAULT_CONNECTOR",
                Integer.valueOf(8080),
                Integer.valueOf(8090));
            // The web server is resolved first because both default connectors are attached to it
            // by name.
            String webServerName = validateWebServer();
            addDefaultClientConnector(webServerName);
            addDefaultHighVolumeConnector(webServerName);
        } else {
            SelectorThreadPoolsConfig selectorThreadPools =
                getSelectorThreadPools();
            
            for (ConnectorConfig connector : connectors) {
                
                String selectorThreadPool =
                    connector.getSelectorThreadPoolDefinition();
                // A null pool name is left alone. Only a name with no matching selector pool is
                // replaced with the default pool, after a warning that names both the pool and the
                // connector.
                if (selectorThreadPool != null &&
                    selectorThreadPools.getPool(selectorThreadPool) == null) {
                    String connectorName = connector.getName();
                    LOG.warn("DIFFUSION_CONNECTOR_SELECTOR_THREAD_POOL_NOT_FOUND",
                        selectorThreadPool, connectorName);
                    connector.setSelectorThreadPoolDefinition(
                        selectorThreadPools.getDefaultPool());
                }
            }
        }
    }
    /**
     * Only logs and never changes settings. For example, 4 multiplexers plus 2 selector threads on
     * a machine reporting 4 processors gives 6 > 4, and the three counts are logged.
     */
    private void validateServiceThreads() {
        int cores = Runtime.getRuntime().availableProcessors();
        int multiplexers = getMultiplexerConfiguration().getSize();
        int selectors = getSelectorThreadPools().getSelectorThreadCount();
        if (multiplexers + selectors > cores) {
            LOG.warn("DIFFUSION_TOO_MANY_SERVICE_THREADS", 
                new Object[] {multiplexers, selectors, cores});
        }
    }

    /**
     * With no web servers, creates one named "default". It holds a client service "client" with
     * debug on and CORS origin pattern ".*", plus an HTTP service using the PrometheusService
     * class for paths matching "^/rest/.*", and the method returns its name. Otherwise it returns
     * the first web server's name and changes nothing.
     */
    private String validateWebServer() throws ConfigException {
        List<WebServerConfig> webServers = getWebServers();
        if (webServers.isEmpty()) {
            
            String name = "default";
            
            WebServerConfig webServer = addWebServer(name); 
            ClientServiceConfig clientService =
                webServer.setClientService("client");
            clientService.setDebug(true);
            clientService.setCORSOrigin(".*");
            
            // Add the Prometheus service
            webServer.addHTTPService("prometheus-service",
                "com.dortaria.diffusion.service.PrometheusService",
                "^/rest/.*");

            LOG.warn("DIFFUSION_CREATING_DEFAULT_WEBSERVER",
                "default");

            return "default";
        } else {
            return webServers.get(0).getName();
        }
    }

    private void addDefaultClientConnector(String webServerName)
        throws ConfigException {

        // addConnector throws ConfigException if this name already exists. validateConnectors
        // calls this only when the connector map is empty, so the name is free then.
        ConnectorConfig config = addConnector("Client Connector");

        config.setWebServer(webServerName);

        // Both default connectors use system ping frequency 90000.
        config.setSystemPingFrequency(90000L);

    }

    private void addDefaultHighVolumeConnector(String webServerName)
        throws ConfigException {

        ConnectorConfig config = addConnector("High Volume Connector");

        // Listen on a high volume port
        config.setPort(8090);

        QueuesConfig queues = getQueues();
        // LargeQueue already exists when validateQueues created the default queues. If the caller
        // defined their own queues without it, it is added here with the same depth, 100000.
        QueueConfig queue = queues.getQueue("LargeQueue");
        if (queue == null) {
            queue = queues.addQueue("LargeQueue"); 
            queue.setMaximumDepth(100000);
        }

        config.setQueueDefinition("LargeQueue");

        SocketConditioningConfig sockets = config.getSocketConditioning();
        // 1024 * 1024 = 1048576 for each buffer, inside the 8 to Integer.MAX_VALUE range that
        // SocketConditioningConfigImpl checks.
        sockets.setInputBufferSize(1024 * 1024);
        sockets.setOutputBufferSize(1024 * 1024);
        
        config.setWebServer(webServerName);

        config.setSystemPingFrequency(90000L);

        // Make the session recovery buffer bigger
        config.getReconnect().setRecoveryBufferSize(10000);

    }

}
