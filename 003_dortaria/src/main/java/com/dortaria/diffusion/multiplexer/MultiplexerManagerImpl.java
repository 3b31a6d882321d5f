package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.MultiplexerConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.management.ManagementServiceSupport;
import com.dortaria.diffusion.multiplexer.events.BroadcastMultiplexerEvent;
import com.dortaria.diffusion.threads.ServerThreadPools;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiplexerManagerImpl implements MultiplexerManager, Manageable,
    MultiplexerManagerMBean {

    private static final Logger LOG = LoggerFactory.getLogger(MultiplexerManagerImpl.class);

    private final Multiplexer[] theMultiplexers;

    private final LoadBalancerAlgorithm<Multiplexer> theAlgorithm;

    private final String theMultiplexerManagerName;

    /*
     * The next fields handle latency warnings. Rather than flooding the log file, a latency warning is logged
     * at most once every five seconds.
     */

    private final long theNagFactor = 5000;

    private long theLastTimeNagged = 0;

    /**
     * Order of fallback is the default definition, then the first configured multiplexer, and
     * finally a newly added "DefaultMultiplexer" after a warning.
     */
    private static final MultiplexerConfig getMultiplexerConfig(final ServerConfig serverConfig) throws ConfigException {

        MultiplexerConfig multiplexerConfig = serverConfig.getMultiplexer(serverConfig.getDefaultMultiplexerDefinition());

        if (multiplexerConfig != null) {
            return multiplexerConfig;
        }

        List<MultiplexerConfig> muxes = serverConfig.getMultiplexers();

        if (!muxes.isEmpty()) {
            return muxes.get(0);
        }

        if (LOG.isWarnEnabled()) {
            LOG.warn(I18nUtils.getText("MULTIPLEXER_NONE_CONFIGURED"));
        }

        return serverConfig.addMultiplexer("DefaultMultiplexer");
    }

    /**
     * @param serverConfig
     *        The configuration for the server
     * @param serverThreadPools
     *        The server thread pools
     * @param management
     *        The management service
     *
     * @throws ConfigException
     */
    public MultiplexerManagerImpl(final ServerConfig serverConfig,
                                  final ServerThreadPools serverThreadPools,
                                  final ManagementServiceSupport management)
        throws ConfigException {
        this(serverConfig, serverThreadPools.getBackgroundThreadPool(), management);
    }

    /**
     * @param serverConfig
     *        The configuration for the server
     * @param backgroundThreadPool
     *        The background thread pool
     * @param management
     *        The management service
     *
     * @throws ConfigException
     */
    public MultiplexerManagerImpl(
            final ServerConfig serverConfig,
            final ScheduledExecutorService backgroundThreadPool,
            final ManagementServiceSupport management) throws ConfigException {
        this("Client Multiplexer", getMultiplexerConfig(serverConfig), backgroundThreadPool, management);
    }

    /**
     * Creates a new multiplexer manager with the supplied configuration.
     *
     * @param name
     *        of the multiplexer manager.
     * @param config
     *        the multiplexer configuration
     * @throws ConfigException
     */
    private MultiplexerManagerImpl(
            final String name, final MultiplexerConfig config, final ScheduledExecutorService backgroundThreadPool,
            final ManagementServiceSupport managementService) throws ConfigException {

        this.theMultiplexerManagerName = name;

        this.theMultiplexers = new Multiplexer[config.getSize()];

        final long latency = config.getLatencyWarning();

        for (int i = 0; i < theMultiplexers.length; i++) {
            // Ids are 1-based, so the first is "Client Multiplexer 1".
            final String muxId = theMultiplexerManagerName + " " + Integer.toString(i + 1);

            final Multiplexer m =
                    new EventDrivenMultiplexer(
                            muxId, config.getMaximumEventQueueSize(), backgroundThreadPool, config.getThreadPriority());
            final MultiplexerMBeanImpl bean = new MultiplexerMBeanImpl(this, m, latency);

            // The bean is both the latency reporter and the registered MBean, so latency breaches
            // reach JMX listeners.
            m.setLatencyReporter(bean);
            managementService.registerAnnotated(bean, MultiplexerMBean.class);
            theMultiplexers[i] = m;
        }
        // The manager is registered only after all of its multiplexers are.
        managementService.registerAnnotated(this, MultiplexerManagerMBean.class);

        final com.dortaria.diffusion.api.config.MultiplexerConfig.LoadBalancer loadBalancer =
                config.getLoadBalancer();

        if (loadBalancer == com.dortaria.diffusion.api.config.MultiplexerConfig.LoadBalancer.ROUND_ROBIN) {
            theAlgorithm = new RoundRobinAlgorithm<>(theMultiplexers);
        } else if (loadBalancer == com.dortaria.diffusion.api.config.MultiplexerConfig.LoadBalancer.LEAST_CLIENTS) {
            // Compares in reverse order of client count: the result is positive when o1 has fewer
            // clients than o2.
            theAlgorithm = new LeastLoadAlgorithm<>(theMultiplexers, new Comparator<Multiplexer>() {
                @Override
                public int compare(final Multiplexer o1, final Multiplexer o2) {
                    return o2.getNumberOfClients() - o1.getNumberOfClients();
                }
            });
        } else {
            // Any other balancer setting fails construction, even though the multiplexers and
            // their MBeans already exist at this point.
            throw new ConfigException("Unknown load balancer algorithm " + theMultiplexerManagerName);
        }
    }

    @PostConstruct
    public void start() {
        for (final Multiplexer m : theMultiplexers) {
            m.start();
        }
    }

    /**
     * Tell all multiplexers to stop.
     */
    @PreDestroy
    public void close() {
        for (final Multiplexer multiplexer : theMultiplexers) {
            multiplexer.stop();
        }
    }

    @Override
    public void registerClient(final MultiplexerClient client) {
        final Multiplexer multiplexer = theAlgorithm.next();
        multiplexer.register(client);
    }

    /**
     * Logs a latency warning, unless one was logged within the nag interval.
     *
     * @param name
     *        the multiplexer name
     * @param time
     *        the processing latency
     */
    void issueLatencyWarning(final String name, final long time) {

        // Logs only when more than 5000 ms have passed. For example, after a warning at 10000 the
        // next is logged only after 15000. Starting from 0 means the first warning always logs.
        if (theLastTimeNagged + theNagFactor < System.currentTimeMillis()) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("MULTIPLEXER_LATENCY_WARNING"), name, Long.valueOf(time));
            }

            // The clock is read again, so the interval runs from after the log call.
            theLastTimeNagged = System.currentTimeMillis();
        }
    }

    @Override
    public String getManagementType() {
        return "Multiplexers";
    }

    @Override
    public String getManagementName() {
        return theMultiplexerManagerName + " Manager";
    }

    @Override
    public int getNumberOfMultiplexers() {
        return theMultiplexers.length;
    }

    /**
     * <p>
     * Places a duplicate of the supplied event onto every multiplexer except
     * the first, which receives the original event. If there are no
     * multiplexers then no events will be sent.
     * </p>
     *
     * @param broadcastEvent
     *        an event to be broadcast.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void enqueueEvent(final BroadcastMultiplexerEvent broadcastEvent) {
        // With no multiplexers, nothing is duplicated or sent.
        if (theMultiplexers.length == 0) {
            return;
        }

        /*
         * Start the multiplexers at 1 - the original event is enqueued on
         * the first one after the duplicates.
         */

        for (int i = 1; i < theMultiplexers.length; i++) {
            // A failed duplicate is logged and that multiplexer misses the event. The others still
            // receive theirs.
            try {
                theMultiplexers[i].enqueueEvent(broadcastEvent.duplicate());
            } catch (APIException e) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn(I18nUtils.getText("MULTIPLEXER_DUPLICATION_FAILURE"), e);
                }
            }
        }

        // The first multiplexer always gets the original, even if every duplicate failed.
        theMultiplexers[0].enqueueEvent(broadcastEvent);
    }

}
