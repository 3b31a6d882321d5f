package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

/**
 * Collector for submitting reports to a single Usage Collector instance.
 * <p>
 * {@link UsageSnapshot}s held in a cache are sent to the configured collector
 * and removed from the cache on success.
 * <p>
 * Whether a Collector is connected will be reported to the
 * {@link UsageProviderCollectorListener}.
 *
 */
public interface UsageProviderCollector {

    /**
     * System property to set the default send timeout.
     */
    String USAGE_PROVIDER_SEND_TIMEOUT = "diffusion.usage.provider.send.timeout";

    /**
     * Default timeout for send is 10 seconds.
     */
    long DEFAULT_SEND_TIMEOUT = 10L;

    /**
     * Open a session to the configured collector.
     */
    void openSession();

    /**
     * Schedule a connection to the configured collector after the specified delay.
     * <p>
     * Subsequent invocations before the current one has fired should be ignored.
     *
     * @param afterSeconds number of second to schedule connection
     */
    void scheduleOpenSession(long afterSeconds);

    /**
     * Send all of the samples found in the cache to the collector if it is
     * active.
     */
    void sendAll();

    /**
     * Close the connection to the collector.
     * <p>
     * This will send the final sample if the collector connection is active.
     *
     * @param finalSample The final usage snapshot to send.
     * @return a future to monitor when the close process has been completed
     */
    CompletableFuture<Void> close(UsageSnapshot finalSample);
}
