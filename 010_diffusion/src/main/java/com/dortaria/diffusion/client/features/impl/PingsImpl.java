/*
 * Measures round trips to the server by sending a ping request through a service reference
 * obtained once at construction. Each call to pingServer starts a stopwatch, sends the request
 * and, when the response arrives, builds an immutable PingDetailsImpl from the stopwatch's start
 * time and elapsed time. The response content itself is not used; only the fact that it arrived is
 * timed.
 */
package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.features.Pings;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.time.Stopwatch;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Provides access to ping functions.
 *
 * @see Pings
 */
@Immutable
public final class PingsImpl extends AbstractFeature implements Pings {

    private final ServiceReference<PingRequest, PingResponse> pinger;

    /**
     * @param session the owning {@link Session}
     * @param internalSession provides access to additional client features and
     *     functions
     */
    public PingsImpl(
            Session session,
            InternalSession internalSession) {
        super(session, internalSession);

        // The ping service is looked up once, so every pingServer call reuses the same reference.
        pinger = internalSession.getServiceLocator().obtainService(CommonServices.USER_PING);
    }

    @Override
    public CompletableFuture<PingDetails> pingServer() {
        // The stopwatch is created before the command is sent, so the measured time covers both
        // sending the request and waiting for the reply. elapsed() is read only inside thenApply,
        // once the response has arrived.
        final Stopwatch stopwatch = new Stopwatch();
        return pinger.sendCommand(PingRequest.PING_REQUEST)
            .thenApply(response -> new PingDetailsImpl(stopwatch.startTimeMillis(), stopwatch.elapsed()));
    }

    @Immutable
    static final class PingDetailsImpl implements PingDetails {

        private final long timestamp;
        private final long rtt;

        PingDetailsImpl(long pingSent, long rtt) {
            this.timestamp = pingSent;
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
            // %tc treats the long timestamp as epoch milliseconds and formats it as a full date
            // and time in the default locale and time zone.
            return String.format(
                "Ping sent to server at %tc, round trip time %s ms",
                timestamp,
                rtt
            );
        }

        @Override
        public int hashCode() {
            int result = 17;

            // Each long is folded into an int by XORing its high 32 bits into its low 32 bits,
            // then combined with the usual 31 multiplier. For example, for rtt = 5 the high half
            // is zero, so it contributes 5.
            result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
            result = 31 * result + (int) (rtt ^ (rtt >>> 32));

            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }

            // An exact class match is required rather than instanceof, so only another
            // PingDetailsImpl can compare equal.
            if (obj == null || !obj.getClass().equals(PingDetailsImpl.class)) {
                return false;
            }

            PingDetailsImpl other = (PingDetailsImpl) obj;

            return (timestamp == other.timestamp) && (rtt == other.rtt);
        }

    }

}
