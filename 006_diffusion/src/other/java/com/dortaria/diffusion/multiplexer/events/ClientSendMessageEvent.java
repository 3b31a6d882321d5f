package com.dortaria.diffusion.multiplexer.events;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.multiplexer.Bucket;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;

/**
 * Add a message (of given priority) to a MultiplexerClient, to be
 * sent out as soon as possible.
 * The client will be queued for flushing in the current processing loop.
 */
public final class ClientSendMessageEvent implements MultiplexerEvent {
    /** The message to be sent */
    final Message message;

    /** The client to receive the message */
    final MultiplexerClient client;

    /** The priority of this message */
    final MessagePriority priority;


    /**
     * Add a message (with NORMAL priority) to a MultiplexerClient
     * to be sent out as soon as possible.
     * The client will be queued for flushing in the current processing loop.
     *
     * @param client The client to receive the message
     * @param message The message to be sent
     */
    public ClientSendMessageEvent(MultiplexerClient client,
        Message message) {
        // Defaults to NORMAL priority. Null checks are done by the three-argument constructor.
        this(client, message, MessagePriority.NORMAL);
    }


    /**
     * Add a message to a MultiplexerClient
     * to be sent out as soon as possible.
     * The client will be queued for flushing in the current processing loop.
     *
     * @param client The client to receive the message
     * @param message The message to be sent
     * @param priority The priority of this message
     */
    public ClientSendMessageEvent(MultiplexerClient client,
        Message message, MessagePriority priority) {
        if (client == null) {
            throw new NullPointerException("Client should not be null");
        }
        if (message == null) {
            throw new NullPointerException("Message should not be null");
        }
        if (priority == null) {
            throw new NullPointerException("Priority should not be null");
        }
        // Checked only with assertions enabled. In that mode, a Message that is not a MessageImpl
        // fails here with ClassCastException. The message must be locked before it is handed over.
        assert ((MessageImpl)message).isLocked();

        this.client = client;
        this.message = message;
        this.priority = priority;
    }


    /** {@inheritDoc} */
    @Override
    public void handleEvent(Multiplexer theMultiplexer,
            Bucket<MultiplexerClient> clientBucket) {

        // An event handled by a multiplexer other than the client's own is dropped silently, and
        // the message is not queued.
        if (theMultiplexer != client.getMultiplexer()) return;

        client.queueMessage(message, priority);

        // Enqueue the client
        if (clientBucket != null) {
            // With a null bucket the message is still queued, but the client is not scheduled for
            // flushing in this loop.
            clientBucket.add(client);
        }
    }
}
