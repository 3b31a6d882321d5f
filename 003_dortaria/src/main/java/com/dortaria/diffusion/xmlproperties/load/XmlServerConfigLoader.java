/*
 * Copies settings from an unmarshalled Server XML element into a ServerConfigImpl. load copies a
 * few top-level values and then hands each section of the element to its own private loader, in a
 * fixed order. Each loader fetches the matching sub-config from serverConfig and changes it in
 * place. A setter runs only for values present in the XML, so absent elements and attributes leave
 * the existing values untouched. Named definitions (queues, thread pools, conflation policies,
 * multiplexers) are added before any default that names one of them is set, and a few deprecated
 * elements only produce a warning.
 */
package com.dortaria.diffusion.xmlproperties.load;

import com.dortaria.diffusion.api.config.AutoDeploymentConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConflationConfig;
import com.dortaria.diffusion.api.config.ConflationPolicyConfig;
import com.dortaria.diffusion.api.config.FormattingConfig;
import com.dortaria.diffusion.api.config.GeoIpConfig;
import com.dortaria.diffusion.api.config.HooksConfig;
import com.dortaria.diffusion.api.config.MultiplexerConfig;
import com.dortaria.diffusion.api.config.QueueConfig;
import com.dortaria.diffusion.api.config.QueuesConfig;
import com.dortaria.diffusion.api.config.SecurityConfig;
import com.dortaria.diffusion.api.config.ThreadPoolConfig;
import com.dortaria.diffusion.api.config.ThreadsConfig;
import com.dortaria.diffusion.api.config.TimeoutsConfig;
import com.dortaria.diffusion.api.config.UserLibrariesConfig;
import com.dortaria.diffusion.api.config.WhoIsConfig;
import com.dortaria.diffusion.api.config.WriteSelectorConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.xmlproperties.XmlBaseProperties;
import com.dortaria.diffusion.xmlproperties.server.AutoDeployment;
import com.dortaria.diffusion.xmlproperties.server.ClientQueues;
import com.dortaria.diffusion.xmlproperties.server.Conflation;
import com.dortaria.diffusion.xmlproperties.server.ConflationPolicyDefinition;
import com.dortaria.diffusion.xmlproperties.server.ConnectionTimeouts;
import com.dortaria.diffusion.xmlproperties.server.DateFormats;
import com.dortaria.diffusion.xmlproperties.server.GeoIp;
import com.dortaria.diffusion.xmlproperties.server.Hooks;
import com.dortaria.diffusion.xmlproperties.server.MultiplexerDefinition;
import com.dortaria.diffusion.xmlproperties.server.Multiplexers;
import com.dortaria.diffusion.xmlproperties.server.QueueDefinition;
import com.dortaria.diffusion.xmlproperties.server.Security;
import com.dortaria.diffusion.xmlproperties.server.Server;
import com.dortaria.diffusion.xmlproperties.server.ThreadPoolDefinition;
import com.dortaria.diffusion.xmlproperties.server.ThreadPoolListener;
import com.dortaria.diffusion.xmlproperties.server.ThreadPools;
import com.dortaria.diffusion.xmlproperties.server.TopicConflation;
import com.dortaria.diffusion.xmlproperties.server.UsrLib;
import com.dortaria.diffusion.xmlproperties.server.WhoisCacheDefinition;
import com.dortaria.diffusion.xmlproperties.server.WhoisDefinition;
import com.dortaria.diffusion.xmlproperties.server.WriteSelectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the server element from an XML configuration file.
 */
public class XmlServerConfigLoader implements XmlConfigFileLoader {

    /**
     * Used only to report deprecated elements. Each call is guarded by isWarnEnabled, so the
     * localized message text is not looked up when warnings are off.
     */
    private static final Logger LOG = LoggerFactory.getLogger(XmlServerConfigLoader.class);

