/*
 * Reads the server XML document into a Server object through the loader and copies its settings
 * onto a ServerConfigImpl. The configure method loads the document, then calls static helpers in a
 * fixed order. Each helper reads one section of the Server object and writes into the matching
 * sub-config that serverConfig hands out. Almost every section and field is applied only when the
 * XML value is non-null, so anything absent keeps the value serverConfig already holds. Client
 * queues are the exception: they are read and applied whatever they contain. Fan-out connections
 * are built in stages, and authentication handlers are turned into small immutable config objects.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.AuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ControlAuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.FanOutConfig;
import com.dortaria.diffusion.api.config.FanOutConnectionConfig;
import com.dortaria.diffusion.api.config.GeoIpConfig;
import com.dortaria.diffusion.api.config.HooksConfig;
import com.dortaria.diffusion.api.config.MultiplexerConfig;
import com.dortaria.diffusion.api.config.PersistenceConfig;
import com.dortaria.diffusion.api.config.QueueConfig;
import com.dortaria.diffusion.api.config.QueuesConfig;
import com.dortaria.diffusion.api.config.SecurityConfig;
import com.dortaria.diffusion.api.config.SelectorThreadPoolsConfig;
import com.dortaria.diffusion.api.config.ServerAuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadsConfig;
import com.dortaria.diffusion.api.config.TimeoutsConfig;
import com.dortaria.diffusion.api.config.UserLibrariesConfig;
import com.dortaria.diffusion.api.internal.config.JournalConfigImpl;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.config.SystemAuthenticationHandlerConfigImpl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.server.AuthenticationHandlers;
import com.dortaria.diffusion.xmlproperties.server.ClientQueues;
import com.dortaria.diffusion.xmlproperties.server.ConnectionTimeouts;
import com.dortaria.diffusion.xmlproperties.server.ControlAuthenticationHandler;
import com.dortaria.diffusion.xmlproperties.server.Fanout;
import com.dortaria.diffusion.xmlproperties.server.FanoutConnection;
import com.dortaria.diffusion.xmlproperties.server.FanoutLink;
import com.dortaria.diffusion.xmlproperties.server.GeoIp;
import com.dortaria.diffusion.xmlproperties.server.Hooks;
import com.dortaria.diffusion.xmlproperties.server.Journal;
import com.dortaria.diffusion.xmlproperties.server.Multiplexer;
import com.dortaria.diffusion.xmlproperties.server.Persistence;
import com.dortaria.diffusion.xmlproperties.server.QueueDefinition;
import com.dortaria.diffusion.xmlproperties.server.Security;
import com.dortaria.diffusion.xmlproperties.server.SelectorThreadPoolDefinition;
import com.dortaria.diffusion.xmlproperties.server.SelectorThreadPools;
import com.dortaria.diffusion.xmlproperties.server.Server;
import com.dortaria.diffusion.xmlproperties.server.ServerAuthenticationHandler;
import com.dortaria.diffusion.xmlproperties.server.SystemAuthenticationHandler;
import com.dortaria.diffusion.xmlproperties.server.ThreadPoolDefinition;
import com.dortaria.diffusion.xmlproperties.server.ThreadPools;
import com.dortaria.diffusion.xmlproperties.server.UsrLib;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Applies the configuration for the Server configuration file to the server
 * config object.
 *
 */
@Immutable
final class ApplyServerConfiguration implements ApplyConfiguration.Configurator {
    /**
     * An instance field rather than a static one; the fan-out helpers are static, so configure
     * passes this logger to them as an argument.
     */
    private final Logger log =
            I18nLogger.getLogger(ApplyServerConfiguration.class);

