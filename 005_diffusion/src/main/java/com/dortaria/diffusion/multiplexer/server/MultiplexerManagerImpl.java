/*
 * Builds a fixed set of server multiplexers, sized from the multiplexer configuration and never
 * fewer than one, and gives each its own shard of per-connector session statistics. New sessions
 * are handed a multiplexer by a round-robin algorithm over the same array. Broadcast events are
 * queued on every multiplexer, and state queries are run on each multiplexer that passes a filter,
 * with the results gathered in array order. start must come before stop: start starts each
 * multiplexer, registers a management bean for it and may schedule a stall monitor, and stop
 * cancels the monitor, unregisters the beans and stops the multiplexers.
 */
package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.MultiplexerConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.messagequeue.SessionClassStatistics;
import com.dortaria.diffusion.multiplexer.impl.LoggingMultiplexerReporter;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.server.subscription.SubscriptionFilters;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.TopicTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

import net.jcip.annotations.ThreadSafe;

import org.picocontainer.Startable;
import org.slf4j.Logger;

/**
 * The server's set of {@link ServerMultiplexer}s. Sessions are spread over
 * the multiplexers in turn; broadcast events and mappings go to all of them.
 */
@ThreadSafe
public final class MultiplexerManagerImpl implements MultiplexerManager, Startable {

    private static final Logger LOG = I18nLogger.getLogger(MultiplexerManagerImpl.class);

    /**
     * The time in milliseconds a blocking request waits for a multiplexer.
     */
    static final long DEFAULT_BLOCKING_REQUEST_TIMEOUT = TimeUnit.SECONDS.toMillis(10);

    /**
     * start and stop both build the bean name from this prefix plus the 1-based index, for example
     * "Client Multiplexer 2" for index 1, so the unregister call finds what was registered.
     */
    private static final String MULTIPLEXER_NAME = "Client Multiplexer";
    private static final String MBEAN_TYPE = "Multiplexer";

    /**
     * The index order of this array is the order of mapAsync results and the index into the
     * monitor's per-multiplexer arrays.
     */
    private final ServerMultiplexerImpl[] theMultiplexers;
    /**
     * An unmodifiable view over theMultiplexers, built once and returned by every multiplexers()
     * call.
     */
    private final List<ServerMultiplexer> theMultiplexerList;
    private final LoadBalancerAlgorithm<ServerMultiplexerImpl> theAlgorithm;
    private final ManagementService theManagement;
    /**
     * In milliseconds. It is the threshold given to each multiplexer's recorder and also how long
     * the monitor lets a multiplexer stall before it warns.
     */
    private final long theLatencyWarning;
    /**
     * In milliseconds. start schedules the monitor only when this is above zero.
     */
    private final long theMonitorPeriod;
    private final ScheduledExecutorService theBackgroundThreadPool;
    private final MultiplexerDiagnostics theDiagnosticReporter;
    /**
     * Stays null unless start scheduled a monitor, which is why stop checks it before cancelling.
     */
    private ScheduledFuture<?> theMonitor;

