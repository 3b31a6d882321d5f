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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for a Multiplexer.
 *
 */
final class EventDrivenMultiplexer implements Multiplexer, Runnable {

    /** Logger instance. */
    private static final Logger LOG = LoggerFactory.getLogger(EventDrivenMultiplexer.class);
    /** Idle strategy used while waiting. */
    private static final IdleStrategy WAIT = new BackOffIdleStrategy();

    /** Represents the possible states of this multiplexer. */
    private static enum State {

        /** The multiplexer has not yet been started. */
        INITIAL,
        /** The multiplexer has been started and not yet stopped. */
        RUNNING,
        /** The multiplexer has been stopped. */
        STOPPED
    }

    /** The name of the multiplexer. */
    private final String multiplexerName;
    /** The event queue. */
    private final MPSCArrayQueue<MultiplexerEvent> eventQueue;
    /** The batch event processor. */
    private final MultiplexerEventProcessor multiplexerEventProcessor = new MultiplexerEventProcessor(this);
    /** All clients that the multiplexer processes. */
    private final Set<MultiplexerClient> clients = Collections.newSetFromMap(new ConcurrentHashMap<MultiplexerClient, Boolean>(1024, 0.75f, 4));
    /** Map from topic to multiplexer clients. Only touched by the multiplexer thread. */
    private final Map<String, ObjectOpenHashSet<MultiplexerClient>> topicToClients = new HashMap<>();
    /** Reverse map from multiplexer client to topics. */
    private final Map<MultiplexerClient, ObjectOpenHashSet<String>> clientToTopics = new IdentityHashMap<>();
    /** The state of the multiplexer. */
    private volatile State state = State.INITIAL;
    /** The thread the multiplexer runs on. */
    private volatile Thread thread;
    /** Released when the multiplexer has stopped. */
    private final CountDownLatch shutdownLatch = new CountDownLatch(1);
    /** Latency reporter. */
    private MultiplexerLatencyReporter latencyReporter;
    /** Scheduler of the multiplexer */
    private final ScheduledExecutorService scheduler;

    /**
     * Creates the single thread that runs run(), named after the multiplexer id and using the
     * given priority.
     */
    private final ThreadFactory threadFactory;

    /**
     * The main constructor.
     */
    public EventDrivenMultiplexer(final String id, final int qSize, final ScheduledExecutorService scheduler, int threadPriority) {
        // No thread exists until start(). qSize is the fixed capacity of the event queue.
        multiplexerName = id;
        threadFactory = new ThreadFactoryImpl(id, threadPriority);
        eventQueue = new MPSCArrayQueue<>(qSize);
        this.scheduler = scheduler;
    }

    @Override
    public void setLatencyReporter(MultiplexerLatencyReporter reporter) {
        latencyReporter = reporter;
    }

    @Override
    public String getName() {
        return multiplexerName;
    }

    @Override
    public void register(final MultiplexerClient client) {
        // Callable from any thread, because clients is backed by a ConcurrentHashMap. The topic
        // maps are not touched here.
        clients.add(client);
        client.setMultiplexer(this);
    }

    @Override
    public void unregister(final MultiplexerClient client) {
        // Must run on the multiplexer thread, because the topic maps are plain unsynchronized
        // maps.
        assert isMultiplexerThread(); 
        clients.remove(client);
        removeClientFromMaps(client);
    }
    
    private void removeClientFromMaps(final MultiplexerClient client) {
        // Cleared first so that later wakeup and scheduleNextWakeup calls from this client fail
        // the getMultiplexer() == this check and are ignored.
        client.setMultiplexer(null);
        final ObjectOpenHashSet<String> clientTopics = clientToTopics.remove(client);
        if (clientTopics != null) {
            clientTopics.forEach(new ObjectProcedure<String>() {
                @Override
                public void apply(String topicName) {
                    final ObjectOpenHashSet<MultiplexerClient> topicClients = topicToClients.get(topicName);
                    if (topicClients != null) {
                        topicClients.remove(client);
                    }
                }
            });
            clientTopics.clear();
        }
    }
    
    @Override
    public synchronized void start() {
        // start is idempotent, and a stopped multiplexer cannot be restarted because state never
        // returns to INITIAL.
        if (state != State.INITIAL) {
            return;
        }

        state = State.RUNNING;
        final Thread thread = threadFactory.newThread(this);
        // Assigned before the thread starts, so isMultiplexerThread() is already true for the
        // first event the thread handles.
        this.thread = thread;
        thread.start();
    }

    @Override
    public synchronized void stop() {
        // Concurrent callers queue on the monitor. Once the first caller returns, later callers
        // return at once.
        if (state == State.STOPPED) {
            return;
        }

        // run() must already be running: the latch is counted down only when run() exits. Calling
        // this from the multiplexer thread would wait on itself.
        state = State.STOPPED;
        try {
            shutdownLatch.await();
        } catch (final InterruptedException e) {
            // State is already STOPPED, so the loop still exits even though this caller stops
            // waiting.
            throw new UncheckedInterruptedException(e);
        }
    }

