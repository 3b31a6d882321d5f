package com.dortaria.diffusion.io.message;

/**
 * A feeder of messages to process
 */
public interface MessageChannelFeeder {

    /**
     * Get the next message that needs to be sent.
     *
     * @return message, or null if there are no (more) messages currently available
     */
    public ChannelMessage pollNextMessage();

    /**
     * Check the feeder is prepared to write and then put it into a WRITING state.
     *
     * Only one thread at a time can poll messages for a Feeder.
     *
     * @param message the message about to be written
     * @return Boolean
     */
    public boolean prepareToWrite(ChannelMessage message);

    /**
     * Add a message back to the feeder queue, possibly due to a failed write.
     *
     * @param message the message to requeue
     * @throws MessageChannelException - Unexpectedly unable to requeue the message.
     */
    public void requeueMessage(ChannelMessage message) throws MessageChannelException;

    /**
     * Get the identity of this message feeder
     *
     * @return string
     */
    public String getIdentity();
}
