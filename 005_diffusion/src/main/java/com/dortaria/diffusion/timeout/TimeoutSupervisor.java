package com.dortaria.diffusion.timeout;

import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.util.concurrent.TimeUnit;

/**
 * A Timeout Supervisor interface.
 */
public interface TimeoutSupervisor {
    /**
     * The system property name for Outbound request timeouts.
     */
    String OUTBOUND_REQUEST_TIMEOUT_PROPERTY = "diffusion.request.timeout";

    /**
     * Timeout for outbound requests.
     * <p>
     * Defaults to 30 000ms.
     */
    long OUTBOUND_REQUEST_TIMEOUT = ConfigurationUtils.getLongSystemProperty(OUTBOUND_REQUEST_TIMEOUT_PROPERTY, 30000L);

    /**
     * Schedule a timeout callback on the time wheel.
     * <p>
     * Follows similar semantics to {@link java.util.concurrent.ScheduledExecutorService}
     * @param element the callback to place onto the time wheel
     * @param timeout the duration of time after which the {@code element} is drained from the time wheel.
     * @param unit corresponding {@link TimeUnit units} for the preceding {@code timeout} value.
     * @return an interface that represents the cancellable scheduled timeout. This interface is NOT idempotent - it is
     * only valid to call {@link Cancellable#cancel} once.
     */
    Cancellable scheduleTimeout(TimeoutTask element, long timeout, TimeUnit unit);
}