    /**
     * Constructor.
     *
     * @param bootstrapConfig the bootstrap configuration
     * @param serverConfig the server configuration
     * @param threadPools the server thread pools
     * @param management the management service the multiplexer beans are
     *        registered with
     * @param authorisation the authorisation of path access
     * @param serviceLocator locates the one way services of sessions
     * @param subscriptionFilters the subscription filters
     * @param globalSessionMetrics the metrics for all sessions
     * @param branchMappingQuery the session tree branch mappings
     * @param topicTree the topic tree
     */
    public MultiplexerManagerImpl(
        BootstrapConfig bootstrapConfig,
        ServerConfig serverConfig,
        ServerThreadPools threadPools,
        ManagementService management,
        Authorisation authorisation,
        OneWayServiceLocator serviceLocator,
        SubscriptionFilters subscriptionFilters,
        SessionMetrics globalSessionMetrics,
        BranchMappingQuery branchMappingQuery,
        TopicTree topicTree) {

        final MultiplexerConfig config = serverConfig.getMultiplexerConfiguration();
        theManagement = management;
        theLatencyWarning = config.getLatencyWarning();
        theMonitorPeriod = config.getMonitorPeriod();
        theBackgroundThreadPool = threadPools.getBackgroundThreadPool();
        theDiagnosticReporter = new MultiplexerDiagnosticsCsv(bootstrapConfig, serverConfig);

        // One statistics object per session class, with a shard for each multiplexer.
        final Map<SessionConfig, SessionClassStatistics> sessionClasses = new HashMap<>();
        // A ConnectorConfig is stored under its SessionConfig key, so each connector gets one
        // statistics object, shared by all multiplexers.
        for (ConnectorConfig connector : serverConfig.getConnectors()) {
            sessionClasses.put(connector, new SessionClassStatistics());
        }

        // A configured size of zero or less still gives one multiplexer, so nextMultiplexer always
        // has one to return.
        theMultiplexers = new ServerMultiplexerImpl[Math.max(1, config.getSize())];
        for (int i = 0; i < theMultiplexers.length; i++) {
            // Each multiplexer gets a new map holding a new shard from every connector's
            // statistics object, so no two multiplexers share a shard.
            final Map<SessionConfig, SessionClassStatistics.MultiplexerSessionClassStatistics> shards =
                new HashMap<>();
            sessionClasses.forEach((sessionConfig, statistics) ->
                shards.put(sessionConfig, statistics.newMultiplexerShard()));

            // Each multiplexer gets its own recorder with the latency threshold, while
            // theDiagnosticReporter is one object shared by all multiplexers and their beans.
            theMultiplexers[i] = ServerMultiplexerImpl.create(
                MULTIPLEXER_NAME + " " + (i + 1),
                config.getMaximumEventQueueSize(),
                threadPools,
                new MultiplexerRecorder(LoggingMultiplexerReporter.INSTANCE, theLatencyWarning),
                shards,
                authorisation,
                serviceLocator,
                subscriptionFilters,
                globalSessionMetrics,
                branchMappingQuery,
                topicTree,
                theDiagnosticReporter);
        }
        // Arrays.asList is backed by the array itself, so the list and the array always hold the
        // same multiplexers in the same order.
        theMultiplexerList = Collections.unmodifiableList(Arrays.asList(theMultiplexers));
        // Round robin runs over the same array the other methods use.
        theAlgorithm = new RoundRobinAlgorithm<>(theMultiplexers);
    }