    /**
     * Helpers run one after another and any ConfigException propagates out of this method.
     * Settings applied by earlier helpers stay on serverConfig, so a failure partway through
     * leaves it partly configured.
     */
    @Override
    public void configure(
            XmlConfigurationLoader loader,
            ServerConfigImpl serverConfig) throws ConfigException {

        Server server;
        try {
            // The loader is given the target class, the known schema type and the resource name.
            // If the resource is absent, the message is logged at debug level and the method
            // returns before any helper runs, leaving serverConfig untouched.
            server = loader.create(
                    Server.class,
                    KnownConfigurationTypes.SERVER,
                    "Server.xml");
        }
        catch (MissingResourceException e) {
            log.debug(e.getMessage());
            return;
        }

        // Each helper reads its own section of the Server object and writes to its own sub-config.
        // Fan-out is the only helper that logs, which is why it alone takes the logger.
        configureServerName(serverConfig, server);
        configureMaxMessageSize(serverConfig, server);
        configurePersistenceDirectory(serverConfig, server);
        configureGeoIp(serverConfig, server);
        configureHooks(serverConfig, server);
        configureQueues(serverConfig, server);
        configureSecurity(serverConfig, server);
        configureThreadPools(serverConfig, server);
        configureTimeouts(serverConfig, server);
        configureUserLibraries(serverConfig, server);
        configureMultiplexer(serverConfig, server);
        configureSelectors(serverConfig, server);
        configureFanOut(log, serverConfig, server);
        configurePersistence(serverConfig, server);
        configureJournal(serverConfig, server);
        configureLogs(serverConfig, server);
    }

    /**
     * Both a null and an empty name are ignored, so an empty element cannot clear a name that is
     * already configured.
     */
    private static void configureServerName(
            ServerConfigImpl serverConfig,
            Server server) throws ConfigException {

        String serverName = server.getServerName();
        if (serverName != null && !serverName.isEmpty()) {
            serverConfig.setServerName(serverName);
        }
    }

    private static void configureMaxMessageSize(
            ServerConfigImpl serverConfig,
            Server server) throws ConfigException {

        // The XML value is passed as the fallback to the lookup of the diffusion.max.message.size
        // system property. A null result, where neither source gives a value, leaves the existing
        // maximum in place.
        Integer maxMessageSize = ConfigurationUtils.getIntegerSystemProperty(
                "diffusion.max.message.size",
                server.getMaxMessageSize());
        if (maxMessageSize != null) {
            serverConfig.setMaximumMessageSize(maxMessageSize);
        }
    }

    private static void configurePersistenceDirectory(
            ServerConfigImpl serverConfig,
            Server server) throws ConfigException {
        // Unlike the server name, only null is filtered here, so an empty string from the XML is
        // applied as it stands.
        String dirPath = server.getPersistenceDirectory();
        if (dirPath != null) {
            serverConfig.setPersistenceDirectory(dirPath);
        }
    }

    private static void configureGeoIp(
            ServerConfigImpl serverConfig,
            Server server) throws ConfigException {

        GeoIp geoIp = server.getGeoIp();
        if (geoIp != null) {
            final GeoIpConfig config = serverConfig.getGeoIp();
            // Whenever the GeoIp element is present, the enabled flag is always written, even when
            // no file name is given. The file name is only replaced when one is supplied.
            config.setEnabled(geoIp.isEnabled());
            String fileName = geoIp.getFileName();
            if (fileName != null) {
                config.setFileName(fileName);
            }
        }
    }

    private static void configureHooks(
            ServerConfigImpl serverConfig,
            Server server) throws ConfigException {

        Hooks hooks = server.getHooks();
        if (hooks != null) {
            final HooksConfig config = serverConfig.getHooks();
            // The startup and shutdown hooks are independent: either one can be set without the
            // other.
            String startupHook = hooks.getStartupHook();
            if (startupHook != null) {
                config.setStartupHook(startupHook);
            }
            String shutdownHook = hooks.getShutdownHook();
            if (shutdownHook != null) {
                config.setShutdownHook(shutdownHook);
            }
        }
    }

    private static void configureQueues(
            ServerConfigImpl serverConfig,
            Server server) throws ConfigException {

        // There is no null check on the client queues section, so this helper assumes the loaded
        // Server object always carries one.
        ClientQueues xmlQueues = server.getClientQueues();
        QueuesConfig queuesConfig = serverConfig.getQueues();

        // Every queue is added before the default is named. The default is then set
        // unconditionally, so a null default name from the XML is passed straight to
        // setDefaultQueue.
        for (QueueDefinition xmlQueue : xmlQueues.getQueueDefinitions()) {
            configureQueue(queuesConfig, xmlQueue);
        }

        String queueDefinition = xmlQueues.getDefaultQueueDefinition();
        queuesConfig.setDefaultQueue(queueDefinition);
    }

