package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.messagequeue.SessionClassStatistics;
import com.dortaria.diffusion.multiplexer.CancellableMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.lockfree.LockFreeMultiplexer;
import com.dortaria.diffusion.multiplexer.server.statistics.MultiplexerSessionMetrics;
import com.dortaria.diffusion.multiplexer.server.subscription.SubscriptionFilters;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.function.Function;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of {@link ServerMultiplexer}.
 */
@NotThreadSafe
final class ServerMultiplexerImpl
    extends LockFreeMultiplexer<ServerMultiplexerStateImpl>
    implements ServerMultiplexer, MultiplexerMonitorView {

    private static final Logger LOG = I18nLogger.getLogger(ServerMultiplexerImpl.class);
    /**
     * A non-negative instruction starts recording for that duration, OFF ends recording, and NULL
     * means no instruction is pending.
     */
    private static final long RECORD_EVENTS_INSTRUCTION_OFF = -1L;
    private static final long RECORD_EVENTS_INSTRUCTION_NULL = Long.MIN_VALUE;
    /**
     * This is the longest gap, in the recorder's time units, between unregistration flushes while
     * the multiplexer never goes idle. It defaults to 10000.
     */
    private static final int FORCE_IDLE_PROCESSING_TIMEOUT =
        ConfigurationUtils.getIntegerSystemProperty(
            "diffusion.multiplexer.forceIdleProcessing",
            10000);
    private final long blockingTimeoutMillis;
    private final Map<SessionConfig, SessionClassStatistics.MultiplexerSessionClassStatistics> sessionClassStatistics;
    /**
     * This array is taken once in the constructor. Entries added to the map later are not
     * published by postProcess.
     */
    private final SessionClassStatistics.MultiplexerSessionClassStatistics[] allSessionClassStatistics;
    private final EventRecorder eventRecorder;
    /**
     * An entry disappears once its SessionMetrics key is no longer reachable elsewhere.
     */
    private final Map<SessionMetrics, MultiplexerSessionMetrics> metrics;
    /**
     * Other threads write this field. The multiplexer thread consumes it with getAndSet, so each
     * instruction is acted on at most once. A newer instruction given before the next postProcess
     * replaces an older one.
     */
    private volatile long recordEventsInstruction;
    private long forcedIdleProcessingTime;

    {
        // Instance initialisers run before the constructor body, so metrics already exists when
        // the constructor adds the global entry.
        metrics = new WeakHashMap<>();
        recordEventsInstruction = RECORD_EVENTS_INSTRUCTION_NULL;
        forcedIdleProcessingTime = 0L;
    }

    private static final AtomicLongFieldUpdater<ServerMultiplexerImpl> RECORD_EVENTS_INSTRUCTION =
        AtomicLongFieldUpdater.newUpdater(ServerMultiplexerImpl.class, "recordEventsInstruction");

    /**
     * Lazy Set for Record Events Instruction.
     * @param v to lazily set value to.
     */
    private void soRecordEventsInstruction(final long v) {
        // lazySet is an ordered store with no full fence. The wakeUp event that follows makes the
        // multiplexer act on the new value.
        RECORD_EVENTS_INSTRUCTION.lazySet(this, v);
    }

    /**
     * @param multiplexerName of multiplexer used for logging and thread names.
     * @param qSize of the event queue.
     * @param threadPools to use from server.
     * @param latencyRecorder to use for recording metrics for the multiplexer.
     * @param sessionClassStatistics to notify though.
     * @param authorisation class for server access permissions.
     * @param serviceLocator used to obtain services from client sessions.
     * @param subscriptionFilters used during subscription.
     * @param globalSessionMetrics records metrics for all sessions.
     * @param branchMappingQuery for topic mapping queries.
     * @param topicTree used for look up of topics during multiplexer processing.
     * @param diagnosticReporter to collect diagnostics for multiplexer
     * @return a newly created multiplexer.
     */
    public static ServerMultiplexerImpl create(
        final String multiplexerName,
        final int qSize,
        final ServerThreadPools threadPools,
        final MultiplexerRecorder latencyRecorder,
        final Map<SessionConfig, SessionClassStatistics.MultiplexerSessionClassStatistics> sessionClassStatistics,
        final Authorisation authorisation,
        final OneWayServiceLocator serviceLocator,
        final SubscriptionFilters subscriptionFilters,
        final SessionMetrics globalSessionMetrics,
        final BranchMappingQuery branchMappingQuery,
        final TopicTree topicTree,
        final MultiplexerDiagnostics diagnosticReporter) {

        return new ServerMultiplexerImpl(
            new ServerMultiplexerStateImpl(
                multiplexerName,
                latencyRecorder,
                authorisation,
                serviceLocator,
                subscriptionFilters,
                branchMappingQuery,
                topicTree,
                diagnosticReporter),
            qSize,
            threadPools.getBackgroundThreadPool(),
            sessionClassStatistics,
            MultiplexerManagerImpl.DEFAULT_BLOCKING_REQUEST_TIMEOUT,
            new EventRecorder(),
            globalSessionMetrics);
    }

    /**
     * @param impl is the class that is executed by the multiplexer.
     * @param qSize is the size of the queue for the {@link MultiplexerEvent}s.
     * @param backgroundThreadPool is an {@link Executor} to be used to execute (blocking) background tasks that should
     *            not be executed in the multiplexer thread but still involve synchronisation.
     * @param sessionClassStatistics is used for publishing statistics.
     * @param blockingTimeoutMillis the timeout in milliseconds for blocking operations
     * @param eventRecorder the event recorder
     * @param globalSessionMetrics the session metrics
     */
    ServerMultiplexerImpl(
        final ServerMultiplexerStateImpl impl,
        final int qSize,
        final Executor backgroundThreadPool,
        final Map<SessionConfig, SessionClassStatistics.MultiplexerSessionClassStatistics> sessionClassStatistics,
        final long blockingTimeoutMillis,
        final EventRecorder eventRecorder,
        final SessionMetrics globalSessionMetrics) {
        super(impl, qSize, backgroundThreadPool, false);
        this.allSessionClassStatistics =
            sessionClassStatistics
                .values()
                .toArray(new SessionClassStatistics.MultiplexerSessionClassStatistics[0]);
        this.sessionClassStatistics = sessionClassStatistics;
        this.eventRecorder = eventRecorder;
        this.blockingTimeoutMillis = blockingTimeoutMillis;
        // Registering the global metrics here means its counts are published from the first cycle.
        metrics.put(globalSessionMetrics, new MultiplexerSessionMetrics());
    }

    @Override
    public <R> R evaluate(final Function<? super ServerMultiplexerState, ? extends R> function)
        throws MultiplexerBlockedException, MultiplexerStoppedException {

        // This blocks the caller for up to blockingTimeoutMillis.
        return blockForResult(evaluateAsync(function), blockingTimeoutMillis);
    }

    @Override
    public <R> CompletableFuture<R> evaluateAsync(
        final Function<? super ServerMultiplexerState, ? extends R> function) {

        // The event runs only on the multiplexer thread. Waiting for it from that thread could
        // never complete.
        assert !isMultiplexerThread();

        final EventCompletableFuture<R> result = new EventCompletableFuture<>(function);
        enqueueEvent(result);
        return result;
    }

    /**
     * Implementation of CompletableFuture derived from MultiplexerEvent, that executes
     * a callback function and completes this CompletableFuture with the result.
     * <p>
     * This enables asynchronous waiting for the multiplexer thread to return.
     *
     * @param <R> The result type returned by this CompletableFuture's join.
     */
    private static final class EventCompletableFuture<R>
        extends CompletableFuture<R>
        implements CancellableMultiplexerEvent<ServerMultiplexerState> {

        private final Function<? super ServerMultiplexerState, ? extends R> function;

        EventCompletableFuture(final Function<? super ServerMultiplexerState, ? extends R> function) {
            this.function = function;
        }

        @Override
        public void handleEvent(final ServerMultiplexerState state) {
            // The future completes only when the multiplexer thread reaches this event in queue
            // order. A function that throws fails the future, and the exception goes on to the
            // multiplexer as before.
            try {
                complete(function.apply(state));
            }
            catch (RuntimeException e) {
                completeExceptionally(e);
                throw e;
            }
        }

        @Override
        public void cancel() {
            // The future then fails with CancellationException, which blockForResult reports as
            // MultiplexerStoppedException.
            cancel(false);
        }
    }

    /**
     * Await completion of a given CompletableFuture, and return its result (or throw a suitable exception).
     * @param result for waiting for.
     * @param timeoutMillis in milliseconds to wait before time out.
     * @param <R> the result type expected from the completable future.
     * @return Result type.
     * @throws MultiplexerBlockedException if timeout expires.
     * @throws MultiplexerStoppedException if the future is cancelled.
     */
    static <R> R blockForResult(
        final CompletableFuture<R> result,
        final long timeoutMillis)
        throws MultiplexerBlockedException, MultiplexerStoppedException {

        try {
            // A timeout maps to MultiplexerBlockedException. Cancellation or an exception from the
            // function both map to MultiplexerStoppedException. Interruption is rethrown as
            // DiffusionInterruptedException.
            return result.get(timeoutMillis, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException e) {
            LOG.warn("MULTIPLEXER_BLOCKING_OPERATION_TIMEOUT", timeoutMillis, e);
            throw new MultiplexerBlockedException(e);
        }
        catch (CancellationException | ExecutionException e) {
            throw new MultiplexerStoppedException(e);
        }
        catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
    }

    @Override
    public SessionClassStatistics.MultiplexerSessionClassStatistics getSessionClassStatistics(
        final SessionConfig connectorConfig) {
        return this.sessionClassStatistics.get(connectorConfig);
    }

    @Override
    protected long postProcess(final boolean idle, MultiplexerRecorder recorder) {
        // Statistics for every session class are published on each cycle.
        for (SessionClassStatistics.MultiplexerSessionClassStatistics shard : allSessionClassStatistics) {
            shard.publish();
        }

        // Perform recording of events.
        final long ri = RECORD_EVENTS_INSTRUCTION.getAndSet(this, RECORD_EVENTS_INSTRUCTION_NULL);
        final long now = recorder.getLastTime();
        // With no new instruction, the recorder only ends a run whose duration has already passed.
        if (ri >= 0) {
            eventRecorder.start(now, ri);
        }
        else if (ri == RECORD_EVENTS_INSTRUCTION_OFF) {
            eventRecorder.end(now);
        }
        else {
            eventRecorder.endIfFinished(now);
        }

        // Counts collected since the last cycle are pushed to each SessionMetrics and then
        // cleared, so each message is counted only once.
        for (Map.Entry<SessionMetrics, MultiplexerSessionMetrics> e : metrics.entrySet()) {
            final MultiplexerSessionMetrics collected = e.getValue();
            e.getKey().updateOutboundMessages(
                collected.getOutboundMessages(),
                collected.getOutboundBilledMessages(),
                collected.getOutboundBytes());
            collected.clear();
        }

        ServerMultiplexerStateImpl multiplexerState = getMultiplexerState();
        multiplexerState.accumulateTopicMetrics();

        // Flush unregistrations when idle, or at the latest once the forced idle processing time has passed
        if (idle || now > forcedIdleProcessingTime) {
            multiplexerState.flushUnregistrations();
            // The next forced flush is due one timeout from now. For example, with now 5000 and
            // the default, the deadline is 15000. The field starts at 0, so the first cycle with a
            // positive time flushes.
            forcedIdleProcessingTime = now + FORCE_IDLE_PROCESSING_TIMEOUT;
        }
        else if (multiplexerState.hasUnflushedUnregistrations()) {
            // Returns the time left until the forced flush. For example, with a deadline of 15000
            // and now 9000, this returns 6000. Long.MAX_VALUE means nothing is pending.
            return forcedIdleProcessingTime - now;
        }

        return Long.MAX_VALUE;
    }

    int getNumberOfClients() {
        return getMultiplexerState().getClientCount();
    }

    @Override
    public Thread getMultiplexerThread() {
        return getThread();
    }

    @Override
    public long getCurrentCycle() {
        return getMultiplexerState().getMultiplexerRecorder().getCycle();
    }

    @Override
    public long getEventsProcessed() {
        return getMultiplexerState().getMultiplexerRecorder().getEventsProcessed();
    }

    @Override
    public long getClientsProcessed() {
        return getMultiplexerState().getMultiplexerRecorder().getClientsProcessed();
    }

    @Override
    public long getIdleCycles() {
        return getMultiplexerState().getMultiplexerRecorder().getIdleCycles();
    }

    @Override
    protected void processEvent(final MultiplexerEvent<MultiplexerState> event) {
        final EventRecorder er = eventRecorder;
        // Events are timed only while recording, which keeps System.nanoTime calls off the normal
        // path.
        if (er.isRecording()) {
            recordEvent(er, event);
        }
        else {
            super.processEvent(event);
        }
    }

    @Override
    protected void handleEventProcessingException(final Exception e) {
        // Failures during event processing are handed to the multiplexer state.
        getMultiplexerState().handleMultiplexerFailure(e);
    }

    /**
     * When the recorder is enabled, use this to process the events.
     * <p>
     * The purpose of this method is to use the timer and avoid branches in calling the timer.
     * @param er                The specific event recorder instance.
     * @param event             The event.
     */
    private void recordEvent(final EventRecorder er, final MultiplexerEvent<MultiplexerState> event) {
        final long start = System.nanoTime();
        super.processEvent(event);
        final long time = System.nanoTime() - start;
        er.recordEvent(event, time);
    }

    void startEventRecording(final long duration) {
        soRecordEventsInstruction(duration);
        // Enqueues an event so the multiplexer wakes and acts on the instruction even when no
        // other events arrive.
        wakeUp();
    }

    void endEventRecording() {
        soRecordEventsInstruction(RECORD_EVENTS_INSTRUCTION_OFF);
        wakeUp();
    }

    private void wakeUp() {
        enqueueEvent(ServerMultiplexerImpl::triggerProcessing);
    }

    /**
     * This is empty on purpose. Its only effect is to wake the multiplexer.
     */
    private static void triggerProcessing(final MultiplexerState s) {
    }

    @Override
    public MultiplexerSessionMetrics multiplexerSessionMetricsFor(final SessionMetrics sessionMetrics) {
        // The entry is created on first request. Its counts are flushed to sessionMetrics and
        // reset on every postProcess.
        return metrics.computeIfAbsent(sessionMetrics, x -> new MultiplexerSessionMetrics());
    }
}