    @Override
    public void start() {
        // Each multiplexer is started before its bean is registered and its start is logged.
        for (int i = 0; i < theMultiplexers.length; i++) {
            final ServerMultiplexerImpl multiplexer = theMultiplexers[i];
            multiplexer.start();
            theManagement.register(
                new MultiplexerMXBeanImpl(multiplexer, theLatencyWarning, theDiagnosticReporter),
                MultiplexerMXBean.class,
                MBEAN_TYPE,
                MULTIPLEXER_NAME + " " + (i + 1));
            LOG.info("MULTIPLEXER_STARTED", multiplexer);
        }
        // The first check runs one full period after start, then once every period.
        if (theMonitorPeriod > 0) {
            theMonitor = theBackgroundThreadPool.scheduleAtFixedRate(
                new Monitor(), theMonitorPeriod, theMonitorPeriod, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void stop() {
        if (theMonitor != null) {
            // cancel(false) lets a check already running finish rather than interrupting it.
            theMonitor.cancel(false);
        }
        for (int i = 0; i < theMultiplexers.length; i++) {
            // Each bean is unregistered before its multiplexer is stopped.
            theManagement.unregister(MBEAN_TYPE, MULTIPLEXER_NAME + " " + (i + 1));
            theMultiplexers[i].stop();
        }
    }

    @Override
    public ServerMultiplexer nextMultiplexer() {
        return theAlgorithm.next();
    }

    @Override
    public void broadcast(BroadcastMultiplexerEvent event) {
        // The same event object is queued on every multiplexer. This loop only enqueues and does
        // not wait for the event to be processed.
        for (ServerMultiplexerImpl multiplexer : theMultiplexers) {
            multiplexer.enqueueEvent(event);
        }
    }

    @Override
    public <R> CompletableFuture<List<R>> mapAsync(
        Function<? super ServerMultiplexerState, ? extends R> transform,
        Predicate<ServerMultiplexer> filter) {

        // Sized for every multiplexer, although the filter may skip some. When all are skipped,
        // allOf over no futures completes at once with an empty list.
        final List<CompletableFuture<R>> results = new ArrayList<>(theMultiplexers.length);
        for (ServerMultiplexerImpl multiplexer : theMultiplexers) {
            if (filter.test(multiplexer)) {
                // One future per multiplexer that passes the filter, kept in array order.
                results.add(multiplexer.evaluateAsync(transform));
            }
        }
        // The list keeps the order of the multiplexers.
        return CompletableFuture
            .allOf(results.toArray(new CompletableFuture<?>[0]))
            .thenApply(ignored -> {
                final List<R> list = new ArrayList<>(results.size());
                for (CompletableFuture<R> result : results) {
                    // join returns at once here because allOf has already seen every future
                    // complete.
                    list.add(result.join());
                }
                return list;
            });
    }

    @Override
    public <R> List<R> map(Function<? super ServerMultiplexerState, ? extends R> transform)
        throws MultiplexerBlockedException {

        // Waits up to DEFAULT_BLOCKING_REQUEST_TIMEOUT, which is 10 000 ms, for the one-argument
        // mapAsync, and is declared to throw MultiplexerBlockedException.
        return ServerMultiplexerImpl.blockForResult(mapAsync(transform), DEFAULT_BLOCKING_REQUEST_TIMEOUT);
    }

    @Override
    public List<ServerMultiplexer> multiplexers() {
        return theMultiplexerList;
    }

    /**
     * Checks at each monitor period that the multiplexers with pending
     * events make progress. Periods in which the clock jumped or stalled are
     * not judged.
     */
    private final class Monitor implements Runnable {
        /**
         * The per-multiplexer arrays start at zero and are indexed like theMultiplexers. A Monitor
         * is built only in start, after the array is filled.
         */
        private final ClockJumpDetector theClock = new ClockJumpDetector(theMonitorPeriod);
        private final long[] theCycles = new long[theMultiplexers.length];
        private final long[] theStalledSince = new long[theMultiplexers.length];

        private Monitor() {
            // Resetting here makes the first check measure from when the monitor was scheduled.
            theClock.reset();
        }

        @Override
        public void run() {
            // check runs before reset, so each run judges only the interval since the previous
            // run.
            final boolean clockRegular = theClock.check();
            theClock.reset();
            final long now = System.currentTimeMillis();
            for (int i = 0; i < theMultiplexers.length; i++) {
                final ServerMultiplexerImpl multiplexer = theMultiplexers[i];
                final long cycle = multiplexer.getCurrentCycle();
                final int pending = multiplexer.getEventQueueSize();
                // The stall baseline moves to now when the clock jumped, when the cycle count
                // moved since the last run, or when no events are pending. An idle or progressing
                // multiplexer is therefore never reported.
                if (!clockRegular || cycle != theCycles[i] || pending == 0) {
                    theCycles[i] = cycle;
                    theStalledSince[i] = now;
                }
                else if (now - theStalledSince[i] >= theLatencyWarning) {
                    LOG.warn(
                        "MULTIPLEXER_LATENCY_WARNING",
                        multiplexer,
                        now - theStalledSince[i],
                        pending,
                        cycle,
                        multiplexer.getEventsProcessed());
                }
            }
        }
    }
}