    private static void configureQueue(
            QueuesConfig queuesConfig,
            QueueDefinition xmlQueue) throws ConfigException {

        // addQueue registers the queue under its name and returns the config to fill. Conflation,
        // maximum depth and maximum bytes are always written from the XML. The two thresholds are
        // written only when present.
        QueueConfig config = queuesConfig.addQueue(xmlQueue.getName());
        boolean isConflates = xmlQueue.isConflates();
        config.setConflates(isConflates);
        Integer lowerThreshold = xmlQueue.getLowerThreshold();
        if (lowerThreshold != null) {
            config.setLowerThreshold(lowerThreshold);
        }
        int maximumDepth = xmlQueue.getMaxDepth();
        config.setMaximumDepth(maximumDepth);
        long maximumBytes = xmlQueue.getMaxBytes();
        config.setMaximumBytes(maximumBytes);
        Integer upperThreshold = xmlQueue.getUpperThreshold();
        if (upperThreshold != null) {
            config.setUpperThreshold(upperThreshold);
        }
    }

    private static void configureSecurity(
            ServerConfigImpl serverConfig,
            Server server) throws ConfigException {

        Security security = server.getSecurity();
        if (security != null) {
            final SecurityConfig config = serverConfig.getSecurity();
            AuthenticationHandlers authenticationHandlers =
                    security.getAuthenticationHandlers();
            if (authenticationHandlers != null) {
                // The XML gives one mixed list of control, server and system handler elements. The
                // new list is sized to match it and keeps the same order, so handler order in the
                // file carries over to the configuration.
                final List<Object> xmlHandlers =
                        authenticationHandlers.
                                getAuthenticationHandlersAndControlAuthenticationHandlersAndSystemAuthenticationHandlers();
                final List<AuthenticationHandlerConfig> handlers =
                        new ArrayList<AuthenticationHandlerConfig>(xmlHandlers.size());
                for (Object handler : xmlHandlers) {
                    // Dispatch is by runtime type. Any element that is neither a control nor a
                    // server handler is treated as a system handler. The assert checks this only
                    // when assertions are enabled; otherwise a different type fails at the cast
                    // with a ClassCastException.
                    if (handler instanceof ControlAuthenticationHandler) {
                        handlers.add(
                                new ControlAuthenticationHandlerConfigImpl(
                                        ((ControlAuthenticationHandler) handler)
                                                .getHandlerName()));
                    }
                    else if (handler instanceof ServerAuthenticationHandler) {
                        // The server handler is described by the class name that getClazz returns
                        // from the XML.
                        handlers.add(
                                new ServerAuthenticationHandlerConfigImpl(
                                        ((ServerAuthenticationHandler) handler)
                                                .getClazz()));
                    }
                    else {
                        assert handler instanceof SystemAuthenticationHandler;
                        handlers.add(
                                new SystemAuthenticationHandlerConfigImpl(
                                        ((SystemAuthenticationHandler) handler)
                                                .getHashScheme()));
                    }
                }
                // The whole handler list is replaced, not merged. An authentication-handlers
                // element with no children therefore installs an empty list.
                config.setAuthenticationHandlers(handlers);
            }
        }
    }

    private static void configureThreadPools(
            ServerConfigImpl serverConfig,
            Server server) throws ConfigException {

        ThreadPools threadPools = server.getThreadPools();
        if (threadPools != null) {
            final ThreadsConfig config = serverConfig.getThreads();
            // Pools are registered first, and only then is the inbound pool chosen by name.
            for (ThreadPoolDefinition pool :
                    threadPools.getThreadPoolDefinitions()) {
                configureThreadPool(pool, config);
            }
            String inbound = threadPools.getInbound();
            if (inbound != null) {
                config.setInboundPool(inbound);
            }
            // The background pool size and the writer selector count are each applied only when
            // present in the XML.
            Integer backgroundPoolSize =
                    threadPools.getBackgroundThreadSize();
            if (backgroundPoolSize != null) {
                config.setBackgroundPoolSize(backgroundPoolSize);
            }
            Integer writerSelectors = threadPools.getWriterSelectors();
            if (writerSelectors != null) {
                config.setWriterSelectors(writerSelectors);
            }
        }
    }

