/*
 * Two multiplexers share one connector's SessionClassStatistics, and each gets its own shard. The
 * test shows that bytes freed on one multiplexer count against the connector limit on the other
 * only once that other multiplexer runs a cycle. Queues are conflating queues that take each
 * multiplexer's statistics for the same SessionConfig key, and each postProcess call acts as a
 * cycle.
 */
package com.dortaria.diffusion.multiplexer.server;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.config.SessionConfig;
import com.dortaria.diffusion.command.sender.OneWayServiceLocatorImpl;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.messagequeue.ConflatingMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueue;
import com.dortaria.diffusion.messagequeue.ServerOutboundMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.SessionClassStatistics;
import com.dortaria.diffusion.multiplexer.impl.LoggingMultiplexerReporter;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetrics;
import com.dortaria.diffusion.threads.ServerThreadPools;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A connector's max-queued-bytes (100,000) checked for sessions on two multiplexers, each with its
 * shard of the connector's statistics as MultiplexerManagerImpl makes them.
 */
class ConnectorQueuedBytesTest {

    /**
     * The same SessionConfig instance is the key both when the shards are handed out and when the
     * queues look up their statistics.
     */
    private static final SessionConfig CONNECTOR = stub(SessionConfig.class, Map.of());

    /**
     * Shared by every multiplexer and by every postProcess call in this test.
     */
    private static final MultiplexerRecorder RECORDER =
        new MultiplexerRecorder(LoggingMultiplexerReporter.INSTANCE, 1000);

    @Test
    void bytesReleasedOnOneMultiplexerAreSeenByTheOtherAtItsNextCycle() {
        final SessionClassStatistics connector = new SessionClassStatistics();
        final ServerMultiplexerImpl a = multiplexer(connector);
        final ServerMultiplexerImpl b = multiplexer(connector);
        final ServerOutboundMessageQueue onA = queue(a);
        final ServerOutboundMessageQueue onB = queue(b);

        // A session on a holds 95,000 bytes; one on b gets a value and sends it meanwhile
        onA.queue(message(95_000));
        // A's cycle runs after its session queues 95,000 bytes.
        a.postProcess(false, RECORDER);
        onB.queue(message(100));
        b.postProcess(false, RECORDER);
        // B's session queues 100 bytes and then sends them, each change followed by a cycle on b.
        onB.poll();
        b.postProcess(false, RECORDER);
        // The session on a closes: its queue is cleared as it unregisters
        onA.clear();
        a.postProcess(false, RECORDER);
        // B's next cycle, the one after a released its bytes.
        b.postProcess(true, RECORDER);

        // 95,000 + 10,000 = 105,000 would exceed 100,000, so ACCEPTED shows that b has seen a's
        // release.
        assertEquals(OutboundMessageQueue.QueueResult.ACCEPTED, onB.queue(message(10_000)));
    }

    private static ServerMultiplexerImpl multiplexer(SessionClassStatistics connector) {
        // Each multiplexer gets a new shard of the connector's statistics under the CONNECTOR key.
        return ServerMultiplexerImpl.create("Client Multiplexer", 16, stub(ServerThreadPools.class, Map.of()),
            RECORDER, Map.of(CONNECTOR, connector.newMultiplexerShard()), null, new OneWayServiceLocatorImpl(null), null,
            stub(SessionMetrics.class, Map.of()), null, null, null);
    }

    private static ServerOutboundMessageQueue queue(ServerMultiplexerImpl multiplexer) {
        // The connector limit is 100,000 bytes, and the statistics come from the given
        // multiplexer.
        return new ConflatingMessageQueueFactory().create(
            OutboundQueueConfiguration.DEFAULT_QUEUE_CONFIGURATION.withMaximumConnectorBytes(100_000),
            stub(ServerOutboundMessageQueueFactory.Callbacks.class, Map.of()),
            multiplexer.getSessionClassStatistics(CONNECTOR));
    }

    private static Message message(int bytes) {
        // The message stub reports only its body size, which is the size this test queues.
        return stub(Message.class, Map.of("bodySize", bytes));
    }
}
