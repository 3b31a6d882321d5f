package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.threads.CacheLinePrePadding;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * A per-multiplexer recorder of times and thresholds.
 *
 *
 */
@SuppressFBWarnings({
    "AT_NONATOMIC_64BIT_PRIMITIVE",
    "AT_NONATOMIC_OPERATIONS_ON_SHARED_VARIABLE",
    "AT_STALE_THREAD_WRITE_OF_PRIMITIVE"
    })
public class MultiplexerRecorder extends CacheLinePrePadding {

    private final MultiplexerReporter reporter;
    private final long threshold;
    private final long reportSuppressionPeriod;

    // Multiplexer thread processing times for the current cycle

    private int events;
    private long eventsLatency;
    private int clients;
    private long clientsLatency;

    // Time recorder for the current event

    private long lastTime = 0;
    // Starts at Long.MIN_VALUE so the first slow cycle is always reported. Adding the period to it
    // does not overflow.
    private long lastReport = Long.MIN_VALUE;

    // Metrics: these must only be updated by the multiplexer thread:

    private volatile long cycle;

    // Only the multiplexer thread writes these, through lazySet. volatile lets any thread read
    // them.
    private volatile long eventsProcessed;
    private volatile long clientsProcessed;
    private volatile long idleCycles;

    /**
     * Construct a new multiplexer recorder
     *
     * @param reporter
     * @param threshold
     */
    public MultiplexerRecorder(MultiplexerReporter reporter, long threshold) {
        // By default, at most one slow-cycle report is made per 5000 ms.
        this(reporter, threshold, 5000L);
    }

    MultiplexerRecorder(MultiplexerReporter reporter, long threshold, long reportSuppressionPeriod) {
        this.reporter = reporter;
        this.threshold = threshold;
        this.reportSuppressionPeriod = reportSuppressionPeriod;
    }

    @MultiplexerOnly
    private long lpCycle() {
        return CYCLE.get(this);
    }

    @MultiplexerOnly
    private void soCycle(long value) {
        CYCLE.lazySet(this, value);
    }

    // Reading and then setting is not atomic. It is only correct while a single thread is the
    // writer.
    private void lazyAdd(AtomicLongFieldUpdater<MultiplexerRecorder> updater, long delta) {
        // only the multiplexer updates, safe
        updater.lazySet(this, updater.get(this) + delta);
    }

    /**
     * Start a new cycle
     */
    @MultiplexerOnly
    public void startCycle() {
        soCycle(lpCycle() + 1);
        events = 0;
        eventsLatency = 0;
        clients = 0;
        clientsLatency = 0;
    }

    /**
     * Update the time datum
     */
    @MultiplexerOnly
    public void updateTime() {
        this.lastTime = SystemTime.currentTimeMillis();
    }

    /**
     * Update the number of events for this cycle and update the event metrics
     *
     * @param count
     * @return the event processing latency for the cycle.
     */
    @MultiplexerOnly
    public long eventsProcessed(int count) {
        // A count of 0 does not call time(), so that interval is added to the next
        // clientsProcessed latency. A later call replaces the latency instead of adding to it.
        if (count > 0) {
            this.eventsLatency = time();
            this.events = count;

            lazyAdd(EVENTS_PROCESSED, count);
        }
        return this.eventsLatency;
    }

    /**
     * Update the number of client sessions that were processed
     *
     * @param count
     */
    @MultiplexerOnly
    public void clientsProcessed(int count) {
        // This accumulates: each call adds the time since the last time() call.
        this.clientsLatency += time();
        this.clients += count;

        lazyAdd(CLIENTS_PROCESSED, count);
    }

    @MultiplexerOnly
    private long time() {
        // Advances lastTime so each interval is counted once. With lastTime 1000 and now 1030, it
        // returns 30.
        final long now = SystemTime.currentTimeMillis();
        final long result = now - lastTime;
        lastTime = now;
        return result;
    }

    /**
     * Called at the end of each processing cycle. Updates metrics as appropriate and triggers reporting if necessary.
     *
     * @param idle
     */
    @MultiplexerOnly
    public void endCycle(boolean idle) {
        if (idle) {
            lazyAdd(IDLE_CYCLES, 1);
        }

        // A report needs the cycle's total latency to reach the threshold and a full suppression
        // period since the last report, both measured on lastTime. With a threshold of 1000, 600 +
        // 450 = 1050 is reported.
        if (eventsLatency + clientsLatency >= threshold
            && lastTime >= lastReport + reportSuppressionPeriod) {

            this.lastReport = lastTime;
            reporter.reportSlowCycle(lpCycle(), events, eventsLatency, clients, clientsLatency);
        }
    }

    /**
     * @return the last recorded time datum
     */
    @MultiplexerOnly
    public long getLastTime() {
        // only read from the multiplexer thread
        return lastTime;
    }

    // The following metrics can be read from any thread

    /**
     * @return the current cycle
     */
    public long getCycle() {
        return cycle;
    }

    /**
     * @return events processed
     */
    public long getEventsProcessed() {
        return eventsProcessed;
    }

    /**
     * @return clients processed
     */
    public long getClientsProcessed() {
        return clientsProcessed;
    }

    /**
     * @return idle cycles
     */
    public long getIdleCycles() {
        return idleCycles;
    }

    private static final AtomicLongFieldUpdater<MultiplexerRecorder> CYCLE =
        AtomicLongFieldUpdater.newUpdater(MultiplexerRecorder.class, "cycle");

    private static final AtomicLongFieldUpdater<MultiplexerRecorder> EVENTS_PROCESSED =
        AtomicLongFieldUpdater.newUpdater(MultiplexerRecorder.class, "eventsProcessed");

    private static final AtomicLongFieldUpdater<MultiplexerRecorder> CLIENTS_PROCESSED =
        AtomicLongFieldUpdater.newUpdater(MultiplexerRecorder.class, "clientsProcessed");

    private static final AtomicLongFieldUpdater<MultiplexerRecorder> IDLE_CYCLES =
        AtomicLongFieldUpdater.newUpdater(MultiplexerRecorder.class, "idleCycles");
}