    private static void configureThreadPool(
            ThreadPoolDefinition threadPool,
            ThreadsConfig poolsConfig) throws ConfigException {

        // addPool creates the pool entry under its name. Size and queue size are then applied only
        // when present, so an unspecified value keeps whatever the new pool config starts with.
        final ThreadPoolConfig config =
                poolsConfig.addPool(threadPool.getName());
        Integer size = threadPool.getSize();
        if (size != null) {
            config.setSize(size);
        }
        Integer queueSize = threadPool.getQueueSize();
        if (queueSize != null) {
            config.setQueueSize(queueSize);
        }
    }

    private static void configureTimeouts(
            ServerConfigImpl serverConfig,
            Server server) throws ConfigException {

        ConnectionTimeouts xmlTimeouts = server.getConnectionTimeouts();
        if (xmlTimeouts != null) {
            final TimeoutsConfig config = serverConfig.getTimeouts();
            // Both timeouts are Long values and are passed to the timeouts config without
            // narrowing, unlike the fan-out timeouts further down.
            Long connectionTimeout = xmlTimeouts.getConnectionTimeout();
            if (connectionTimeout != null) {
                config.setConnectionTimeout(connectionTimeout);
            }
            Long writeTimeout = xmlTimeouts.getWriteTimeout();
            if (writeTimeout != null) {
                config.setWriteTimeout(writeTimeout);
            }
        }
    }

    private static void configureUserLibraries(
            ServerConfigImpl serverConfig,
            Server server) throws ConfigException {

        UsrLib xmlConfig = server.getUsrLib();
        if (xmlConfig != null) {
            final UserLibrariesConfig config = serverConfig.getUserLibraries();
            // Directories are added one by one in XML order; nothing here removes directories
            // already in the config.
            for (String directory : xmlConfig.getDirectories()) {
                config.addDirectory(directory);
            }
        }
    }

    private static void configureMultiplexer(
            ServerConfigImpl serverConfig,
            Server server) throws ConfigException {

        Multiplexer xmlConfig = server.getMultiplexer();
        if (xmlConfig != null) {
            // Each of the four multiplexer settings is applied only when present, so a partial
            // element overrides just the values it names.
            final MultiplexerConfig config =
                    serverConfig.getMultiplexerConfiguration();
            Integer size = xmlConfig.getSize();
            if (size != null) {
                config.setSize(size);
            }
            Long latencyWarning = xmlConfig.getLatencyWarning();
            if (latencyWarning != null) {
                config.setLatencyWarning(latencyWarning);
            }
            Long monitorPeriod = xmlConfig.getMonitorPeriod();
            if (monitorPeriod != null) {
                config.setMonitorPeriod(monitorPeriod);
            }
            Integer maxEventQueueSize = xmlConfig.getMaxEventQueueSize();
            if (maxEventQueueSize != null) {
                config.setMaximumEventQueueSize(maxEventQueueSize);
            }
        }
    }

    private static void configureSelectors(
            ServerConfigImpl serverConfig,
            Server server) throws ConfigException {

        SelectorThreadPools selectorThreads =
                server.getSelectorThreadPools();
        if (null != selectorThreads) {
            final SelectorThreadPoolsConfig selectorConfig =
                    serverConfig.getSelectorThreadPools();

            for (SelectorThreadPoolDefinition poolDefinition :
                    selectorThreads.getSelectorThreadPoolDefinitions()) {
                // Each selector pool is added with the name and size taken straight from the XML,
                // with no null filtering on the size.
                selectorConfig.addPool(
                        poolDefinition.getName(),
                        poolDefinition.getSize());
            }

            // The default selector pool is named only after all pools have been added.
            String defaultPoolName = selectorThreads.getDefault();
            if (defaultPoolName != null) {
                selectorConfig.setDefaultSelectorThreadPool(defaultPoolName);
            }
        }
    }