    /**
     * The number of entries in {@link #clients} is not lock protected so it is an approximation.
     *
     * @return The load of this multiplexer.
     */
    public int getLoad() {
        return clients.size();
    }

    @Override
    public String toString() {
        return getName();
    }

    /** @return Whether this multiplexer has stopped. */
    private boolean isStopped() {
        return state == State.STOPPED;
    }

    @Override
    public void run() {

        if (LOG.isInfoEnabled()) {
            LOG.info(I18nUtils.getText("MULTIPLEXER_STARTED"), this);
        }
        try {
            // Each outer pass drains events first and then processes at most one client, so no
            // single client can hold off queued events.
            while (!isStopped()) {
                // first sleep while there's no incoming events and no clients
                int idleCounter = 0;
                // Spins with back-off only while nothing was drained and no client is pending.
                // Events are handled inside handleIncomingEvents itself.
                while (handleIncomingEvents() && !isStopped()) {
                    idleCounter = WAIT.idle(idleCounter);
                }
                if (isStopped()) {
                    return;
                }
                /* process one client */

                if (multiplexerEventProcessor.hasMoreClients()) {
                    // Wall-clock milliseconds. Latency is reported only when process returns true,
                    // not when it returns false or throws.
                    long processTime = System.currentTimeMillis();
                if (processNextClient()) {
                    long latency = System.currentTimeMillis() - processTime;
                    if (latencyReporter != null) {
                        latencyReporter.reportProcessingLatency(latency);
                    }
                }
                }
            }
        } finally {
            try {
                // Runs even if the loop ends by an Error. The inner finally clears the thread and
                // releases stop() even if clear throws.
                clear();
            } finally {
                thread = null;
                shutdownLatch.countDown();
            }
        }
    }

    /** Discards all pending events, clients and subscriptions. */
    private void clear() {
        // Pending events are dropped without being handled.
        while (eventQueue.poll() != null) {
            // Empty loop.
        }
        while (multiplexerEventProcessor.hasMoreClients()) {
            multiplexerEventProcessor.pollNextClient();
        }
        // Each client's multiplexer reference is cleared, so later wakeups from it are ignored.
        // Clients receive no notifyClose.
        for (MultiplexerClient client : clients) {
            removeClientFromMaps(client);
        }
        clients.clear();
        clientToTopics.clear();
        for (ObjectOpenHashSet<MultiplexerClient> topicClients : topicToClients.values()) {
            topicClients.clear();
        }
        topicToClients.clear();
    }

    /** @return Whether there were no events to handle. */
    private boolean handleIncomingEvents() {
        // Each drained event is passed to multiplexerEventProcessor.onEvent. Returns true only
        // when idle: nothing drained and no client pending.
        final long numberOfEventsDrained = eventQueue.drain(multiplexerEventProcessor);
        return numberOfEventsDrained == 0 && !multiplexerEventProcessor.hasMoreClients();
    }

    /** @return The number of enqueue events outstanding. */
    public int getEventQueueSize() {
        return eventQueue.size();
    }