    /**
     * Writes straight into serverConfig with no rollback. If a ConfigException is thrown partway
     * through, the values and sections handled before it stay applied and the later sections are
     * skipped.
     */
    @Override
    public void load(final ServerConfigImpl serverConfig, final XmlBaseProperties xmlProperties)
        throws ConfigException {

        // With no parsed content there is nothing to copy, and serverConfig keeps every current
        // value.
        if (!xmlProperties.hasProperties()) {
            return;
        }

        // This cast requires the properties object to be a Server instance; any other type fails
        // here before anything is set.
        final Server xmlServer = (Server) xmlProperties.getProperties();

        // A null getter result means the element or attribute was absent, so the setter is skipped
        // and the existing value stays. For example, a file with only a server name leaves the
        // maximum message size as it was. The two local variables are reused for each scalar in
        // turn.
        String stringValue = xmlServer.getServerName();
        if (stringValue != null) {
            serverConfig.setServerName(stringValue);
        }
        Integer integerValue = xmlServer.getMaxMessageSize();
        if (integerValue != null) {
            serverConfig.setMaximumMessageSize(integerValue);
        }
        integerValue = xmlServer.getMessageLengthSize();
        if (integerValue != null) {
            serverConfig.setMessageLengthSize(integerValue);
        }
        stringValue = xmlServer.getCharset();
        if (stringValue != null) {
            serverConfig.setCharset(stringValue);
        }
        integerValue = xmlServer.getDefaultDeltaMessageCapacity();
        if (integerValue != null) {
            serverConfig.setDefaultDeltaMessageCapacity(integerValue);
        }
        integerValue =  xmlServer.getDefaultLoadMessageCapacity();
        if (integerValue != null) {
            serverConfig.setDefaultLoadMessageCapacity(integerValue);
        }

        // Each section loader works on a different part of serverConfig and does nothing when its
        // element is absent. An exception from one loader prevents all the loaders after it from
        // running.
        loadAutoDeployment(serverConfig, xmlServer);
        loadDateFormats(serverConfig, xmlServer);
        loadGeoIp(serverConfig, xmlServer);
        loadHooks(serverConfig, xmlServer);
        loadConflation(serverConfig, xmlServer);
        loadQueues(serverConfig, xmlServer);
        loadSecurity(serverConfig, xmlServer);
        loadThreadPools(serverConfig, xmlServer);
        loadTimeouts(serverConfig, xmlServer);
        loadUserLibraries(serverConfig, xmlServer);
        loadWhoIs(serverConfig, xmlServer);
        loadMultiplexers(serverConfig, xmlServer);
        loadSelectors(serverConfig, xmlServer);
    }

    /**
     * @param serverConfig
     *            the config object to set.
     * @param server
     *            the XML server element to read from.
     * @throws ConfigException
     *             if something goes wrong.
     */
    private void loadAutoDeployment(final ServerConfigImpl serverConfig, final Server server)
        throws ConfigException {

        // No auto-deployment element means the auto-deployment config is not touched at all.
        final AutoDeployment autoDeployment = server.getAutoDeployment();
        if (autoDeployment != null) {
            // The sub-config is taken from serverConfig and changed in place. Nothing is assigned
            // back.
            final AutoDeploymentConfig config = serverConfig.getAutoDeployment();

            final String directory = autoDeployment.getDirectory();
            if (directory != null) {
                config.setDirectory(directory);
            }

            // The scan frequency is a Long and is passed on unchanged. Any range check is left to
            // the setter.
            final Long scanFrequency = autoDeployment.getScanFrequency();
            if (scanFrequency != null) {
                config.setScanFrequency(scanFrequency);
            }
        }
    }

    /**
     * @param serverConfig
     *            the config object to set.
     * @param server
     *            the XML server element to read from.
     * @throws ConfigException
     *             if something goes wrong.
     */
    private void loadDateFormats(final ServerConfigImpl serverConfig, final Server server)
        throws ConfigException {

        final DateFormats dateFormats = server.getDateFormats();
        if (dateFormats != null) {
            // The four format strings are handed over as written. Each one is set independently,
            // so a file that gives only a time format changes only that format.
            final FormattingConfig config = serverConfig.getFormatting();

            String format = dateFormats.getDate();
            if (format != null) {
                config.setDateFormat(format);
            }

            format = dateFormats.getDateTime();
            if (format != null) {
                config.setDateTimeFormat(format);
            }

            format = dateFormats.getTime();
            if (format != null) {
                config.setTimeFormat(format);
            }

            format = dateFormats.getTimestamp();
            if (format != null) {
                config.setTimestampFormat(format);
            }
        }
    }

    /**
     * @param serverConfig
     *            the config object to set.
     * @param server
     *            the XML server element to read from.
     * @throws ConfigException
     *             if something goes wrong.
     */
    private void loadGeoIp(final ServerConfigImpl serverConfig, final Server server)
        throws ConfigException {

        final GeoIp geoIp = server.getGeoIp();
        if (geoIp != null) {
            final GeoIpConfig config = serverConfig.getGeoIp();

            // The enabled flag is copied without a null check whenever the geo-ip element exists.
            // The file name, by contrast, is set only if it is present.
            config.setEnabled(geoIp.isEnabled());
            final String fileName = geoIp.getFileName();
            if (fileName != null) {
                config.setFileName(fileName);
            }
        }
    }