    private static void configureFanOut(
            Logger log,
            ServerConfigImpl serverConfig,
            Server server) throws ConfigException {
        final Fanout fanout = server.getFanout();
        if (fanout != null) {
            // The warning uses an i18n message key followed by its arguments, the element path and
            // the file name. It is logged once per load when the fan-out element is present,
            // before any connection is processed.
            log.warn(
                    "XMLPROPERTIES_DEPRECATED_ELEMENT",
                    "server.fanout",
                    "Server");
            final FanOutConfig config = serverConfig.getFanOut();
            for (FanoutConnection connection : fanout.getConnections()) {
                configureFanOutConnection(log, config, connection);
            }
        }
    }

    private static void configureFanOutConnection(
            Logger log,
            FanOutConfig config,
            FanoutConnection connection) throws ConfigException {
        String url = connection.getUrl();
        String connectionName = connection.getName();
        if (connectionName == null
                || ApplyConnectorsConfiguration.isBlank(connectionName)) {
            log.warn("FANOUT_CONFIGURATION_CONNECTION_NOT_NAMED", url);
            connectionName = url;
        }
        // The connection must be added first: every later stage writes to the returned config, and
        // the link stage reads its name for warnings. Links are configured last, after the
        // options, network and recovery settings.
        final FanOutConnectionConfig connectionConfig = config.addConnection(connectionName, url);
        configureFanOutConnectionOptions(connection, connectionConfig);
        configureFanOutConnectionNetworkOptions(connection, connectionConfig);
        configureFanOutConnectionRecovery(connection, connectionConfig);

        configureFanoutLinks(log, connection, connectionConfig);
    }

    private static void configureFanOutConnectionRecovery(FanoutConnection connection,
            final FanOutConnectionConfig connectionConfig) throws ConfigException {
        // The XML gives a Long but the setter takes an int, so values above Integer.MAX_VALUE are
        // rejected. For example, 2147483648 raises "Invalid retry delay", while 2147483647 is
        // accepted. The double cast first unboxes the Long, then narrows it.
        Long retryDelay = connection.getRetryDelay();
        if (retryDelay != null) {
            if(retryDelay > Integer.MAX_VALUE) {
                throw new ConfigException("Invalid retry delay");
            }
            connectionConfig.setRetryDelay((int) (long) retryDelay);
        }

        // The queue size and the recovery buffer size are already Integer values, so they are
        // applied without a range check.
        Integer maximumQueueSize = connection.getMaximumQueueSize();
        if (maximumQueueSize != null) {
            connectionConfig.setMaximumQueueSize(maximumQueueSize);
        }

        // This uses the same guard and narrowing as the retry delay, with its own error message.
        Long reconnectTimeout = connection.getReconnectTimeout();
        if (reconnectTimeout != null) {
            if(reconnectTimeout > Integer.MAX_VALUE) {
                throw new ConfigException("Invalid reconnect timeout");
            }
            connectionConfig.setReconnectTimeout((int) (long) reconnectTimeout);
        }

        Integer recoveryBufferSize = connection.getRecoveryBufferSize();
        if (recoveryBufferSize != null) {
            connectionConfig.setRecoveryBufferSize(recoveryBufferSize);
        }
    }

    private static void configureFanOutConnectionOptions(FanoutConnection connection,
            final FanOutConnectionConfig connectionConfig) throws ConfigException {
        // Credentials are copied only when present, so a connection without a principal or
        // password keeps the defaults of the connection config.
        String principal = connection.getPrincipal();
        if (principal != null) {
            connectionConfig.setPrincipal(principal);
        }

        String password = connection.getPassword();
        if (password != null) {
            connectionConfig.setPassword(password);
        }
    }

    private static void configureFanOutConnectionNetworkOptions(FanoutConnection connection,
            final FanOutConnectionConfig connectionConfig) throws ConfigException {

        // The connection and write timeouts use the same upper-bound guard before narrowing to
        // int. Each has its own message, so the failing setting can be identified.
        Long connectTimeout = connection.getConnectionTimeout();
        if (connectTimeout != null) {
            if(connectTimeout > Integer.MAX_VALUE) {
                throw new ConfigException("Invalid connection timeout");
            }
            connectionConfig.setConnectionTimeout((int) (long) connectTimeout);
        }

        Long writeTimeout = connection.getWriteTimeout();
        if (writeTimeout != null) {
            if(writeTimeout > Integer.MAX_VALUE) {
                throw new ConfigException("Invalid write timeout");
            }
            connectionConfig.setWriteTimeout((int) (long) writeTimeout);
        }

        // The buffer sizes are Integer values in the XML and are applied unchanged when present.
        Integer inputBufferSize = connection.getInputBufferSize();
        if (inputBufferSize != null) {
            connectionConfig.setInputBufferSize(inputBufferSize);
        }

        Integer outputBufferSize = connection.getOutputBufferSize();
        if (outputBufferSize != null) {
            connectionConfig.setOutputBufferSize(outputBufferSize);
        }
    }

