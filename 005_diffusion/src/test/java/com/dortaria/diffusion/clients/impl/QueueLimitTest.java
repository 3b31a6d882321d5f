/*
 * Tests how ServerMultiplexerClientImpl uses a real conflating outbound queue from
 * ConflatingMessageQueueFactory, with a client multiplexer state from MultiplexerStateImpl
 * supplying time and processing. The first test limits the queue to one message and sets a stub
 * channel that stays open and records close reasons. It expects the second send to be refused and
 * the outbound side closed with the queue-limit reason. The second test queues a topic value,
 * unsubscribes the topic with reason REMOVAL, and expects that value still to be at the head of
 * the queue.
 */
package com.dortaria.diffusion.clients.impl;

import static com.dortaria.diffusion.clients.impl.SessionStubs.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.message.TopicMessage;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.messagequeue.ConflatingMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueue;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.SessionClassStatistics;
import com.dortaria.diffusion.multiplexer.impl.LoggingMultiplexerReporter;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerStateImpl;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexer;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessage;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageFormat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A session whose client reads nothing, on a connector whose queue definition holds one message;
 * the messages that stay queued when a topic is removed.
 */
class QueueLimitTest {

    @Test
    void aSessionOverItsQueueLimitIsClosedWhenItsClientReadsNothing() {
        // The multiplexer state's time and processing, which the server's state extends
        final MultiplexerStateImpl state = MultiplexerStateImpl.createClientMultiplexerState(
            new MultiplexerRecorder(LoggingMultiplexerReporter.INSTANCE, 1000));
        // The queue holds at most one message; its callbacks stub answers nothing and its
        // statistics come from a fresh shard.
        final ServerMultiplexerClientImpl client = new ServerMultiplexerClientImpl(
            stub(ServerMultiplexer.class, Map.of()),
            stub(ServerMultiplexerClientCallbacks.class, Map.of()),
            new ConflatingMessageQueueFactory().create(
                OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION.withMaximumQueueSize(1),
                stub(ServerOutboundMessageQueueFactory.Callbacks.class, Map.of()),
                new SessionClassStatistics().newMultiplexerShard()),
            0);
        // The network channel of a client that reads nothing: a write is pending and no more goes out
        final List<Object> closed = new ArrayList<>();
        // The channel stub answers only three calls: output is open, the buffer size is 65536, and
        // closeOutbound adds its first argument, the close reason, to closed.
        final MessageChannel channel = stub(MessageChannel.class, Map.of(
            "isOutputOpen", true,
            "getOutputBufferSize", 65536,
            "closeOutbound", (SessionStubs.Answer) args -> closed.add(args[0])));
        // The client is registered with the state before its channel is set, and both calls use
        // the same state.
        client.register(state);
        client.setMessageChannel(state, channel);

        // The first message fits within the limit of one, so it is accepted.
        assertTrue(client.sendMessage(state, AbortNotificationMessage.INSTANCE));
        // A second message would make two against the limit of one, so sendMessage returns false;
        // the preemptive timeout fails the test rather than letting it hang if the send blocks.
        assertTimeoutPreemptively(Duration.ofSeconds(10),
            () -> assertFalse(client.sendMessage(state, AbortNotificationMessage.INSTANCE)));
        // Exactly one close, and its reason is MESSAGE_QUEUE_LIMIT_REACHED.
        assertEquals("[MESSAGE_QUEUE_LIMIT_REACHED]", closed.toString());
    }

    @Test
    void aValueQueuedBeforeItsTopicsRemovalStaysQueuedForTheSubscriber() {
        final MultiplexerStateImpl state = MultiplexerStateImpl.createClientMultiplexerState(
            new MultiplexerRecorder(LoggingMultiplexerReporter.INSTANCE, 1000));
        // Default configuration, so the queue has room; the test keeps this reference so it can
        // peek at the queue afterwards.
        final ServerOutboundMessageQueue queue = new ConflatingMessageQueueFactory().create(
            OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION,
            stub(ServerOutboundMessageQueueFactory.Callbacks.class, Map.of()),
            new SessionClassStatistics().newMultiplexerShard());
        final ServerMultiplexerClientImpl client = new ServerMultiplexerClientImpl(
            stub(ServerMultiplexer.class, Map.of()), stub(ServerMultiplexerClientCallbacks.class, Map.of()), queue, 0);
        client.register(state);
        // The topic stub answers only getTopicId, with 7, which is the id the queued value refers
        // to.
        final MessageMultiplexerTopic topic = stub(MessageMultiplexerTopic.class, Map.of("getTopicId", 7));
        // A one-byte value for the topic, in uncompressed format.
        final TopicMessage value = new TopicLoadMessage(topic, IBytes.toIBytes(new byte[] {1}))
            .messageFor(TopicMessageFormat.UNCOMPRESSED_FORMAT);

        assertTrue(client.sendMessage(state, value));
        // onUnsubscribe is given a separate state stub that answers nothing, not the state the
        // client was registered with.
        client.onUnsubscribe(stub(ServerMultiplexerState.class, Map.of()), topic, Topics.UnsubscribeReason.REMOVAL);
        // The value is still first in the partitioned queue, so the topic's removal did not take
        // back a message that was already queued.
        assertEquals(value, queue.getPartitionedQueue().peek());
    }
}
