package com.dortaria.diffusion.multiplexer.server.statistics;

import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * Mutable accumulator of the outbound message and byte counts for a session.
 */
@MultiplexerOnly
public final class MultiplexerSessionMetrics {

    /**
     * Long totals take int increments, so many sends add up without the int overflow a single call
     * could hit. No argument is checked, and a negative count lowers the total.
     */
    private long outboundBytes = 0;
    private long outboundMessages = 0;
    private long outboundBilledMessages = 0;

    /**
     * Records messages have been sent to the client.
     */
    public void onMessagesSent(
        final int messageCount,
        final int billedMessageCount,
        final int bytesWritten) {
        outboundMessages += messageCount;
        outboundBilledMessages += billedMessageCount;
        outboundBytes += bytesWritten;
    }

    /**
     * Reset the metrics back to zero.
     */
    public void clear() {
        // All three counters are reset together so that later reads cover the same span since the
        // last reset.
        outboundBytes = 0;
        outboundMessages = 0;
        outboundBilledMessages = 0;
    }

    /**
     * Return the outbound byte count accumulated since the last call to
     * clear().
     * @return the byte count
     */
    public long getOutboundBytes() {
        return outboundBytes;
    }

    /**
     * Return the outbound message count accumulated since the last call to
     * clear().
     *
     * @return the message count
     */
    public long getOutboundMessages() {
        return outboundMessages;
    }

    /**
     * Return the outbound billed message count accumulated since the last
     * call to
     * clear().
     *
     * @return the billed message count
     */
    public long getOutboundBilledMessages() {
        return outboundBilledMessages;
    }
}