    private static void configureFanoutLinks(
            Logger log,
            FanoutConnection connection,
            final FanOutConnectionConfig connectionConfig) throws ConfigException {
        for (FanoutLink link : connection.getLinks()) {
            String selector = link.getSelector();
            String linkName = link.getName();
            // A null or blank link name falls back to the selector. The warning includes the name
            // of the owning connection, taken from the config that was already registered. For
            // example, an unnamed link with selector "a/b" is added as "a/b".
            if (linkName == null
                    || ApplyConnectorsConfiguration.isBlank(linkName)) {
                String configuredConnectorName = connectionConfig.getName();
                log.warn(
                        "FANOUT_CONFIGURATION_LINK_NOT_NAMED",
                        configuredConnectorName,
                        selector);
                linkName = selector;
            }
            connectionConfig.addLink(linkName, link.getSelector());
        }
    }

    private static void configurePersistence(
            ServerConfigImpl serverConfig,
            Server server) throws ConfigException {
        // When the element is absent the persistence config is left as is. When it is present,
        // only the enabled flag is applied.
        Persistence persistence = server.getPersistence();
        if (persistence == null) {
            return;
        }
        PersistenceConfig config = serverConfig.getPersistence();
        config.setEnabled(persistence.isEnabled());
    }

    private static void configureJournal(
            ServerConfigImpl serverConfig,
            Server server) throws ConfigException {
        Journal journal = server.getJournal();

        if (journal == null) {
            return;
        }

        // The cast assumes that serverConfig hands out a JournalConfigImpl; another implementation
        // would fail here with a ClassCastException. The enabled flag is always set when the
        // element is present; the directory, file and session properties are set only when given.
        final JournalConfigImpl config = (JournalConfigImpl) serverConfig.getJournal();
        config.setEnabled(journal.isEnabled());

        String directory = journal.getConfigDirectory();
        if (directory != null) {
            config.setConfigDirectory(directory);
        }

        String file = journal.getConfigFile();
        if (file != null) {
            config.setConfigFile(file);
        }

        String sessionProperties = journal.getSessionProperties();
        if (sessionProperties != null) {
            config.setSessionProperties(sessionProperties);
        }
    }

    private static void configureLogs(
            ServerConfigImpl serverConfig,
            Server server) throws ConfigException {
        // Both log settings sit directly on the Server element and are applied only when non-null.
        String defaultLogDirectory = server.getDefaultLogDirectory();
        if (defaultLogDirectory != null) {
            serverConfig.setDefaultLogDirectory(defaultLogDirectory);
        }
        String consoleMonitoredLog = server.getConsoleMonitoredLog();
        if (consoleMonitoredLog != null) {
            serverConfig.setConsoleMonitoredLog(consoleMonitoredLog);
        }
    }

    /**
     * An immutable holder for the handler name of a control authentication handler element, used
     * in the handler list built by configureSecurity.
     */
    private static final class ControlAuthenticationHandlerConfigImpl
            implements ControlAuthenticationHandlerConfig {
        private final String handlerName;

        ControlAuthenticationHandlerConfigImpl(String handlerName) {
            this.handlerName = handlerName;
        }

        @Override
        public String getHandlerName() {
            return handlerName;
        }
    }

    /**
     * An immutable holder for the class name of a server authentication handler, filled from the
     * element's getClazz value.
     */
    private static final class ServerAuthenticationHandlerConfigImpl
            implements ServerAuthenticationHandlerConfig {
        private final String className;

        ServerAuthenticationHandlerConfigImpl(String className) {
            this.className = className;
        }

        @Override
        public String getClassName() {
            return className;
        }
    }
}
