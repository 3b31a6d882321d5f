/*
 * Measures the round-trip time to the server. Each ping creates a Stopwatch over the injected time
 * source and sends one PingRequest through the PING service reference. On response it builds ping
 * details from the stopwatch's start time and its elapsed nanoseconds converted to milliseconds.
 * On failure the caller is told the ping was discarded. The plain-callback overload goes through
 * the context overload using a shared adapter.
 */
package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.features.Pings;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.time.StartableTimeSource;
import com.dortaria.diffusion.time.Stopwatch;
import com.dortaria.diffusion.time.TimeSource;
import com.dortaria.diffusion.time.TimeUtils;

import java.util.Date;

import net.jcip.annotations.Immutable;

/**
 * Default implementation of {@link Pings}.
 */
@Immutable
public final class PingsImpl extends AbstractFeature implements Pings {
    private final ServiceReference<PingRequest, PingResponse> pinger;
    /**
     * Injected so that elapsed time is measured against this source rather than read directly from
     * the system clock.
     */
    private final TimeSource timeSource;
    /**
     * Holds no state, so one static instance serves every plain-callback ping; the PingCallback
     * itself is passed as the context.
     */
    private static final PingContextCallback<PingCallback> PING_CONTEXT_CALLBACK_ADAPTER =
            new PingContextCallbackAdapter();

    /**
     * Constructor.
     *
     * @param session the session object
     * @param internalSession the session's feature context
     * @param timeSource the source of time-related information
     */
    public PingsImpl(
            Session session,
            InternalSession internalSession,
            TimeSource timeSource) {
        super(session, internalSession);
        this.timeSource = timeSource;
        pinger = internalSession.getServiceLocator().obtainService(StandardServices.PING);
    }

    @Override
    public void pingServer(PingCallback callback)
            throws IllegalArgumentException {

        // Checked here because the context overload only sees the non-null adapter, so a null
        // PingCallback would otherwise fail only inside the adapter.
        if (callback == null) {
            throw new IllegalArgumentException("Null callback");
        }

        pingServer(callback, PING_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void pingServer(
            final C context,
            final PingContextCallback<C> callback)
            throws IllegalArgumentException {

        if (callback == null) {
            throw new IllegalArgumentException("Null callback");
        }

        // The session is checked before timing starts, so a closed session never creates a
        // stopwatch or sends a request.
        getInternalSession().checkNotClosed();

        // Created just before the command is sent and read only inside the response callback, so
        // each ping has its own timer.
        final StartableTimeSource stopwatch = new Stopwatch(timeSource);

        pinger.sendCommand(
                new PingRequest(),
                new ReferenceCallback<PingResponse>() {

                    @Override
                    public void onResponse(PingResponse response) {
                        // The elapsed nanoseconds are converted to milliseconds; for example,
                        // 3,000,000 ns elapsed gives a round-trip time of 3 ms.
                        PingDetails details =
                                new PingDetailsImpl(
                                        stopwatch.startTimeMillis(),
                                        TimeUtils.fromNanoToMillis(stopwatch.nanoTime()));
                        callback.onPingResponse(context, details);
                    }

                    @Override
                    public void onFailure() {
                        // A failed command produces no details, only a discard carrying the
                        // caller's context.
                        callback.onDiscard(context);
                    }
                });
    }

    /**
     * Implementation of {@link PingDetails}.
     */
    @Immutable
    static final class PingDetailsImpl implements PingDetails {
        /**
         * The send time in milliseconds and the round-trip time in milliseconds, both fixed at
         * construction.
         */
        private final long timestamp;
        private final long rtt;

        /**
         * Constructor.
         *
         * @param requestSent the time the ping command was requested (in
         * milliseconds)
         * @param elapsedMillis the amount of time the round trip took (in
         * milliseconds)
         */
        PingDetailsImpl(long requestSent, long elapsedMillis) {
            timestamp = requestSent;
            rtt = elapsedMillis;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public long getRoundTripTime() {
            return rtt;
        }

        @Override
        public String toString() {
            // %tc formats the timestamp as a full date and time using the default locale and time
            // zone.
            return String.format(
                    "Ping sent to server at %tc, round trip time %s ms",
                    new Date(timestamp), rtt);
        }

        @Override
        public int hashCode() {
            // Uses the usual 17/31 combination. Each long is folded into an int by XOR-ing its
            // high and low 32 bits; for example, a timestamp of 2^32 + 5 folds to 1 ^ 5 = 4.
            int hash = 17;
            hash = 31 * hash + (int) (timestamp ^ (timestamp >>> 32));
            hash = 31 * hash + (int) (rtt ^ (rtt >>> 32));

            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            // Compares the exact class; because the class is final this acts like an instanceof
            // check that also rejects null.
            if (o == null || !o.getClass().equals(PingDetailsImpl.class)) {
                return false;
            }

            PingDetailsImpl other = (PingDetailsImpl) o;
            // Uses the same two fields as hashCode, so equal objects hash equally.
            return timestamp == other.timestamp && rtt == other.rtt;
        }
    }

    /**
     * Allows a {@link PingCallback} to fulfill all behaviour of a {@link PingContextCallback}.
     *
     * @see #PING_CONTEXT_CALLBACK_ADAPTER
     */
    private static class PingContextCallbackAdapter implements PingContextCallback<PingCallback> {
        /**
         * Maps each context-callback event onto the matching PingCallback method, dropping the
         * context argument.
         */
        @Override
        public void onDiscard(PingCallback callback) {
            callback.onDiscard();
        }

        @Override
        public void onPingResponse(PingCallback callback, PingDetails pingDetails) {
            callback.onPingResponse(pingDetails);
        }
    }
}
