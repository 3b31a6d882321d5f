package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;

/**
 * Records stats and reports when events or clients exceed latency thresholds. Note that this implementation is not
 * thread safe and should only be used by the {@link Multiplexer} thread.
 */
@MultiplexerOnly
public final class MultiplexerRecorder {
    private final MultiplexerReporter reporter;

    private final long threshold;
    private final long reportSuppressionPeriod;

    // Counts
    private long cycle;
    private int events;
    private long eventsLatency;
    private int clients;
    private long clientsLatency;

    // Times
    private long lastTime = 0;
    /**
     * MIN_VALUE lets the first slow cycle be reported without waiting out the suppression period.
     */
    private long lastReport = Long.MIN_VALUE;

    /**
     * Constructor.
     *
     * @param reporter to report to when conditions are met
     * @param threshold if the last cycle took at least this number of milliseconds, it is reported
     */
    public MultiplexerRecorder(MultiplexerReporter reporter, long threshold) {
        // Reports are suppressed for 5000 ms after each one by default.
        this(reporter, threshold, 5000L);
    }

    /**
     * Constructor.
     *
     * @param reporter to report to when conditions are met
     * @param threshold if the last cycle took at least this number of milliseconds, it is reported
     * @param reportSuppressionPeriod the number of milliseconds for which reports should be suppressed
     */
    public MultiplexerRecorder(MultiplexerReporter reporter, long threshold, long reportSuppressionPeriod) {
        this.reporter = reporter;
        this.threshold = threshold;
        this.reportSuppressionPeriod = reportSuppressionPeriod;
    }

    /** Called at start of multiplexer cycle. */
    public void startCycle() {
        cycle++;
        events = 0;
        eventsLatency = 0;
        clients = 0;
        clientsLatency = 0;
    }

    /** Called whenever system time has been retrieved. */
    public void updateTime() {
        lastTime = SystemTime.currentTimeMillis();
    }

    /**
     * Should be called whenever events processing block is complete.
     *
     * @param count the number of events that have been processed
     * @return time taken for the events to be processed
     */
    public long eventsProcessed(int count) {
        if (count > 0) {
            // Measured from the last clock read, so updateTime must precede the timed block. A
            // zero count leaves the latency untouched.
            eventsLatency = time();
            events += count;
        }
        return eventsLatency;
    }

    /**
     * @param count of an event to add to the stats.
     */
    public void addEvent(int count) {
        // Counts without timing, for events handled one at a time after a blocking wait.
        events += count;
    }

    /**
     * Should be called whenever a client has been processed.
     *
     * @param count the number of clients processed
     */
    public void clientsProcessed(int count) {
        clientsLatency = time();
        // Replaces the count rather than adding to it.
        clients = count;
    }

    private long time() {
        final long now = SystemTime.currentTimeMillis();
        final long result = now - lastTime;
        // Each timing advances lastTime, so the event and client latencies cover separate spans.
        lastTime = now;
        return result;
    }

    /** Called at end of each multiplexer cycle. */
    public void endCycle() {

        // If the latency reached the threshold, the suppression period since the
        // last report has passed and anything was processed, then report.

        if (eventsLatency + clientsLatency >= threshold && lastTime >= lastReport + reportSuppressionPeriod && events + clients != 0) {
            // At most one report per suppression period: with period 5000, a slow cycle at 3000
            // after a report at 0 is not reported.
            lastReport = lastTime;
            reporter.reportSlowCycle(cycle, events, eventsLatency, clients, clientsLatency);
        }
    }

    /**
     * @return the last time the clock was read.
     */
    public long getLastTime() {
        return lastTime;
    }
}
