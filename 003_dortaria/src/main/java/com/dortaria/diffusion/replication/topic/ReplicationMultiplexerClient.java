/*
 * Multiplexer client that hands messages to the topic replication service instead of a connection.
 * Each queued message becomes a replicationService.update call with topic name, standard message
 * type, headers, payload and priority ordinal, and the client never asks to process anything
 * itself. The strategy also uses it to enqueue multiplexer events for subscribing, sending load
 * messages and unsubscribing, which are dropped while no multiplexer is attached.
 */
package com.dortaria.diffusion.replication.topic;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessagePriority;
import com.dortaria.diffusion.message.FragmentedMessageHelper;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.multiplexer.BaseMultiplexerClient;
import com.dortaria.diffusion.multiplexer.Bucket;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.multiplexer.events.ClientSendMessageEvent;
import com.dortaria.diffusion.multiplexer.events.ClientSubscribeEvent;
import com.dortaria.diffusion.multiplexer.events.MultiplexerEvent;
import com.dortaria.diffusion.replication.ReplicationProvider;
import com.dortaria.diffusion.replication.TopicReplicationService;

import java.nio.ByteBuffer;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class ReplicationMultiplexerClient extends BaseMultiplexerClient {
    private static final Logger LOG = LoggerFactory.getLogger(ReplicationMultiplexerClient.class);

    private final TopicReplicationService replicationService;

    public ReplicationMultiplexerClient(ReplicationProvider provider) {
        this.replicationService = provider.getTopicReplicationService();
    }

    @Override
    public boolean queueMessage(Message message, MessagePriority priority) {
        try {
            // Expects a TopicMessageImpl; the standard type is derived from the message's own
            // type.
            TopicMessageImpl tm = (TopicMessageImpl) message;
            byte messageType = FragmentedMessageHelper.getStandardMessageType(tm.getMessageType());
            ByteBuffer buffer = tm.asByteBuffer();
            // flip sets the limit to the current position and the position to zero, so the written
            // bytes are read from the start.
            buffer.flip();

            // Priority is passed as its enum ordinal.
            replicationService.update(tm.getTopicName(), messageType, tm.getHeaders(), buffer, priority.ordinal());
            LOG.trace("Replicating message {}", tm);
        } catch (MessageException e) {
            LOG.error("Failed to persist message to distributed cache: {}", message, e);
            // false reports the message as not queued.
            return false;
        }

        return true;
    }

    @Override
    public boolean process(Bucket<MultiplexerClient> toBeProcessedAgain) {
        // All work happens in queueMessage, so there is never anything to process.
        return false;
    }

    @Override
    public boolean isReadyToProcess() {
        return false;
    }

    public void enqueueEvent(MultiplexerEvent e) {
        Multiplexer mxer = getMultiplexer();
        // With no multiplexer the event is dropped without error.
        if (mxer != null) {
            mxer.enqueueEvent(e);
        }
    }

    public void subscribe(final String topicName) {
        ClientSubscribeEvent subscribe = new ClientSubscribeEvent(this,topicName);
        enqueueEvent(subscribe);
    }

    public void publishMessage(final Message message) {
        enqueueEvent(new ClientSendMessageEvent(this, message));
    }
}
