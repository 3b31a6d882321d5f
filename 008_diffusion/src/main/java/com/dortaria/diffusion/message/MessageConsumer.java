package com.dortaria.diffusion.message;

/**
 * Receives the messages parsed from a channel.
 */
public interface MessageConsumer {

    /**
     * Called for each message received.
     *
     * @param message the message
     */
    void messageReceived(Message message);
}
