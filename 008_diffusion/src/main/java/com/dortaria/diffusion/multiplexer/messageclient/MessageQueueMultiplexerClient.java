package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;

/**
 * A multiplexer client that sends the messages of an outbound message queue
 * over a message channel.
 */
public interface MessageQueueMultiplexerClient extends MessageChannelMultiplexerClient {

    /**
     * @return the queue of messages to send
     */
    OutboundMessageQueue getMessageQueue();

    /**
     * Close the message channel, then unregister from the multiplexer.
     *
     * @param postCloseAction run in the multiplexer once unregistered
     */
    void closeMessageChannelAndUnregister(Runnable postCloseAction);

    /**
     * @return the first sequence still available for recovery
     */
    int getAvailableSequence();
}