    /**
     * @param serverConfig
     *            the config object to set.
     * @param server
     *            the XML server element to read from.
     * @throws ConfigException
     *             if something goes wrong.
     */
    private void loadHooks(final ServerConfigImpl serverConfig, final Server server)
        throws ConfigException {

        final Hooks hooks = server.getHooks();
        if (hooks != null) {
            final HooksConfig config = serverConfig.getHooks();

            // The hooks are stored as class-name strings. Nothing here loads or instantiates those
            // classes.
            String className = hooks.getStartupHook();
            if (className != null) {
                config.setStartupHook(className);
            }

            className = hooks.getShutdownHook();
            if (className != null) {
                config.setShutdownHook(className);
            }
        }
    }

    /**
     * @param serverConfig
     *            the config object to set.
     * @param server
     *            the XML server element to read from.
     * @throws ConfigException
     *             if something goes wrong.
     */
    private void loadConflation(final ServerConfigImpl serverConfig, final Server server)
        throws ConfigException {

        final Conflation conflation = server.getConflation();
        if (conflation != null) {
            final ConflationConfig conflationConfig = serverConfig.getConflation();

            // Policies are registered before the topic mappings and the default policy, because
            // both of those refer to a policy by name. Definitions are therefore in place before
            // any reference to them is set.
            for (final ConflationPolicyDefinition xmlConfPolicy : conflation.getConflationPolicies()) {
                loadConflationPolicy(xmlConfPolicy, conflationConfig);
            }

            for (final TopicConflation xmlTopicConflation : conflation.getTopicConflations()) {
                loadTopicConflation(xmlTopicConflation, conflationConfig);
            }

            // The default policy is set last, after every policy in this element has been added.
            final String stringValue = conflation.getDefaultConflationPolicy();
            if (stringValue != null) {
                conflationConfig.setDefaultPolicy(stringValue);
            }
        }

    }

    /**
     * @param serverConfig
     *            the config object to set.
     * @param server
     *            the XML server element to read from.
     * @throws ConfigException
     *             if something goes wrong.
     */
    private void loadQueues(final ServerConfigImpl serverConfig, final Server server)
        throws ConfigException {

        final ClientQueues xmlQueues = server.getClientQueues();
        if (xmlQueues != null) {
            final QueuesConfig queuesConfig = serverConfig.getQueues();

            // Queue definitions are added before the default queue name is set, so that name can
            // refer to a queue defined in the same element.
            for (final QueueDefinition xmlQueue : xmlQueues.getQueueDefinitions()) {
                loadQueue(xmlQueue, queuesConfig);
            }

            String stringValue = xmlQueues.getDefaultQueueDefinition();
            if (stringValue != null) {
                queuesConfig.setDefaultQueue(stringValue);
            }

            // The comparator class is read only so that a deprecation warning can be logged. Its
            // value is never stored in the config.
            stringValue = xmlQueues.getDefaultTopicMessageComparatorClass();
            if (stringValue != null && LOG.isWarnEnabled()) {
                LOG.warn(
                    I18nUtils.getText("XMLPROPERTIES_DEPRECATED_ELEMENT"),
                    "Server",
                    "default-topic-message-comparator-class");
            }
        }

    }

    private void loadQueue(final QueueDefinition xmlQueue, final QueuesConfig queuesConfig)
        throws ConfigException {

        // Creates the queue config by name and then fills in only the attributes present in the
        // XML. Whatever addQueue supplies remains in place for the rest.
        final QueueConfig config = queuesConfig.addQueue(xmlQueue.getName());

        Boolean booleanValue = xmlQueue.isAutoFragment();
        if (booleanValue != null) {
            config.setAutoFragments(booleanValue);
        }

        booleanValue = xmlQueue.isConflates();
        if (booleanValue != null) {
            config.setConflates(booleanValue);
        }

        // The thresholds and the maximum depth are set independently of one another. Any check on
        // how they relate to each other is left to the setters.
        Integer integerValue = xmlQueue.getLowerThreshold();
        if (integerValue != null) {
            config.setLowerThreshold(integerValue);
        }

        integerValue = xmlQueue.getMaxDepth();
        if (integerValue != null) {
            config.setMaximumDepth(integerValue);
        }

        integerValue = xmlQueue.getUpperThreshold();
        if (integerValue != null) {
            config.setUpperThreshold(integerValue);
        }

    }

