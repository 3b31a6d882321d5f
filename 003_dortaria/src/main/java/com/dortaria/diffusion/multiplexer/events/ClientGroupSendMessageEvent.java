/*
 * Delivers one locked topic message to a list of clients, optionally skipping one client by ID.
 * Each multiplexer that handles the event queues the message only for clients attached to it. A
 * client goes into the bucket only when queueMessage returns true for it. duplicate builds an
 * equal event around its own locked copy of the message, passing the same client list and
 * settings.
 */
package com.dortaria.diffusion.multiplexer.events;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.multiplexer.Bucket;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;

import java.util.List;

/**
 * Implementation of send message event for groups.
 *
 */
public final class ClientGroupSendMessageEvent implements BroadcastMultiplexerEvent {

    private final List<TopicClient> clients;

    private final TopicMessage message;

    /**
     * Null means no client is skipped; otherwise it is compared with each client's getClientID
     * using equals.
     */
    private final String excludedClientId;

    private final MessagePriority priority;

    /**
     * Public constructor.
     *
     * @param clients clients
     * @param message message
     * @param excludedClientId optionally excluded clientId
     * @param priority the message priority
     */
    public ClientGroupSendMessageEvent(
            List<TopicClient> clients,
            TopicMessage message,
            String excludedClientId,
            MessagePriority priority) {

        if (clients == null) {
            throw new NullPointerException("Clients cannot be null");
        }

        if (message == null) {
            throw new NullPointerException("Message should not be null");
        }

        if (priority == null) {
            throw new NullPointerException("Priority should not be null");
        }

        // The message must already be locked, though this is checked only when assertions are
        // enabled; the cast also requires a MessageImpl.
        assert ((MessageImpl) message).isLocked();

        this.clients = clients;
        this.message = message;
        this.excludedClientId = excludedClientId;
        this.priority = priority;
    }

    @Override
    public void handleEvent(
            Multiplexer theMultiplexer,
            Bucket<MultiplexerClient> clientBucket) {

        // The null test is made once, which gives two loops that differ only in the ID comparison.
        if (excludedClientId == null) {
            for (TopicClient client : clients) {
                MultiplexerClient mxclient = ((InternalClient) client).getMultiplexerClient();
                // Every TopicClient must be an InternalClient or the cast throws. The identity
                // test keeps each multiplexer to its own clients, and a false result from
                // queueMessage keeps the client out of the bucket.
                if (mxclient.getMultiplexer() == theMultiplexer && mxclient.queueMessage(message, priority)) {
                    clientBucket.add(mxclient);
                }
            }
        } else {
            for (TopicClient client : clients) {
                if (!excludedClientId.equals(client.getClientID())) {
                    MultiplexerClient mxclient = ((InternalClient) client).getMultiplexerClient();
                    if (mxclient.getMultiplexer() == theMultiplexer && mxclient.queueMessage(message, priority)) {
                        clientBucket.add(mxclient);
                    }
                }
            }
        }
    }

    @Override
    public ClientGroupSendMessageEvent duplicate() throws MessageException {
        // The copy is locked to match what the constructor expects, while the same client list
        // reference is passed to the new event.
        TopicMessageImpl duplicateInternal = ((TopicMessageImpl) message).duplicateInternal();
        duplicateInternal.setLocked(true);

        return new ClientGroupSendMessageEvent(clients, duplicateInternal, excludedClientId, priority);
    }
}
