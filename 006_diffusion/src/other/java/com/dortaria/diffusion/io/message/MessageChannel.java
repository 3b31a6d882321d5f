package com.dortaria.diffusion.io.message;

/**
 * A channel over which messages are sent and received
 */
public interface MessageChannel {

    /**
     * Is this channel secure?
     *
     * @return true if this channel is secure
     */
    public boolean isSecure();

    /**
     * The number of additional byte added to message payload for this channel.
     *
     * @return int
     */
    public int getPacketOverhead();

    /**
     * Notify that there are more messages to send on this channel.
     *
     * If the channel is BUSY then we ignore this request and the channel will come back to us when it's ready to process them
     *
     * @param feeder feeder
     */
    public void sendMessages(MessageChannelFeeder feeder);

    /**
     * Check the connection still ok.
     *
     * @return true if the connection is still fine
     */
    public boolean checkConnection();

    /**
     * Close this channel.
     *
     * @param reason - amongst many
     * @param ex     - an optional exception to go with the reason
     *               <p>
     *               This method can be called safely in any state. On return from this method the state of the channel will be CLOSED and a
     *               listener will have been notified
     */
    public boolean close(MessageChannelClosedReason reason, Throwable ex);

    /**
     * Resume partial write
     *
     * @param source information about previous partial write
     */
    public void resumePartial(MessageChannelSendResultPartial source);

    /**
     * Listener for this message channel
     *
     * @param listener -
     */
    public void addListener(MessageChannelListener listener);

    /**
     * We don't want the message now
     *
     * @param listener -
     */
    public void removeListener(MessageChannelListener listener);


    /**
     * Return the current state of this channel.
     *
     * If in IDLE state then a message can be sent. If in BUSY state then the feeder will be notified when messages can be
     * sent.
     *
     * @return state
     */
    public MessageChannelState getState();
}
