/*
 * Reads the server configuration resource through the loader and copies each value it holds onto a
 * ServerConfigImpl. Any setting whose element or attribute is absent keeps the value the config
 * object already has. configure loads the XML model once, applies the scalar server settings and
 * the bootstrap locations, then passes the same model and config to one private method per
 * section, in a fixed sequence. Each section method does nothing when its element is missing;
 * otherwise it fetches the matching sub-config and sets only the non-null fields. Named
 * definitions such as queues, thread pools and multiplexers are added first, and the default name
 * for each group is set afterwards.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.AuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.AutoDeploymentConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConflationConfig;
import com.dortaria.diffusion.api.config.ConflationPolicyConfig.Mode;
import com.dortaria.diffusion.api.config.ControlAuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.FormattingConfig;
import com.dortaria.diffusion.api.config.GeoIpConfig;
import com.dortaria.diffusion.api.config.HooksConfig;
import com.dortaria.diffusion.api.config.MultiplexerConfig;
import com.dortaria.diffusion.api.config.MultiplexerConfig.LoadBalancer;
import com.dortaria.diffusion.api.config.QueueConfig;
import com.dortaria.diffusion.api.config.QueuesConfig;
import com.dortaria.diffusion.api.config.SecurityConfig;
import com.dortaria.diffusion.api.config.ServerAuthenticationHandlerConfig;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadsConfig;
import com.dortaria.diffusion.api.config.TimeoutsConfig;
import com.dortaria.diffusion.api.config.UserLibrariesConfig;
import com.dortaria.diffusion.api.config.WhoIsConfig;
import com.dortaria.diffusion.api.config.WriteSelectorConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.licence.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.xmlproperties.MissingResourceException;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;
import com.dortaria.diffusion.xmlproperties.builtinschemas.KnownConfigurationTypes;
import com.dortaria.diffusion.xmlproperties.server.AuthenticationHandlers;
import com.dortaria.diffusion.xmlproperties.server.AutoDeployment;
import com.dortaria.diffusion.xmlproperties.server.ClientQueues;
import com.dortaria.diffusion.xmlproperties.server.Conflation;
import com.dortaria.diffusion.xmlproperties.server.ConflationPolicyDefinition;
import com.dortaria.diffusion.xmlproperties.server.ConnectionTimeouts;
import com.dortaria.diffusion.xmlproperties.server.ControlAuthenticationHandler;
import com.dortaria.diffusion.xmlproperties.server.DateFormats;
import com.dortaria.diffusion.xmlproperties.server.GeoIp;
import com.dortaria.diffusion.xmlproperties.server.Hooks;
import com.dortaria.diffusion.xmlproperties.server.MultiplexerDefinition;
import com.dortaria.diffusion.xmlproperties.server.Multiplexers;
import com.dortaria.diffusion.xmlproperties.server.QueueDefinition;
import com.dortaria.diffusion.xmlproperties.server.Security;
import com.dortaria.diffusion.xmlproperties.server.Server;
import com.dortaria.diffusion.xmlproperties.server.ServerAuthenticationHandler;
import com.dortaria.diffusion.xmlproperties.server.ThreadPoolDefinition;
import com.dortaria.diffusion.xmlproperties.server.ThreadPoolListener;
import com.dortaria.diffusion.xmlproperties.server.ThreadPools;
import com.dortaria.diffusion.xmlproperties.server.TopicConflation;
import com.dortaria.diffusion.xmlproperties.server.UsrLib;
import com.dortaria.diffusion.xmlproperties.server.WhoisCacheDefinition;
import com.dortaria.diffusion.xmlproperties.server.WhoisDefinition;
import com.dortaria.diffusion.xmlproperties.server.WriteSelectors;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies configuration in Server.xml
 */
@Immutable
final class ApplyServerConfiguration implements ApplyConfiguration.Configurator {

