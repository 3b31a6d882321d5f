package com.dortaria.diffusion.adapters.jms.core.jmsprovider;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * <p>
 * Implementation of the Reconnector interface that schedules reconnection attempts
 * by making use of a ScheduledExecutorService which increases the delay between
 * subsequent reconnection attempts up to a configurable maximum provided.
 * </p>
 * <p>
 * The state of a <code>JMSProvider</code> determines when a reconnection task should
 * be scheduled and when it's re-connection attempts should be cancelled.
 * </p>
 */
@ThreadSafe
public final class ReconnectorImpl implements Reconnector {
    private static final Logger LOG = I18nLogger.getLogger(ReconnectorImpl.class);

    private final ScheduledExecutorService executorService;
    private final JMSProviderStatusRegister statusRegister;
    private final BackoffFrequencies frequencies;
    /**
     * One field for all providers that report to this instance. Only the latest scheduled attempt
     * is held.
     */
    @GuardedBy("this")
    private ScheduledFuture<?> future;
    @GuardedBy("this")
    private JMSProvider futureProvider;

    /**
     * Creates an instance using a single thread scheduled executor service.
     *
     * @param minFrequency the initial backoff period between reconnect attempts
     * @param maxFrequency the max backoff period between reconnect attempts
     */
    public ReconnectorImpl(int minFrequency, int maxFrequency, JMSProviderStatusRegister statusRegister) {
        // A single-thread pool, so reconnect tasks for all providers run one at a time.
        this(
                Executors.newScheduledThreadPool(1),
                new BackoffFrequencies(minFrequency, maxFrequency),
                null,
                statusRegister);
    }

    ReconnectorImpl(
            ScheduledExecutorService executorService,
            BackoffFrequencies frequencies,
            ScheduledFuture<?> future,
            JMSProviderStatusRegister statusRegister
    ) {
        this.executorService = executorService;
        this.frequencies = frequencies;
        this.future = future;
        this.statusRegister = statusRegister;
    }

    private void scheduleConnectionAttempt(
            JMSProvider jmsProvider,
            int retryPause
    ) {
        LOG.debug("Scheduling reconnection to {} after {}s", jmsProvider, retryPause);
        // Replaces the previous future without cancelling it. Afterwards only this latest attempt
        // can be cancelled.
        future = executorService.schedule(new ReconnectorTask(jmsProvider), retryPause, TimeUnit.SECONDS);
        futureProvider = jmsProvider;
    }

    private void cancelConnectionAttempts() {
        if (future != null) {
            LOG.debug("Cancelling reconnection attempt");
            // Not interrupted: the running attempt is the one that connected, and it goes on to
            // restart the provider's services.
            future.cancel(false);
        }
    }

    @Override
    public synchronized void informStateChange(
            JMSProvider jmsProvider,
            JMSProviderState state
    ) {
        LOG.info("State change={}, provider={}", state, jmsProvider);
        String jmsProviderName = jmsProvider.getName();

        switch (state){
            case CONNECTION_FAILED:
                statusRegister.registerError(jmsProviderName);
                // Each failure takes the next backoff delay. CONNECTED resets the sequence, so
                // each disconnection starts again from min. For example, min 2 and max 30 give
                // delays of 2, 4, 8, 16, 30, 30.
                scheduleConnectionAttempt(jmsProvider, frequencies.next());
                break;
            case CONNECTED:
                statusRegister.registerSuccess(jmsProviderName);
                if (futureProvider == jmsProvider) {
                    cancelConnectionAttempts();
                }
                frequencies.reset();
                break;
            // NOT_CONNECTED neither schedules nor cancels an attempt.
            default:
                break;
        }
    }

    @Override
    public synchronized void shutdown() {
        executorService.shutdownNow();
    }

    @ThreadSafe
    private static final class ReconnectorTask implements Runnable {
        private final JMSProvider jmsProvider;

        private ReconnectorTask(JMSProvider jmsProvider) {
            this.jmsProvider = jmsProvider;
        }

        @Override
        public void run() {
            LOG.debug("Reconnecting to {}", jmsProvider);
            try {
                // A failed start already sets CONNECTION_FAILED, which schedules the next attempt.
                // Services are restarted only after a successful start.
                jmsProvider.start();
                jmsProvider.restartServices();
            } catch (JMSException ex) {
                LOG.error("Failed to start JMSProvider successfully", ex);
            }
        }
    }

    @ThreadSafe
    static final class BackoffFrequencies {
        private final int minFrequency;
        private final int maxFrequency;
        @GuardedBy("this")
        private int nextFrequency;

        BackoffFrequencies(int minFrequency, int maxFrequency) {
            // min must not exceed max. Otherwise this throws an AssertionError rather than an
            // exception the caller might expect.
            if(maxFrequency < minFrequency) {
                throw new AssertionError("maxFrequency " + maxFrequency + " <  minFrequency " + minFrequency);
            }
            this.minFrequency = minFrequency;
            this.nextFrequency = minFrequency;
            this.maxFrequency = maxFrequency;
        }

        synchronized void reset() {
            nextFrequency = minFrequency;
        }

        public synchronized int next() {
            int result = nextFrequency;
            // A delay of zero would stay zero under doubling, so it steps to 1. For example, min 0
            // and max 10 give 0, 1, 2, 4, 8, 10, 10.
            nextFrequency = nextFrequency == 0 ? 1 : Math.min(maxFrequency, 2 * nextFrequency);
            return result;
        }
    }
}
