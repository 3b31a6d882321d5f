package com.dortaria.diffusion.multiplexer.messageclient;

/**
 * Interface for receiving events about a particular manager multiplexer. Used
 * by {@link MessageChannelMultiplexerClient}.
 *
 */
public interface MessageChannelMultiplexerClientCallbacks {

    /**
     * Called to notify the callback that overflow has occurred.
     *
     * <p>Called notifying the callback that the outbound message queue size has
     * been exceeded. The message queue in the multiplexer has been cleared.
     *
     * <p>Invoked in a non-multiplexer thread.
     *
     * @param queueSummary string describing the state of the outbound message
     *     queue when the overflow occurred
     */
    void onQueueOverflow(String queueSummary);

    /**
     * Called when the recovery failed.
     * <p>
     * Called if the messages missed by the recipient can no longer be
     * recovered from the recovery buffer.
     * <p>
     * Invoked in a non-multiplexer thread.
     *
     * @param lostMessages the number of messages that have been lost, a minimum
     *     value
     */
    void onRecoveryFailed(int lostMessages);

    /**
     * @return the timeout period for client recovery
     */
    long getReconnectPeriod();

    /**
     * @return description of the channel for logging
     */
    @Override
    String toString();
}
