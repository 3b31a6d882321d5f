package com.dortaria.diffusion.multiplexer;

import com.carrotsearch.hppc.ObjectOpenHashSet;
import com.carrotsearch.hppc.procedures.ObjectProcedure;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.exceptions.UncheckedInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.multiplexer.events.ClientWakeupEvent;
import com.dortaria.diffusion.multiplexer.events.MultiplexerEvent;
import com.dortaria.diffusion.util.concurrent.BackOffIdleStrategy;
import com.dortaria.diffusion.util.concurrent.IdleStrategy;
import com.dortaria.diffusion.util.concurrent.threads.ThreadFactoryImpl;
import com.dortaria.diffusion.util.queues.BatchProcessor;
import com.dortaria.diffusion.util.queues.MPSCArrayQueue;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link Multiplexer} that consumes events from an event
 * queue.
 */
final class EventDrivenMultiplexer
    implements Multiplexer, Runnable {

    /** Log implementation. */
    private static final Logger LOG =
        LoggerFactory.getLogger(EventDrivenMultiplexer.class);

    /**
     * Each caller passes in and keeps its own idle counter, so every waiting thread backs off
     * independently.
     */
    private static final IdleStrategy WAIT = new BackOffIdleStrategy();

    private final String multiplexerName;

    private final ScheduledExecutorService scheduler;

    private final ThreadFactory threadFactory;

    private final MPSCArrayQueue<MultiplexerEvent> eventQueue;

    @SuppressWarnings("resource")
    private final MultiplexerEventProcessor multiplexerEventProcessor =
        new MultiplexerEventProcessor(this);

    /**
     * Concurrent because register can run on any thread while getLoad and clear read or iterate
     * the set.
     */
    private final Set<MultiplexerClient> clients =
        Collections.newSetFromMap(
            new ConcurrentHashMap<MultiplexerClient, Boolean>(
                1024, 0.75F, 4));

    /**
     * Not thread-safe. Subscribe, unsubscribe and unregister assert that they run on the
     * multiplexer thread.
     */
    private final Map<String, ObjectOpenHashSet<MultiplexerClient>>
        topicToClients = new HashMap<>();

    /**
     * Keyed by identity, so a client is found by reference, not by equals.
     */
    private final Map<MultiplexerClient, ObjectOpenHashSet<String>>
        clientToTopics = new IdentityHashMap<>();

    /**
     * State only moves forward: start moves INITIAL to STARTING, run moves STARTING to RUNNING,
     * and stop moves any state to STOPPED.
     */
    private static enum State {
        INITIAL,
        STARTING,
        RUNNING,
        STOPPED;
    }

    private final AtomicReference<State> state =
        new AtomicReference<>(State.INITIAL);

    /**
     * Checked on every loop pass and every enqueue. Stop sets it after state is already STOPPED.
     */
    private volatile boolean stopped;

    /**
     * Counted down once when run exits, so stop can wait until clear has finished.
     */
    private final CountDownLatch shutdownLatch = new CountDownLatch(1);

    /**
     * Null before start and after run ends, so isMultiplexerThread is then false on every thread.
     */
    private volatile Thread thread;

    private volatile MultiplexerLatencyReporter latencyReporter =
        MultiplexerLatencyReporter.NULL_REPORTER;

    /**
     * Constructor.
     *
     * @param multiplexerName
     *            Diagnostic label for the multiplexer, possibly incorporating a
     *            number or some other identifier.
     * @param qSize
     *            Maximum number of events the multiplexer can queue.
     * @param scheduler
     *            A thread pool in charge of timer operations.
     * @param threadPriority
     *            Priority for the thread
     */
    @SuppressWarnings("resource")
    public EventDrivenMultiplexer(
        final String multiplexerName,
        final int qSize,
        final ScheduledExecutorService scheduler,
        final int threadPriority) {

        this.multiplexerName = multiplexerName;
        this.threadFactory = new ThreadFactoryImpl(multiplexerName,
            threadPriority);
        this.eventQueue = new MPSCArrayQueue<>(qSize);
        this.scheduler = scheduler;
    }

    /**
     * Sets the latency reporter for this multiplexer.
     *
     * @param reporter A reporter.
     */
    public void setLatencyReporter(final MultiplexerLatencyReporter reporter) {

        this.latencyReporter = reporter;
    }

    public String getName() {
        return multiplexerName;
    }

    @Override
    public void register(final MultiplexerClient client) {
        // The client is added before it is attached. Its wakeups are only queued once its
        // multiplexer is this one.
        clients.add(client);
        client.setMultiplexer(this);
    }

    @Override
    public void unregister(final MultiplexerClient client) {
        assert isMultiplexerThread();
        clients.remove(client);
        removeClientFromMaps(client);
    }

    /**
     * Makes the necessary clean up tasks to remove a client from the
     * relevant maps.
     *
     * @param client
     *            The multiplexer client to remove.
     */
    private void removeClientFromMaps(final MultiplexerClient client) {
        // Detaching first turns later wakeup and scheduleNextWakeup calls for this client into
        // no-ops.
        client.setMultiplexer(null);
        final ObjectOpenHashSet<String> clientTopics =
            clientToTopics.remove(client);

        if (clientTopics != null) {
            clientTopics.forEach(
                new ObjectProcedure<String>() {

                    @Override
                    public void apply(String topicName) {
                        final ObjectOpenHashSet<MultiplexerClient> topicClients =
                            topicToClients.get(topicName);

                        if (topicClients != null) {
                            topicClients.remove(client);
                        }
                    }
                });

            clientTopics.clear();
        }
    }

    /**
     * Starts the multiplexer thread.
     */
    public void start() {
        // Only the first call creates a thread. Repeated or concurrent calls return quietly, and
        // so does a call after stop.
        if (!state.compareAndSet(State.INITIAL, State.STARTING)) {
            // Already started
            return;
        }

        // The field is set before the thread starts, so run already sees itself as the multiplexer
        // thread.
        final Thread thread = threadFactory.newThread(this);
        this.thread = thread;
        thread.start();
    }

    /**
     * Stops the multiplexer thread.
     */
    public void stop() {
        // If the loop never reached RUNNING, stop returns at once. A thread still in STARTING then
        // fails its state change and exits.
        final State previousState = state.getAndSet(State.STOPPED);

        stopped = true;

        if (previousState == State.RUNNING) {
            try {
                // Blocks until run's finally has cleared the maps. Called on the multiplexer
                // thread itself while running, this never returns.
                shutdownLatch.await();
            } catch (InterruptedException e) {
                throw new UncheckedInterruptedException(e);
            }
        }
    }

    /**
     * Retrieve the load of this multiplexer, measured as the number of
     * registered clients.
     *
     * @return a value which signifies system load
     */
    public int getLoad() {
        return clients.size();
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void run() {
        if (LOG.isInfoEnabled()) {
            LOG.info(I18nUtils.getText("MULTIPLEXER_STARTED"), this);
        }

        try {
            // Fails when stop won the race. The finally block still clears and releases the latch.
            if (!state.compareAndSet(State.STARTING, State.RUNNING)) {
                return;
            }

            // This is the main multiplexer loop
            while (!stopped) {
                // Reset on every pass, so back-off starts again after each processed client.
                int idleCounter = 0;

                // Spins only while idle, meaning nothing was drained and no client is pending.
                // Drained events are already handled inside drain.
                while (handleIncomingEvents() && !stopped) {
                    idleCounter = WAIT.idle(idleCounter);
                }

                if (stopped) {
                    break;
                }

                // Process the next client that has pending work, then go
                // back to handling incoming events
                if (multiplexerEventProcessor.hasMoreClients()) {
                    // Wall-clock milliseconds. Only a true result is reported, so failed or false
                    // runs are not measured.
                    final long processTime = System.currentTimeMillis();
                    if (processNextClient()) {
                        final long latency = System.currentTimeMillis() - processTime;
                        latencyReporter.reportProcessingLatency(latency);
                    }
                }
            }
        } finally {

            try {
                // Runs on the multiplexer thread, which the unsynchronised maps need, whether the
                // loop ended normally or by exception.
                clear();
            } finally {
                this.thread = null;
                shutdownLatch.countDown();
            }
        }
    }

    private void clear() {
        // Drain the multiplexer queue
        eventQueue.drain(
            new BatchProcessor<MultiplexerEvent>() {

                @Override
                public void onEvent(final MultiplexerEvent item,
                    final boolean endOfBatch) {
                    // Simply do nothing
                }
            });

        // Clear the dispatcher of any pending clients
        while (multiplexerEventProcessor.hasMoreClients()) {
            multiplexerEventProcessor.pollNextClient();
        }

        // Detach all the clients
        for (final MultiplexerClient client : clients) {
            removeClientFromMaps(client);
        }

        clients.clear();
        clientToTopics.clear();

        for (ObjectOpenHashSet<MultiplexerClient> topicClients :
            topicToClients.values()) {
            topicClients.clear();
        }

        topicToClients.clear();
    }

    /**
     * Retrieves all the events from the event queue and hands them to the
     * event processor.
     *
     * @return <code>true</code> if no events were drained and no clients
     *             have pending work.
     */
    private boolean handleIncomingEvents() {
        // Each drained event goes to the processor, which may mark clients as pending.
        final long numberOfEventsDrained = eventQueue.drain(
            multiplexerEventProcessor);

        return numberOfEventsDrained == 0 &&
            !multiplexerEventProcessor.hasMoreClients();
    }

    /**
     * Returns the size of the event queue.
     *
     * @return the number of events in the event queue.
     */
    public int getEventQueueSize() {
        return eventQueue.size();
    }

    /**
     * Processes the next client with pending work.
     *
     * @return the result of processing the client, <code>false</code> on
     *             error.
     */
    private boolean processNextClient() {
        final MultiplexerClient client =
            multiplexerEventProcessor.pollNextClient();

        try {
            // Exceptions are caught so that one failing client cannot end the loop.
            return client.process(multiplexerEventProcessor);
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                    I18nUtils.getText("MULTIPLEXER_ERROR_PROCESSING_CLIENT"),
                    client, e);
            }

            return false;
        }
    }

    @Override
    public void wakeup(final MultiplexerClient client) {
        // Ignored for null clients and for clients attached elsewhere or already detached.
        if (client != null && client.getMultiplexer() == this) {
            enqueueEvent(new ClientWakeupEvent(client));
        }
    }

    @Override
    public void scheduleNextWakeup(final MultiplexerClient client,
        final long timeToWakeup) {
        if (client != null && client.getMultiplexer() == this) {
            // timeToWakeup is a delay in milliseconds.
            delayEvent(timeToWakeup, new ClientWakeupEvent(client));
        }
    }

    /**
     * Schedule an event to be added to the events queue at some point in the
     * future.
     *
     * @param delay
     *            delay in milliseconds
     * @param event
     *            an event to be enqueued.
     */
    void delayEvent(
        final long delay,
        final MultiplexerEvent event) {

        // The event is offered from a scheduler thread, so a full queue makes that thread wait in
        // enqueueEvent.
        scheduleBackgroundTask(
            new Runnable() {
                @Override
                public void run() {
                    enqueueEvent(event);
                }
            }, delay);
    }

    @Override
    public void enqueueEvent(
        final MultiplexerEvent event) {

        // After stop, events are dropped without notice.
        if (stopped) {
            return;
        }

        if (eventQueue.offer(event)) {
            return;
        }

        // The multiplexer thread cannot wait for space because it is the only thread that drains
        // the queue.
        if (isMultiplexerThread()) {
            // Handle directly rather than waiting on our own queue
            event.handleEvent(this, multiplexerEventProcessor);
            return;
        }

        // Nothing drains the queue before start, so waiting would never end.
        if (state.get() == State.INITIAL) {
            // Can't wait - multiplexer is not started
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("MULTIPLEXER_OVERFLOW"),
                    this);
            }

            throw new IllegalStateException("Multiplexer overflow");
        }

        // While starting or running, retry with back-off until space appears. After stop the event
        // is dropped. The log lines fire only when the counter equals exactly 100 or 1000.
        int idleCounter = 0;

        // Event queue overflow
        while (!stopped) {
            if (eventQueue.offer(event)) {
                return;
            }

            if (idleCounter == 100 && LOG.isInfoEnabled()) {
                LOG.info(
                    I18nUtils.getText("MULTIPLEXER_EVENT_DELAYED"));
            }

            if (idleCounter == 1000 && LOG.isInfoEnabled()) {
                LOG.info(
                    I18nUtils.getText("MULTIPLEXER_EVENT_MORE_DELAYED"));
            }

            idleCounter = WAIT.idle(idleCounter);
        }
    }

    @Override
    public final void subscribeClient(final MultiplexerClient client,
        final String topicName) {

        assert isMultiplexerThread();
        // A topic set is created on first subscription. Sets emptied by unsubscribe stay in the
        // map until clear.
        ObjectOpenHashSet<MultiplexerClient> clients = topicToClients.get(
            topicName);

        if (clients == null) {
            clients = new ObjectOpenHashSet<>();
            topicToClients.put(topicName, clients);
        }

        if (!clients.contains(client)) {
            clients.add(client);
        }

        ObjectOpenHashSet<String> clientTopics = clientToTopics.get(client);

        if (null == clientTopics) {
            clientTopics = new ObjectOpenHashSet<>();
            clientToTopics.put(client, clientTopics);
        }

        clientTopics.add(topicName);
    }

    @Override
    public final void unsubscribeClient(final MultiplexerClient client,
        final String topicName) {

        assert isMultiplexerThread();

        ObjectOpenHashSet<MultiplexerClient> topicClients =
            topicToClients.get(topicName);

        if (topicClients != null) {
            topicClients.remove(client);
        }

        ObjectOpenHashSet<String> clientTopics =
            clientToTopics.get(client);

        if (clientTopics != null) {
            clientTopics.remove(topicName);
        }
    }

    /**
     * Returns the number of registered clients.
     *
     * @return The number of {@link MultiplexerClient} s registered.
     */
    public int getNumberOfClients() {
        return getLoad();
    }

    @Override
    public boolean isMultiplexerThread() {
        return thread == Thread.currentThread();
    }

    /* package protected */ Thread getThread() {
        return thread;
    }

    @Override
    public void scheduleBackgroundTask(final Runnable runnable, final long delay) {
        try {
            // Rejected tasks are logged and dropped, so a delayed wakeup is lost once the
            // scheduler refuses work.
            scheduler.schedule(runnable, delay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils
                    .getText("MULTIPLEXER_EVENT_SCHEDULE_FAILURE"), e);
            }
        }
    }

    @Override
    public void sendTopicMessage(final TopicMessage message,
        final MultiplexerClient excludedClient,
        final MessagePriority priority) {

        final ObjectOpenHashSet<MultiplexerClient> clients =
            topicToClients.get(message.getTopicName());

        if (clients == null) {
            return;
        }

        // Walks the set's slot arrays directly. A slot holds a client only where allocated is
        // true.
        final Object[] keys = clients.keys;
        final boolean[] allocated = clients.allocated;

        if (excludedClient == null) {
            // No excluded client - process all
            for (int i = 0; i < allocated.length; i++) {
                if (allocated[i]) {
                    final MultiplexerClient client =
                        (MultiplexerClient)keys[i];

                    // A true result puts the client on the pending list so the loop processes it.
                    if (client.queueMessage(message, priority)) {
                        // Schedule eager processing for this client
                        multiplexerEventProcessor.add(client);
                    }
                }
            }
        } else {
            // Excluded client - skip it
            for (int i = 0; i < allocated.length; i++) {
                if (allocated[i]) {
                    final MultiplexerClient client =
                        (MultiplexerClient)keys[i];

                    // The excluded client is skipped by reference, not by equals.
                    if (excludedClient != client &&
                        client.queueMessage(message, priority)) {
                        // Schedule eager processing for this client
                        multiplexerEventProcessor.add(client);
                    }
                }
            }
        }
    }
}