    /** @return The result of processing the next client, or <code>false</code> if processing failed. */
    private boolean processNextClient() {
        // Non-null because the caller checked hasMoreClients. The client is processed again only
        // if it, or an event, adds it back to the bucket.
        final MultiplexerClient client = multiplexerEventProcessor.pollNextClient();
        try {
            // Only Exception is caught here. An Error still ends the run loop.
            return client.process(multiplexerEventProcessor);
        } catch (Exception e) {
            // Catching Exception so that a failing client does not stop the multiplexer
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("MULTIPLEXER_ERROR_PROCESSING_CLIENT"), client, e);
            }
        }
        return false;
    }

    @Override
    public void wakeup(final MultiplexerClient client) {
        // Ignores null and any client not currently registered with this multiplexer.
        if (client != null && client.getMultiplexer() == this) {
            enqueueEvent(new ClientWakeupEvent(client));
        }
    }

    @Override
    public void scheduleNextWakeup(final MultiplexerClient client, final long timeToWakeup) {
        if (client != null && client.getMultiplexer() == this) {
            // The wakeup always goes through the scheduler, even at zero delay. The registration
            // check happens now, not when the delay ends.
            delayEvent(timeToWakeup, new ClientWakeupEvent(client));
        }
    }

    /**
     * Delay the given enqueue event on the scheduler.
     * <p>
     * This method always goes through the scheduler, even if 
     * delay is zero or less.
     * 
     * @param delay The delay in milliseconds.
     * @param event The event to enqueue.
     */
    void delayEvent(long delay, final MultiplexerEvent event) {
        // If the scheduler rejects the task, the event is dropped after a warning.
        scheduleBackgroundTask(new Runnable() {
            @Override
            public void run() {
                enqueueEvent(event);
            }
        }, delay);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void enqueueEvent(final MultiplexerEvent event) {
        // Events offered after stop are silently dropped.
        if (isStopped()) {
            return;
        }
        if (eventQueue.offer(event)) {
            return;
        }
        /* best thing here is to just run the event on this thread... */
        if (isMultiplexerThread()) {
            // Only this thread drains the queue, so waiting here would never end. The event runs
            // inline, ahead of events already queued.
            event.handleEvent(this, multiplexerEventProcessor);
            return;
        }
        /* only at start up should we see no room and not know about it */
        if (state == State.INITIAL) {
            if (LOG.isErrorEnabled()) {
                LOG.error(I18nUtils.getText("MULTIPLEXER_OVERFLOW"), this);
            }
            throw new IllegalStateException("Multiplexer overflow");
        }

        // Other threads wait with back-off until there is space or the multiplexer stops. The log
        // lines fire when the idle strategy's counter equals 100 and 1000.
        int idleCounter = 0;
        while (!isStopped()) {
            // is there space yet?
            if (eventQueue.offer(event)) {
                return;
            }
            /* warn when queue has been full for a while */
            if (idleCounter == 100) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(I18nUtils.getText("MULTIPLEXER_EVENT_DELAYED"));
                }
            }
            if (idleCounter == 1000) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(I18nUtils.getText("MULTIPLEXER_EVENT_MORE_DELAYED"));
                }
            }
            idleCounter = WAIT.idle(idleCounter);
        }
    }

    @Override
    public void subscribeClient(final MultiplexerClient client, final String topicName) {
        // The topic maps are owned by the multiplexer thread.
        assert isMultiplexerThread();
        // add client to the list of clients for the passed topic 
        ObjectOpenHashSet<MultiplexerClient> clients = topicToClients.get(topicName);
        if (clients == null) {
            clients = new ObjectOpenHashSet<>();
            topicToClients.put(topicName, clients);
        }
        if (!clients.contains(client)) {
            clients.add(client);
        }
        // add topic to client topic list 
        ObjectOpenHashSet<String> clientTopics = clientToTopics.get(client);
        if (clientTopics == null) {
            clientTopics = new ObjectOpenHashSet<>();
            clientToTopics.put(client, clientTopics);
        }
        // A duplicate subscription leaves a single entry in each set.
        clientTopics.add(topicName);
    }

    @Override
    public void unsubscribeClient(final MultiplexerClient client, final String topicName) {
        assert isMultiplexerThread();
        final ObjectOpenHashSet<MultiplexerClient> topicClients = topicToClients.get(topicName);
        if (topicClients != null) {
            // Unsubscribing a pair that was never subscribed does nothing. Emptied sets stay in
            // the maps.
            topicClients.remove(client);
        }
        final ObjectOpenHashSet<String> clientTopics = clientToTopics.get(client);
        if (clientTopics != null) {
            clientTopics.remove(topicName);
        }
    }

    /** @return The number of clients on this multiplexer. */
    @Override
    public int getNumberOfClients() {
        return getLoad();
    }

    @Override
    public boolean isMultiplexerThread() {
        // False before start and after run exits, since thread is null then.
        return thread == Thread.currentThread();
    }

    /** @return the thread for this queue. */
    Thread getThread() {
        return thread;
    }

    @Override
    public void scheduleBackgroundTask(final Runnable runnable, final long delay) {
        try {
            // The runnable runs on a scheduler thread, never on the multiplexer thread. A rejected
            // task is dropped with a warning.
            scheduler.schedule(runnable, delay, TimeUnit.MILLISECONDS);
        } catch (final RejectedExecutionException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("MULTIPLEXER_EVENT_SCHEDULE_FAILURE"), e);
            }
        }
    }

    @Override
    public void sendTopicMessage(TopicMessage message, MultiplexerClient excludedClient, MessagePriority priority) {
        // Reads topicToClients and fills the event processor, neither of which is synchronized, so
        // it belongs on the multiplexer thread.
        final ObjectOpenHashSet<MultiplexerClient> clients = topicToClients.get(message.getTopicName()); 
        if (clients == null) {
            return;
        }
        // Walks the set's backing arrays, where a slot holds a client only when allocated is true.
        // The set must not change during the loop.
        final Object[] keys = clients.keys;
        final boolean[] allocated = clients.allocated;
        if (excludedClient == null) {
            for (int i=0; i < allocated.length; i++) {
                if (allocated[i]) {
                    final MultiplexerClient client = (MultiplexerClient)keys[i];
                    // The client is queued for processing only when queueMessage says it needs it.
                    // The processor drops duplicates.
                    if (client.queueMessage(message, priority)) {
                        multiplexerEventProcessor.add(client);
                    }
                }
            }
        } else {
            for (int i=0; i < allocated.length; i++) {
                if (allocated[i]) {
                    final MultiplexerClient client = (MultiplexerClient)keys[i];
                    // Exclusion is by identity, not equals.
                    if ((excludedClient != client) && (client.queueMessage(message, priority))) {
                        multiplexerEventProcessor.add(client);
                    }
                }
            }
        }
    }
}