    /**
     *
     * @param xmlPolicy
     *            the XML policy to load from
     * @param conflationConfig
     *            the conflation config to set data in
     * @throws ConfigException
     *             if values fail validation
     */
    private void loadConflationPolicy(final ConflationPolicyDefinition xmlPolicy,
        final ConflationConfig conflationConfig)
        throws ConfigException {

        // Mode.fromString turns the mode text into the enum before the policy is registered. Name,
        // matcher and merger are passed exactly as read from the XML.
        conflationConfig.addPolicy(
            xmlPolicy.getName(),
            ConflationPolicyConfig.Mode.fromString(xmlPolicy.getMode()),
            xmlPolicy.getMatcher(),
            xmlPolicy.getMerger());
    }

    /**
     *
     * @param xmlTopicConflation
     *            the XML topic conflation to load from
     * @param conflationConfig
     *            the conflation config to set data in
     * @throws ConfigException
     *             if values fail validation
     */
    private void loadTopicConflation(final TopicConflation xmlTopicConflation,
        final ConflationConfig conflationConfig)
        throws ConfigException {

        // Maps a topic to a policy by name. Topic and policy strings are passed through without a
        // null check.
        conflationConfig.setTopicPolicy(xmlTopicConflation.getTopic(), xmlTopicConflation.getPolicy());
    }

    /**
     * @param serverConfig
     *            the config object to set.
     * @param server
     *            the XML server element to read from.
     * @throws ConfigException
     *             if something goes wrong.
     */
    private void loadSecurity(final ServerConfigImpl serverConfig, final Server server)
        throws ConfigException {

        final Security xmlSecurity = server.getSecurity();
        if (xmlSecurity != null) {
            final SecurityConfig config = serverConfig.getSecurity();

            // Only the authorisation handler class name is read from the security element.
            final String stringValue = xmlSecurity.getAuthorisationHandlerClass();
            if (stringValue != null) {
                config.setAuthorisationHandlerClass(stringValue);
            }
        }

    }

