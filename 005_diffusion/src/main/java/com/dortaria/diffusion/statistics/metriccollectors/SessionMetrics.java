package com.dortaria.diffusion.statistics.metriccollectors;

/**
 * Metrics to be collected about sessions.
 */
public interface SessionMetrics {

    /**
     * Increment the number of open sessions.
     */
    void incrementOpenSessions();

    /**
     * Decrement the number of open sessions.
     */
    void decrementOpenSessions();

    /**
     * Increment the number of connected sessions.
     */
    void incrementConnectedSessions();

    /**
     * Decrement the number of connected sessions.
     */
    void decrementConnectedSessions();

    /**
     * Update the inbound bytes and messages.
     *
     * @param messageCount number of inbound messages
     * @param billedMessageCount number of billed inbound messages
     * @param bytesReceived number of inbound bytes
     */
    void updateInboundMessages(
        long messageCount,
        long billedMessageCount,
        long bytesReceived);

    /**
     * Update the outbound bytes and messages.
     *
     * @param messageCount number of outbound messages
     * @param billedMessageCount number of billed outbound messages
     * @param bytesSent number of outbound bytes
     */
    void updateOutboundMessages(
        long messageCount,
        long billedMessageCount,
        long bytesSent);
}
