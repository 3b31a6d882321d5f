/*
 * Reacts to Diffusion session state changes to keep the adapter connected and its services live.
 * When a session becomes connected, any pending reconnect task is cancelled. When a session moves
 * from CONNECTING to connected, the service request stream is registered on that session, and once
 * that succeeds the subscriber subscriptions are reset against the session's Topics feature. When
 * a session closes for any reason other than a client close, a one-shot task is scheduled that
 * asks the session provider to start again with this listener. The handle of the pending reconnect
 * task is the only mutable state, and the class is marked not thread-safe.
 */
package com.dortaria.diffusion.adapters.jms.clients.diffusion;

import com.dortaria.adapters.common.client.DiffusionSessionProvider;
import com.dortaria.adapters.common.gateway.ServiceRequestStreamImpl;
import com.dortaria.diffusion.adapters.jms.service.subscriber.DiffusionSubscriberRegister;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.session.Session;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diffusion Session listener implementation.
 *
 */
@NotThreadSafe
public final class DiffusionSessionListener implements Session.Listener {

    private static final Logger LOG = LoggerFactory.getLogger(DiffusionSessionListener.class);
    private final ScheduledExecutorService scheduledExecutorService;
    private final DiffusionSubscriberRegister diffusionSubscriberRegister;
    /**
     * Delay before each reconnect attempt, in milliseconds; the task is scheduled once per close
     * event and does not repeat at a fixed rate.
     */
    private final long diffusionReconnectIntervalMs;
    private final DiffusionSessionProvider diffusionSessionProvider;
    /**
     * Handle of the most recently scheduled reconnect task; it is null until the first qualifying
     * close and is never cleared, so it may refer to a task that has already run or been
     * cancelled.
     */
    private ScheduledFuture<?> future;
    private final ServiceRequestStreamImpl serviceRequestStream;

    /**
     * Constructor
     * @param scheduledExecutorService {@link ScheduledExecutorService ScheduledExecutorService}
     * @param diffusionSubscriberRegister {@link DiffusionSubscriberRegister DiffusionSubscriberRegister}
     * @param diffusionReconnectIntervalMs delay in milliseconds before reattempting a session connection
     * @param diffusionSessionProvider {@link DiffusionSessionProvider DiffusionSessionProvider}
     * @param serviceRequestStream {@link ServiceRequestStreamImpl ServiceRequestStreamImpl}
     */
    public DiffusionSessionListener(ScheduledExecutorService scheduledExecutorService,
        DiffusionSubscriberRegister diffusionSubscriberRegister,
        long diffusionReconnectIntervalMs,
        DiffusionSessionProvider diffusionSessionProvider,
        ServiceRequestStreamImpl serviceRequestStream) {
        this.scheduledExecutorService = scheduledExecutorService;
        this.diffusionSubscriberRegister = diffusionSubscriberRegister;
        this.diffusionReconnectIntervalMs = diffusionReconnectIntervalMs;
        this.diffusionSessionProvider = diffusionSessionProvider;
        this.serviceRequestStream = serviceRequestStream;
    }

    /**
     * The three checks are independent and run in order, so one transition, e.g. CONNECTING to a
     * connected state, both cancels the pending reconnect and triggers re-registration.
     */
    @Override
    public void onSessionStateChanged(Session session, Session.State oldState, Session.State newState) {
        if (LOG.isInfoEnabled()) {
            LOG.info("Session changed from {} state to {} for session {} ", oldState, newState, session.getSessionId());
        }

        // Cancelling with interruption stops a reconnect that is still waiting or running; on a
        // task that has already completed, the cancel has no effect.
        if (newState.isConnected() && future != null) {
            future.cancel(true);
        }

        // Re-registration happens only when the previous state was CONNECTING; a move to connected
        // from any other state leaves services and subscriptions as they are.
        if (Session.State.CONNECTING == oldState && newState.isConnected()) {
            reRegisterServices(session);
        }

        // A close requested by the client is treated as final, and every other closed state
        // schedules a new connection attempt.
        if (newState.isClosed() && !(newState.equals(Session.State.CLOSED_BY_CLIENT))) {
            reattemptDiffusionSessionCreation();
        }
    }

    private void reattemptDiffusionSessionCreation() {
        LOG.info("Reattempting to connect to Diffusion Server");
        // Overwriting the handle keeps only the latest attempt cancellable, and any earlier handle
        // is dropped.
        future = scheduledExecutorService.schedule(
            () -> diffusionSessionProvider.start(this), diffusionReconnectIntervalMs, TimeUnit.MILLISECONDS
        );
    }

    /**
     * Registers the service request stream on the given session asynchronously; subscriptions are
     * reset only if registration completes without error, and a failure is logged with the session
     * and exception but not retried here.
     */
    void reRegisterServices(Session session) {
        serviceRequestStream.register(session)
            .whenComplete((result, ex) -> {
                if (ex != null) {
                    LOG.error("Failed to register service request stream for {} session", session, ex);
                } else {
                    // The reset uses the Topics feature of the same session that was just
                    // registered, so subscriptions follow the current connection.
                    diffusionSubscriberRegister.resetSubscriptions(session.feature(Topics.class));
                }
            });
    }

}
