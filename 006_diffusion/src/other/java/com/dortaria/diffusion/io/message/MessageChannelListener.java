package com.dortaria.diffusion.io.message;

/**
 * Listener of interesting events on a MessageChannel such as having received a message, or having sent a message etc.
 *
 */
public interface MessageChannelListener {

    /**
     * What to do with this message received on the connection
     *
     * @param channel - details of the channel.
     * @param message - message received
     *
     * @throws MessageChannelException if there is a problem processing the msg
     */
    void messageReceived(MessageChannel channel, ChannelMessage message) throws MessageChannelException;

    /**
     * The send of messages has completed with a success or failure.
     *
     * @param channel - details of the channel.
     * @param result - outcome
     */
    void messageSendComplete(MessageChannel channel, MessageChannelSendResult result);

    /**
     * Connection to the client has closed
     *
     * @param channel - details of the channel.
     * @param reason - the reason for the close
     * @param ex - an optional exception
     */
    void messageChannelClosed(MessageChannel channel, MessageChannelClosedReason reason, Throwable ex);
}
