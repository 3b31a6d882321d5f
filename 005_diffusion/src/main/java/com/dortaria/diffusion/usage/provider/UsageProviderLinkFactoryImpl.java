/*
 * Decides at construction which parts to build from the configuration and system properties, and
 * create then picks one of four link kinds from what was built. In diagnostic mode none of the
 * collector parts are built, so create returns the consumer link when one loaded and otherwise a
 * new logging link. Otherwise one session factory, snapshot cache, grace checker and backoff
 * policy are built once and passed to every collector link create returns, so links from the same
 * factory share them.
 */
package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.impl.ExtendedSessionFactory;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.usage.config.UsageProviderConnectionOptions;
import com.dortaria.diffusion.usage.config.UsageProviderLinkConfiguration;
import com.dortaria.diffusion.usage.consumer.UsageConsumer;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import org.slf4j.Logger;

/**
 * Factory that generates a Usage Service Link. Returns one of
 * {@link UsageProviderLoggingLink}, {@link UsageProviderConsumerLink},
 * {@link UsageProviderCollectorLink} or
 * {@link UsageProviderCollectorWithConsumerLink}.
 *
 */
public class UsageProviderLinkFactoryImpl
    implements UsageProviderLinkFactory {

    private static final Logger LOG =
        I18nLogger.getLogger(UsageProviderLinkFactoryImpl.class);

    /**
     * These four fields are either all set or all null; create treats a null collectors factory as
     * the sign of diagnostic mode.
     */
    private final UsageProviderCollectorsFactory theCollectorsFactory;
    private final UsageProviderSnapshotCache theCache;
    private final UsageProviderGraceChecker theGraceChecker;
    private final UsageProviderBackoffPolicy theBackoffPolicy;

    /**
     * Null when the provider consumer property is unset or the named class could not be
     * instantiated.
     */
    private final UsageProviderConsumerLink theConsumerLink;

    /**
     * Constructor.
     *
     * @param sessionFactory {@link ExtendedSessionFactory}
     * @param serverThreadPools {@link ServerThreadPools}
     * @param usageProviderLinkConfiguration {@link UsageProviderLinkConfiguration}
     */
    public UsageProviderLinkFactoryImpl(
        ExtendedSessionFactory sessionFactory,
        ServerThreadPools serverThreadPools,
        UsageProviderLinkConfiguration usageProviderLinkConfiguration) {

        // Loaded before the diagnostic check, so a consumer is used in both modes; if both
        // consumer properties are set this throws IllegalStateException and the factory is never
        // built.
        theConsumerLink = loadConsumerLink();

        if (usageProviderLinkConfiguration.isDiagnostic()) {
            theCollectorsFactory = null;
            theCache = null;
            theGraceChecker = null;
            theBackoffPolicy = null;
        }
        else {
            final UsageProviderConnectionOptions connectionOptions =
                usageProviderLinkConfiguration.getConnectionOptions();

            // The usage session gets its own connection type, the timeouts, buffer sizes and queue
            // size from the connection options, and no reconnection, so after a lost session the
            // link's collectorLost handling, with its backoff and collector switching, decides
            // when to open a new one.
            final SessionFactory newSessionFactory
                = sessionFactory.requestedConnectionType(
                    InternalConnectionType.USAGE_PROVIDER_CLIENT)
                .connectionTimeout(connectionOptions
                    .getOption(UsageProviderConnectionOptions.ConnectionOption.CONNECTION_TIMEOUT))
                .writeTimeout(connectionOptions
                    .getOption(UsageProviderConnectionOptions.ConnectionOption.WRITE_TIMEOUT))
                .inputBufferSize(connectionOptions
                    .getOption(UsageProviderConnectionOptions.ConnectionOption.INPUT_BUFFER_SIZE))
                .outputBufferSize(connectionOptions
                    .getOption(UsageProviderConnectionOptions.ConnectionOption.OUTPUT_BUFFER_SIZE))
                .maximumQueueSize(connectionOptions
                    .getOption(UsageProviderConnectionOptions.ConnectionOption.MAXIMUM_QUEUE_SIZE))
                .noReconnection();

            // The same cache instance goes to the collectors factory and to each link, so
            // snapshots the link adds are the ones its collectors can send.
            theCache = new UsageProviderSnapshotCache();
            theCollectorsFactory =
                new UsageProviderCollectorsFactoryImpl(
                    usageProviderLinkConfiguration,
                    newSessionFactory,
                    theCache);
            // Grace checks are scheduled on the server's background thread pool.
            theGraceChecker = new UsageProviderGraceCheckerImpl(
                usageProviderLinkConfiguration,
                serverThreadPools.getBackgroundThreadPool());

            // The switch time is passed only when more than one collector is configured, since
            // with one collector there is none to switch to; with the defaults and two collectors
            // the policy gets 1 and 600, with one collector it gets 1 and 0.
            theBackoffPolicy = new UsageProviderBackoffPolicyImpl(
                connectionOptions
                    .getOption(UsageProviderConnectionOptions.ConnectionOption.RETRY_DELAY),
                usageProviderLinkConfiguration
                    .getCollectors()
                    .size() > 1
                    ?
                    connectionOptions.getOption(
                        UsageProviderConnectionOptions.ConnectionOption.RETRY_TIME_BEFORE_SWITCH)
                    :
                    0L);
        }
    }

    /**
     * Creates a {@link UsageProviderLink}.
     *
     * There are several different {@link UsageProviderLink}s.
     * The factory will instantiate the appropriate Link depending on the
     * configuration.
     *
     * @return the created {@link UsageProviderLink}
     */
    @Override
    public UsageProviderLink create() {
        // Null collectors factory with a consumer gives the consumer link alone, without one a
        // logging link; otherwise a consumer adds the combined link that sends to both collectors
        // and consumer.
        if (theCollectorsFactory == null) {
            return (theConsumerLink == null)
                ?
                new UsageProviderLoggingLink()
                :
                theConsumerLink;
        }
        else {
            return (theConsumerLink == null)
                ?
                new UsageProviderCollectorLink(
                    theCollectorsFactory, theCache,
                    theGraceChecker, theBackoffPolicy)
                :
                new UsageProviderCollectorWithConsumerLink(
                    theCollectorsFactory, theCache,
                    theGraceChecker, theBackoffPolicy, theConsumerLink);
        }
    }

    /**
     * Returns null when the provider consumer property is unset or instantiation fails, with the
     * failure logged; throws only when the collector consumer property is also set.
     */
    private static UsageProviderConsumerLink loadConsumerLink() {
        final String propertyValue =
            ConfigurationUtils
                .getSystemProperty("diffusion.usage.provider.consumer");

        if (propertyValue != null) {
            if (ConfigurationUtils.getSystemProperty(
                "diffusion.usage.collector.consumer") != null) {
                LOG.error(
                    "{} and {} are both set. Collector and Provider consumers" +
                        " cannot be used together.",
                    "diffusion.usage.collector.consumer",
                    "diffusion.usage.provider.consumer");

                throw new IllegalStateException(
                    "Collector and Provider consumers cannot be used " +
                        "together");
            }

            try {
                // The class needs a public no-argument constructor; a missing class, a failing
                // constructor or a class that is not a UsageConsumer all end in the catch below.
                return new UsageProviderConsumerLink(
                    (UsageConsumer) Class.forName(propertyValue).newInstance()
                );
            }
            catch (Throwable ex) {
                LOG.error(
                    "Unable to instantiate Usage Provider Consumer " +
                        propertyValue,
                    ex);
            }
        }
        return null;
    }
}