    /**
     * The logger is the only field and it is final, so an instance carries no mutable state. It is
     * used for the debug message when the resource is absent and for the thread pool deprecation
     * warning.
     */
    private final Logger log = LoggerFactory.getLogger(ApplyServerConfiguration.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void configure(
        final XmlConfigurationLoader loader,
        final ServerConfigImpl server,
        final BootstrapConfig bootstrapConfig)
        throws ConfigException {

        // Declared final outside the try so that it is assigned only when create succeeds. Because
        // the catch returns, every later line sees a loaded model.
        final Server xmlServer;
        try {
            // create binds the named resource to the Server model using the SERVER schema type. A
            // resource that cannot be found is reported as MissingResourceException and handled
            // just below.
            xmlServer = loader.create(
                Server.class,
                KnownConfigurationTypes.SERVER,
                "Server.xml");
        }
        catch (MissingResourceException e) {
            // An absent file is not an error: only its message is logged at debug level and the
            // method returns. None of the settings below, including the bootstrap locations, are
            // then applied to the server config.
            log.debug(e.getMessage());
            return;
        }

        // if not null, set it
        String serverName = xmlServer.getServerName();
        // An empty name is treated like a missing one, so an empty string never overwrites the
        // existing server name.
        if (serverName != null && !serverName.isEmpty()) {
            server.setServerName(serverName);
        }

        // n is reused below for the delta and load message capacities. It is reassigned from a
        // fresh getter before each null check, so one attribute's value never reaches another
        // attribute's setter.
        Integer n = xmlServer.getMaxMessageSize();
        if (n != null) {
            server.setMaximumMessageSize(n);
        }
        // A null here means the attribute was absent, so the message length size already in the
        // config is kept.
        Integer n1 = xmlServer.getMessageLengthSize();
        if (n1 != null) {
            server.setMessageLengthSize(n1);
        }

        String charset = xmlServer.getCharset();
        if (charset != null) {
            server.setCharset(charset);
        }

        // Same pattern as the maximum message size: the capacity is set only when the XML gives
        // one.
        n = xmlServer.getDefaultDeltaMessageCapacity();
        if (n != null) {
            server.setDefaultDeltaMessageCapacity(n);
        }

        n = xmlServer.getDefaultLoadMessageCapacity();
        if (n != null) {
            server.setDefaultLoadMessageCapacity(n);
        }

        // Set bootstrap properties
        server.setDiffusionHome(bootstrapConfig.getDiffusionHome());
        // The bootstrap locations are copied unconditionally, even when they are null, once the
        // file has loaded. They come from the bootstrap config, not from the XML.
        server.setConfigLocation(bootstrapConfig.getConfigLocation());
        server.setLicenseLocation(bootstrapConfig.getLicenseLocation());
        server.setPublicKeystore(bootstrapConfig.getPublicKeystore());

        // The section methods run in this fixed order. An exception thrown by any of them stops
        // the remaining sections from running, while the sections already applied stay applied.
        configureAutoDeployment(server, xmlServer);
        configureDateFormats(server, xmlServer);
        confgureGeoIp(server, xmlServer);
        configureHooks(server, xmlServer);
        configureConflation(server, xmlServer);
        configureQueues(server, xmlServer);
        configureSecurity(server, xmlServer);
        configureThreadPools(server, xmlServer);
        configureTimeouts(server, xmlServer);
        configureUserLibraries(server, xmlServer);
        configureWhoIs(server, xmlServer);
        configureMultiplexers(server, xmlServer);
        configureSelectors(server, xmlServer);
    }

    /**
     * Copies the deployment directory and scan frequency into the existing auto deployment config.
     * Either value may be left out of the XML independently.
     */
    private void configureAutoDeployment(final ServerConfigImpl serverConfig, final Server server) throws
        ConfigException {
        AutoDeployment autoDeployment = server.getAutoDeployment();
        if (autoDeployment != null) {
            AutoDeploymentConfig config = serverConfig.getAutoDeployment();

            String directory = autoDeployment.getDirectory();
            if (directory != null) {
                config.setDirectory(directory);
            }
            Long scanFrequency = autoDeployment.getScanFrequency();
            if (scanFrequency != null) {
                config.setScanFrequency(scanFrequency);
            }
        }
    }

    private void configureDateFormats(final ServerConfigImpl serverConfig, final Server server) throws
        ConfigException {
        // Each of the four patterns is set independently. For example, an element that gives only
        // a time format keeps the config's existing date, date-time and timestamp patterns.
        DateFormats dateFormats = server.getDateFormats();
        if (dateFormats != null) {
            FormattingConfig config = serverConfig.getFormatting();
            String format = dateFormats.getDate();
            if (format != null) {
                config.setDateFormat(format);
            }

            String dateTime = dateFormats.getDateTime();
            if (dateTime != null) {
                config.setDateTimeFormat(dateTime);
            }

            String time = dateFormats.getTime();
            if (time != null) {
                config.setTimeFormat(time);
            }

            String timestamp = dateFormats.getTimestamp();
            if (timestamp != null) {
                config.setTimestampFormat(timestamp);
            }
        }
    }

    private void confgureGeoIp(final ServerConfigImpl serverConfig, final Server server) throws
        ConfigException {
        // When the element exists, enabled is set from isEnabled with no null check, unlike the
        // other fields in this class. The file name is set only when it is given.
        GeoIp geoIp = server.getGeoIp();
        if (geoIp != null) {
            GeoIpConfig config = serverConfig.getGeoIp();
            config.setEnabled(geoIp.isEnabled());

            String fileName = geoIp.getFileName();
            if (fileName != null) {
                config.setFileName(fileName);
            }
        }
    }

    private void configureHooks(final ServerConfigImpl serverConfig, final Server server) throws
        ConfigException {
        // The startup and shutdown hooks are passed through as strings, and each is set only when
        // it is present.
        Hooks hooks = server.getHooks();
        if (hooks != null) {
            HooksConfig config = serverConfig.getHooks();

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

    private void configureConflation(final ServerConfigImpl serverConfig, final Server server) throws
        ConfigException {
        Conflation conflation = server.getConflation();
        if (conflation != null) {
            ConflationConfig conflationConfig = serverConfig.getConflation();

            // Policies are registered first, each with its mode parsed by Mode.fromString. The
            // topic mappings and the default below refer to policies by name, and they are applied
            // only after every policy in the element has been added.
            for (ConflationPolicyDefinition xmlConfPolicy : conflation.getConflationPolicies()) {
                conflationConfig.addPolicy(
                    xmlConfPolicy.getName(),
                    Mode.fromString(xmlConfPolicy.getMode()),
                    xmlConfPolicy.getMatcher(),
                    xmlConfPolicy.getMerger());
            }

            // Each entry pairs a topic with a policy name and is applied in the order it appears
            // in the XML list.
            for (TopicConflation xmlTopicConflation : conflation.getTopicConflations()) {
                conflationConfig.setTopicPolicy(
                    xmlTopicConflation.getTopic(),
                    xmlTopicConflation.getPolicy());
            }

            String defaultConflationPolicy =
                conflation.getDefaultConflationPolicy();
            // The default policy is a name, set only when the element declares one, after all
            // policies and topic mappings are in place.
            if (defaultConflationPolicy != null) {
                conflationConfig.setDefaultPolicy(defaultConflationPolicy);
            }
        }
    }

    private void configureQueues(final ServerConfigImpl serverConfig, final Server server) throws
        ConfigException {
        ClientQueues xmlQueues = server.getClientQueues();
        if (xmlQueues != null) {
            QueuesConfig queuesConfig = serverConfig.getQueues();
            // addQueue returns the config for the named queue, and the loop then sets only the
            // attributes present on that definition. For example, a definition with a max depth of
            // 1000 and no thresholds sets only the maximum depth.
            for (QueueDefinition xmlQueue : xmlQueues.getQueueDefinitions()) {
                QueueConfig config = queuesConfig.addQueue(xmlQueue.getName());

                Boolean isAutoFragment = xmlQueue.isAutoFragment();
                if (isAutoFragment != null) {
                    config.setAutoFragments(isAutoFragment);
                }
                Boolean isConflates = xmlQueue.isConflates();
                if (isConflates != null) {
                    config.setConflates(isConflates);
                }

                Integer lowerThreshold = xmlQueue.getLowerThreshold();
                if (lowerThreshold != null) {
                    config.setLowerThreshold(lowerThreshold);
                }
                Integer maximumDepth = xmlQueue.getMaxDepth();
                if (maximumDepth != null) {
                    config.setMaximumDepth(maximumDepth);
                }
                Integer upperThreshold = xmlQueue.getUpperThreshold();
                if (upperThreshold != null) {
                    config.setUpperThreshold(upperThreshold);
                }
            }

            // The default queue name is applied after every definition in the element has been
            // added.
            String defaultQueueName = xmlQueues.getDefaultQueueDefinition();
            if (defaultQueueName != null) {
                queuesConfig.setDefaultQueue(defaultQueueName);
            }
        }
    }

    private void configureSecurity(final ServerConfigImpl serverConfig, final Server server) throws
        ConfigException {
        Security security = server.getSecurity();
        if (security != null) {
            // The authorisation handler class is set only when given. The authentication handlers
            // are handled separately below.
            SecurityConfig config = serverConfig.getSecurity();
            String authorisationHandlerClass = security
                .getAuthorisationHandlerClass();
            if (authorisationHandlerClass != null) {
                config.setAuthorisationHandlerClass(authorisationHandlerClass);
            }

            AuthenticationHandlers authenticationHandlers = security
                .getAuthenticationHandlers();
            if (authenticationHandlers != null) {
                // The list mixes two element types in document order. The loop turns each element
                // into a config value object and keeps that order in handlers.
                List<Object> xmlHandlers = authenticationHandlers
                    .getAuthenticationHandlersAndControlAuthenticationHandlers();
                // The list is sized to the XML list, but entries with a null name or class name
                // are skipped, so it can end up shorter or even empty.
                List<AuthenticationHandlerConfig> handlers = new ArrayList<>(xmlHandlers.size());
                // Only control handler names are tracked for duplicates; server handler class
                // names may repeat.
                Set<String> uniqueNames = new HashSet<>();

                for (Object handler : xmlHandlers) {
                    if (handler instanceof ControlAuthenticationHandler) {
                        String handlerName = ((ControlAuthenticationHandler) handler).getHandlerName();
                        if (handlerName != null) {
                            // add returns false for a name already seen. A second control handler
                            // with the same name, for example two named auth, fails the whole load
                            // with IllegalArgumentException before setAuthenticationHandlers runs.
                            if (!uniqueNames.add(handlerName)) {
                                throw new IllegalArgumentException(
                                    "Mutiple control authentication handlers for name '"
                                    + handlerName + "'");
                            }
                            handlers.add(new ControlAuthenticationHandlerImpl(handlerName));
                        }
                    }
                    else {
                        // Every element that is not a control handler is cast to
                        // ServerAuthenticationHandler. The assertion states this expectation and
                        // is checked only when assertions are enabled.
                        assert handler instanceof ServerAuthenticationHandler;
                        String classname = ((ServerAuthenticationHandler) handler).getClazz();
                        if (classname != null) {
                            handlers.add(new ServerAuthenticationHandlerImpl(classname));
                        }
                    }
                }

                // The handler list is replaced whenever the authentication-handlers element
                // exists, even if every entry was skipped and the list is empty.
                config.setAuthenticationHandlers(handlers);
            }
        }
    }

    /**
     * Minimal value object that carries a control handler name into the security config.
     */
    private static class ControlAuthenticationHandlerImpl
        implements ControlAuthenticationHandlerConfig {
        private final String handlerName;
        ControlAuthenticationHandlerImpl(String handerName) {
            this.handlerName = handerName;
        }
        @Override
        public String getHandlerName() {
            return handlerName;
        }
    }

    /**
     * Minimal value object that carries a server authentication handler class name into the
     * security config.
     */
    private static class ServerAuthenticationHandlerImpl
        implements ServerAuthenticationHandlerConfig {
        private final String className;
        ServerAuthenticationHandlerImpl(String className) {
            this.className= className;
        }
        @Override
        public String getClassName() {
            return className;
        }
    }

    private void configureThreadPools(final ServerConfigImpl serverConfig, final Server server) throws
        ConfigException {
        ThreadPools xmlPools = server.getThreadPools();
        if (xmlPools != null) {
            ThreadsConfig config = serverConfig.getThreads();

            // Every pool definition is added before the inbound pool name is set, so that name is
            // applied after all pools from this element exist.
            for (ThreadPoolDefinition pool : xmlPools.getThreadPoolDefinitions()) {
                configureThreadPool(pool, config);
            }

            String inbound = xmlPools.getInbound();
            if (inbound != null) {
                config.setInboundPool(inbound);
            }
            // The outbound element is deprecated. Its value is never applied, and only a warning
            // naming the element is logged. Checking isWarnEnabled first avoids looking up the
            // localised text when warnings are off.
            if (xmlPools.getOutbound() != null && log.isWarnEnabled()) {
                log.warn(
                    I18nUtils.getText("XMLPROPERTIES_DEPRECATED_ELEMENT"),
                    "thread-pools/outbound",
                    "Server");
            }
            // The background pool size is applied only when the XML gives one.
            Integer backgroundPoolSize = xmlPools
                .getBackgroundThreadSize();
            if (backgroundPoolSize != null) {
                config.setBackgroundPoolSize(backgroundPoolSize);
            }
        }
    }

    private void configureThreadPool(
        final ThreadPoolDefinition xmlPool,
        final ThreadsConfig poolsConfig)
        throws ConfigException {
        // addPool creates the named pool config that the setters below fill in. Each setter runs
        // only for a value given in the XML.
        ThreadPoolConfig config = poolsConfig.addPool(xmlPool.getName());

        ThreadPoolListener xmlListener = xmlPool.getThreadPoolListener();
        // The listener's handler class and both queue thresholds are passed together in a single
        // call whenever the listener element exists.
        if (xmlListener != null) {
            config.setThreadPoolListener(
                xmlListener.getQueueNotificationHandlerClass(),
                xmlListener.getQueueLowerThreshold(),
                xmlListener.getQueueUpperThreshold());
        }

        Integer coreSize = xmlPool.getCoreSize();
        if (coreSize != null) {
            config.setCoreSize(coreSize);
        }

        Integer maxSize = xmlPool.getMaxSize();
        if (maxSize != null) {
            config.setMaximumSize(maxSize);
        }

        Integer queueSize = xmlPool.getQueueSize();
        if (queueSize != null) {
            config.setQueueSize(queueSize);
        }

        Long keepAlive = xmlPool.getKeepAlive();
        if (keepAlive != null) {
            config.setKeepAlive(keepAlive);
        }

        Integer priority = xmlPool.getPriority();
        if (priority != null) {
            config.setPriority(priority);
        }

        String rejectionHandlerClass = xmlPool.getRejectionHandlerClass();
        if (rejectionHandlerClass != null) {
            config.setRejectionHandlerClass(rejectionHandlerClass);
        }
    }

    private void configureTimeouts(final ServerConfigImpl serverConfig, final Server server) throws
        ConfigException {
        // The connection and write timeouts are Long values, and each is set independently when
        // present.
        ConnectionTimeouts xmlTimeouts = server.getConnectionTimeouts();
        if (xmlTimeouts != null) {
            TimeoutsConfig config = serverConfig.getTimeouts();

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

    private void configureUserLibraries(final ServerConfigImpl serverConfig, final Server server) throws
        ConfigException {
        // Each directory is appended in list order. This method only adds directories and never
        // removes ones already in the config.
        UsrLib xmlConfig = server.getUsrLib();
        if (xmlConfig != null) {
            UserLibrariesConfig config = serverConfig.getUserLibraries();
            for (String directory : xmlConfig.getDirectories()) {
                config.addDirectory(directory);
            }
        }
    }

    private void configureWhoIs(final ServerConfigImpl serverConfig, final Server server) throws
        ConfigException {
        WhoisDefinition xmlConfig = server.getWhois();
        if (xmlConfig != null) {
            WhoIsConfig config = serverConfig.getWhois();

            // The presence of the element alone turns this feature on; this method reads no
            // attribute that could turn it off.
            config.setEnabled(true);

            String host = xmlConfig.getHost();
            if (host != null) {
                config.setHost(host);
            }

            Integer port = xmlConfig.getPort();
            if (port != null) {
                config.setPort(port);
            }

            String provider = xmlConfig.getProvider();
            if (provider != null) {
                config.setProvider(provider);
            }

            Integer threads = xmlConfig.getThreads();
            if (threads != null) {
                config.setThreads(threads);
            }

            // The cache settings are nested. When the cache element is absent, the maximum size,
            // retention and tidy interval all keep their existing values.
            WhoisCacheDefinition xmlCache = xmlConfig.getWhoisCache();
            if (xmlCache != null) {
                Integer cacheMaximumSize = xmlCache.getMaximum();
                if (cacheMaximumSize != null) {
                    config.setCacheMaximumSize(cacheMaximumSize);
                }

                Long retention = xmlCache.getRetention();
                if (retention != null) {
                    config.setCacheRetentionTime(retention);
                }

                Long tidyInterval = xmlCache.getTidyInterval();
                if (tidyInterval != null) {
                    config.setCacheTidyInterval(tidyInterval);
                }
            }
        }
    }

    private void configureMultiplexers(final ServerConfigImpl serverConfig, final Server server) throws
        ConfigException {
        Multiplexers xmlConfig = server.getMultiplexers();
        if (xmlConfig != null) {
            // Each definition is added through configureMultiplexer before the default is chosen.
            for (MultiplexerDefinition xmlMultiplexer
                : xmlConfig.getMultiplexerDefinitions()) {
                configureMultiplexer(serverConfig, xmlMultiplexer);
            }

            // The default multiplexer definition name is taken from the client attribute.
            String defaultMultiplexerName = xmlConfig.getClient();
            if (defaultMultiplexerName != null) {
                serverConfig.setDefaultMultiplexerDefinition(defaultMultiplexerName);
            }
        }
    }

    private void configureMultiplexer(
        final ServerConfigImpl serverConfig,
        final MultiplexerDefinition xmlConfig)
        throws ConfigException {
        // addMultiplexer on the server config returns the new multiplexer config that the setters
        // below fill in.
        MultiplexerConfig config = serverConfig.addMultiplexer(xmlConfig.getName());

        Integer size = xmlConfig.getSize();
        if (size != null) {
            config.setSize(size);
        }

        Long latencyWarning = xmlConfig.getLatencyWarning();
        if (latencyWarning != null) {
            config.setLatencyWarning(latencyWarning);
        }

        Integer threadPriority = xmlConfig.getThreadPriority();
        if (threadPriority != null) {
            config.setThreadPriority(threadPriority);
        }

        String loadBalancerName = xmlConfig.getLoadBalancer();
        if (loadBalancerName != null) {
            // A name that fromString maps to null is ignored, which leaves the load balancer
            // unchanged instead of failing the load.
            LoadBalancer loadBalancer = LoadBalancer.fromString(loadBalancerName);
            if (loadBalancer != null) {
                config.setLoadBalancer(loadBalancer);
            }
        }

        Integer maximumEventQueueSize = xmlConfig.getMaxEventQueueSize();
        if (maximumEventQueueSize != null) {
            config.setMaximumEventQueueSize(maximumEventQueueSize);
        }
    }

    private void configureSelectors(final ServerConfigImpl serverConfig, final Server server) throws
        ConfigException {
        WriteSelectors xmlConfig = server.getWriteSelectors();
        if (xmlConfig != null) {
            // Each numeric setting is applied only when its getter returns non-null, so an absent
            // attribute keeps the current selector value.
            WriteSelectorConfig config = serverConfig.getWriteSelectors();

            if (xmlConfig.getThreadPriority() != null) {
                config.setThreadPriority(xmlConfig.getThreadPriority());
            }

            if (xmlConfig.getSize() != null) {
                config.setSize(xmlConfig.getSize());
            }

            if (xmlConfig.getTimeout() != null) {
                config.setTimeout(xmlConfig.getTimeout());
            }

            String loadBalancerName = xmlConfig.getLoadBalancer();
            if (loadBalancerName != null) {
                // This uses the same rule as for multiplexers: an unrecognised name, meaning one
                // for which fromString returns null, is silently skipped.
                LoadBalancer loadBalancer = LoadBalancer.fromString(loadBalancerName);
                if (loadBalancer != null) {
                    config.setLoadBalancer(loadBalancer);
                }
            }

            if (xmlConfig.getQueueSize() != null) {
                config.setQueueSize(xmlConfig.getQueueSize());
            }
        }
    }
}