    /**
     * @param serverConfig
     *            the config object to set.
     * @param server
     *            the XML server element to read from.
     * @throws ConfigException
     *             if something goes wrong.
     */
    private void loadThreadPools(final ServerConfigImpl serverConfig, final Server server)
        throws ConfigException {

        final ThreadPools xmlPools = server.getThreadPools();
        if (xmlPools != null) {
            final ThreadsConfig config = serverConfig.getThreads();

            // Pools are added before the inbound pool name is set, so that name can refer to a
            // pool defined in this element.
            for (final ThreadPoolDefinition pool : xmlPools.getThreadPoolDefinitions()) {
                loadThreadPool(pool, config);
            }

            String stringValue = xmlPools.getInbound();
            if (stringValue != null) {
                config.setInboundPool(stringValue);
            }
            // The outbound pool is only reported as deprecated; its value is discarded.
            stringValue = xmlPools.getOutbound();
            if (stringValue != null && LOG.isWarnEnabled()) {
                LOG.warn(
                    I18nUtils.getText("XMLPROPERTIES_DEPRECATED_ELEMENT"),
                    "thread-pools/outbound",
                    "Server");
            }

            Integer integerValue = xmlPools.getBackgroundThreadSize();
            if (integerValue != null) {
                config.setBackgroundPoolSize(integerValue);
            }

            // Unlike the outbound pool, a deprecated writer-selectors value is still applied after
            // the warning is logged.
            integerValue = xmlPools.getWriterSelectors();
            if (integerValue != null) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(
                        I18nUtils.getText("XMLPROPERTIES_DEPRECATED_ELEMENT"),
                        "thread-pools/writer-selectors",
                        "Server");
                }
                config.setWriterSelectors(integerValue);
            }

        }

    }

    /**
     * @param xmlPool
     *            the XML thread pool definition to read from.
     * @param poolsConfig
     *            the threads config to add the pool to.
     */
    private void loadThreadPool(final ThreadPoolDefinition xmlPool, final ThreadsConfig poolsConfig)
        throws ConfigException {

        // The pool is created by name, and its listener and sizes are then applied to the returned
        // config.
        final ThreadPoolConfig config = poolsConfig.addPool(xmlPool.getName());

        final ThreadPoolListener xmlListener = xmlPool.getThreadPoolListener();
        if (xmlListener != null) {
            // The listener's handler class and both queue thresholds are passed together in one
            // call, without checking any of them for null. The three values are only set when a
            // listener element exists.
            config.setThreadPoolListener(
                xmlListener.getQueueNotificationHandlerClass(),
                xmlListener.getQueueLowerThreshold(),
                xmlListener.getQueueUpperThreshold());
        }

        // Core size, maximum size and queue size are each set on their own, so an XML pool that
        // gives only a core size keeps whatever maximum addPool supplied.
        Integer integerValue = xmlPool.getCoreSize();
        if (integerValue != null) {
            config.setCoreSize(integerValue);
        }

        integerValue = xmlPool.getMaxSize();
        if (integerValue != null) {
            config.setMaximumSize(integerValue);
        }

        integerValue = xmlPool.getQueueSize();
        if (integerValue != null) {
            config.setQueueSize(integerValue);
        }

        // Keep-alive is the only Long among the pool attributes, and it is passed through
        // unchanged.
        final Long longValue = xmlPool.getKeepAlive();
        if (longValue != null) {
            config.setKeepAlive(longValue);
        }

        integerValue = xmlPool.getPriority();
        if (integerValue != null) {
            config.setPriority(integerValue);
        }

        // The rejection handler is stored as a class-name string.
        final String stringValue = xmlPool.getRejectionHandlerClass();
        if (stringValue != null) {
            config.setRejectionHandlerClass(stringValue);
        }

    }

    /**
     * @param serverConfig
     *            the config object to set.
     * @param server
     *            the XML server element to read from.
     * @throws ConfigException
     *             if something goes wrong.
     */
    private void loadTimeouts(final ServerConfigImpl serverConfig, final Server server)
        throws ConfigException {

        // The connection and write timeouts are Longs and are set independently.
        final ConnectionTimeouts xmlTimeouts = server.getConnectionTimeouts();
        if (xmlTimeouts != null) {
            final TimeoutsConfig config = serverConfig.getTimeouts();

            Long longValue = xmlTimeouts.getConnectionTimeout();
            if (longValue != null) {
                config.setConnectionTimeout(longValue);
            }

            longValue = xmlTimeouts.getWriteTimeout();
            if (longValue != null) {
                config.setWriteTimeout(longValue);
            }
        }

    }

    /**
     * @param serverConfig
     *            the config object to set.
     * @param server
     *            the XML server element to read from.
     * @throws ConfigException
     *             if something goes wrong.
     */
    private void loadUserLibraries(final ServerConfigImpl serverConfig, final Server server)
        throws ConfigException {

        // The user-libraries element holds only a directory list. Each entry is appended with
        // addDirectory, in document order.
        final UsrLib xmlConfig = server.getUsrLib();
        if (xmlConfig != null) {
            final UserLibrariesConfig config = serverConfig.getUserLibraries();

            for (final String directory : xmlConfig.getDirectories()) {
                config.addDirectory(directory);
            }
        }

    }

    /**
     * @param serverConfig
     *            the config object to set.
     * @param server
     *            the XML server element to read from.
     * @throws ConfigException
     *             if something goes wrong.
     */
    private void loadWhoIs(final ServerConfigImpl serverConfig, final Server server)
        throws ConfigException {

        final WhoisDefinition xmlConfig = server.getWhois();
        if (xmlConfig != null) {
            final WhoIsConfig config = serverConfig.getWhois();

            // Just having a whois element enables lookups, even if the element sets none of the
            // values that follow.
            config.setEnabled(true);
            String stringValue = xmlConfig.getHost();
            if (stringValue != null) {
                config.setHost(stringValue);
            }

            Integer integerValue = xmlConfig.getPort();
            if (integerValue != null) {
                config.setPort(integerValue);
            }

            stringValue = xmlConfig.getProvider();
            if (stringValue != null) {
                config.setProvider(stringValue);
            }

            integerValue = xmlConfig.getThreads();
            if (integerValue != null) {
                config.setThreads(integerValue);
            }

            // Cache settings sit in a nested element; when it is absent, all three cache values
            // keep their current settings.
            final WhoisCacheDefinition xmlCache = xmlConfig.getWhoisCache();
            if (xmlCache != null) {
                integerValue = xmlCache.getMaximum();
                if (integerValue != null) {
                    config.setCacheMaximumSize(integerValue);
                }

                Long longValue = xmlCache.getRetention();
                if (longValue != null) {
                    config.setCacheRetentionTime(longValue);
                }

                longValue = xmlCache.getTidyInterval();
                if (longValue != null) {
                    config.setCacheTidyInterval(longValue);
                }
            }
        }

    }

    /**
     * @param serverConfig
     *            the config object to set.
     * @param server
     *            the XML server element to read from.
     * @throws ConfigException
     *             if something goes wrong.
     */
    private void loadMultiplexers(final ServerConfigImpl serverConfig, final Server server)
        throws ConfigException {

        final Multiplexers xmlConfig = server.getMultiplexers();
        if (xmlConfig != null) {

            // Multiplexers are added before the client default is set, so the default can name one
            // defined here.
            for (final MultiplexerDefinition xmlMultiplexer : xmlConfig.getMultiplexerDefinitions()) {
                loadMultiplexer(serverConfig, xmlMultiplexer);
            }

            final String stringValue = xmlConfig.getClient();
            if (stringValue != null) {
                serverConfig.setDefaultMultiplexerDefinition(stringValue);
            }
        }

    }

    /**
     * @param serverConfig
     *            the config object to set.
     * @param xmlConfig
     *            the XML properties to read from.
     * @throws ConfigException
     *             if something goes wrong.
     */
    private void loadMultiplexer(final ServerConfigImpl serverConfig, final MultiplexerDefinition xmlConfig)
        throws ConfigException {

        // The new multiplexer config is registered on serverConfig by name; the optional
        // attributes are applied to it afterwards.
        final MultiplexerConfig config = serverConfig.addMultiplexer(xmlConfig.getName());

        Integer integerValue = xmlConfig.getSize();
        if (integerValue != null) {
            config.setSize(integerValue);
        }

        final Long longValue = xmlConfig.getLatencyWarning();
        if (longValue != null) {
            config.setLatencyWarning(longValue);
        }

        integerValue = xmlConfig.getThreadPriority();
        if (integerValue != null) {
            config.setThreadPriority(integerValue);
        }

        // The load-balancer text is turned into the enum with fromString. If that returns null,
        // nothing is set and the current balancer stays, with no warning logged.
        final String stringValue = xmlConfig.getLoadBalancer();
        if (stringValue != null) {
            final MultiplexerConfig.LoadBalancer loadBalancer =
                MultiplexerConfig.LoadBalancer.fromString(stringValue);
            if (loadBalancer != null) {
                config.setLoadBalancer(loadBalancer);
            }
        }

        integerValue = xmlConfig.getMaxEventQueueSize();
        if (integerValue != null) {
            config.setMaximumEventQueueSize(integerValue);
        }
    }

    /**
     * @param serverConfig
     *            the config object to set.
     * @param server
     *            the XML server element to read from.
     * @throws ConfigException
     *             if something goes wrong.
     */
    private void loadSelectors(final ServerConfigImpl serverConfig, final Server server)
        throws ConfigException {

        final WriteSelectors xmlConfig = server.getWriteSelectors();
        if (xmlConfig != null) {
            final WriteSelectorConfig config = serverConfig.getWriteSelectors();

            // Each getter is called twice, once for the null check and once for the value. The
            // setter runs only when the first call returned non-null.
            if (xmlConfig.getThreadPriority() != null) {
                config.setThreadPriority(xmlConfig.getThreadPriority());
            }

            if (xmlConfig.getSize() != null) {
                config.setSize(xmlConfig.getSize());
            }
            if (xmlConfig.getTimeout() != null) {
                config.setTimeout(xmlConfig.getTimeout());
            }

            // Write selectors reuse the multiplexer LoadBalancer enum. As with multiplexers, text
            // that fromString maps to null is ignored silently.
            final String stringValue = xmlConfig.getLoadBalancer();
            if (stringValue != null) {
                final MultiplexerConfig.LoadBalancer loadBalancer = MultiplexerConfig.LoadBalancer.fromString(stringValue);
                if (loadBalancer != null) {
                    config.setLoadBalancer(loadBalancer);
                }
            }

            // The queue size is handled last, with the same null check as the other optional
            // attributes.
            if (xmlConfig.getQueueSize() != null) {
                config.setQueueSize(xmlConfig.getQueueSize());
            }
        }
    }

}
