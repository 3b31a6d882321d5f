/*
 * Measures round trips to the server. Each ping starts a stopwatch and sends the user ping
 * command. On a response it builds an immutable record of the start time and the elapsed time for
 * the callback; on a failure it reports a discard. The plain-callback form reuses the context form
 * through a shared adapter that passes the callback itself as the context.
 */
package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.features.Pings;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.time.Stopwatch;

import java.util.Date;

import net.jcip.annotations.Immutable;

/**
 * The implementation for {@link Pings}.
 */
@Immutable
public final class PingsImpl extends AbstractFeature implements Pings {

    /** Used for straight forward ping requests without context */
    private static final PingContextCallback<PingCallback> PING_CONTEXT_CALLBACK_ADAPTER =
            new PingContextCallbackAdapter();

    /**
     * The service sender for the Ping service.
     */
    private final ServiceReference<PingRequest, PingResponse> pinger;

    /**
     * Constructs the extension for the specified session.
     *
     * @param session the session exposed by the API
     * @param internalSession the session held internally by the client library
     */
    public PingsImpl(Session session, InternalSession internalSession) {
        super(session, internalSession);

        final ServiceLocator serviceSender = internalSession.getServiceLocator();
        // Looked up once per feature instance and reused for every ping.
        pinger = serviceSender.obtainService(StandardServices.USER_PING);
    }

    @Override
    public void pingServer(PingCallback callback) {
        // The null check is needed here because the context form only sees the adapter, which is
        // never null.
        pingServer(
            requireNonNull(callback, "callback is null"),
            PING_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void pingServer(final C callbackContect, final PingContextCallback<C> callback) {
        // The callback is checked before the session, so a null callback raises
        // IllegalArgumentException even when the session is closed.
        requireNonNull(callback, "callback is null");

        internalSession();

        // Started before the command is sent, so the elapsed time read at response covers the
        // send, the server's handling and the reply. Its startTimeMillis becomes the reported
        // timestamp.
        final Stopwatch stopwatch = new Stopwatch();

        pinger.sendCommand(
                PingRequest.PING_REQUEST,
                new ReferenceCallback<PingResponse>() {
                    @Override
                    public void onResponse(PingResponse response) {
                        // The elapsed time is read only when the response arrives, not when the
                        // request leaves.
                        PingDetails details = new PingDetailsImpl(
                            stopwatch.startTimeMillis(),
                            stopwatch.elapsed());
                        callback.onPingResponse(callbackContect, details);
                    }

                    @Override
                    public void onFailure(Throwable reason) {
                        // Every failure maps to a discard; the cause is not passed on to the
                        // callback.
                        callback.onDiscard(callbackContect);
                    }
                });
    }

    /**
     * The details of a completed ping.
     */
    @Immutable
    static final class PingDetailsImpl implements PingDetails {

        /**
         * The time at which the request was made, taken from the stopwatch start.
         */
        private final long timestamp;
        private final long rtt;

        /**
         * @param requestTime time at which the call was made
         * @param rtt measured round trip time
         */
        PingDetailsImpl(long requestTime, long rtt) {
            this.timestamp = requestTime;
            this.rtt = rtt;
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
            // The timestamp is formatted with %tc as a full date and time, and the round trip time
            // is labelled as milliseconds.
            return String.format("Ping sent to server at %tc, round trip time %s ms", new Date(timestamp), rtt);
        }

        @Override
        public int hashCode() {
            int hash = 17;
            // The shift binds tighter than XOR, so this folds the high 32 bits onto the low 32
            // before truncating. For example, a timestamp of (1L<<32)|5 contributes 5^1 = 4.
            hash = hash * 31 + (int) (timestamp ^ timestamp >>> 32);
            hash = hash * 31 + (int) (rtt ^ rtt >>> 32);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            else if (obj == null || !obj.getClass().equals(PingDetailsImpl.class)) {
                return false;
            }
            else {
                PingDetailsImpl that = (PingDetailsImpl) obj;
                return this.timestamp == that.timestamp && this.rtt == that.rtt;
            }
        }
    }

    /**
     * Holds no state, so it is shared. It forwards to the no-argument discard and to the
     * details-only response method of the callback that arrives as the context.
     */
    private static class PingContextCallbackAdapter implements PingContextCallback<PingCallback> {
        @Override
        public void onDiscard(PingCallback callbackContect) {
            callbackContect.onDiscard();
        }

        @Override
        public void onPingResponse(PingCallback callbackContect, PingDetails details) {
            callbackContect.onPingResponse(details);
        }
    }
}
