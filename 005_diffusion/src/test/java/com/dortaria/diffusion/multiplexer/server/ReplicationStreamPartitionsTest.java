/*
 * Checks that ServerMultiplexerStateImpl passes partition events it has already handled to a
 * replication stream added afterwards. A gained-partition event is applied first, then a stream is
 * added through proxies. The stream proxy records the event argument of each onPartitionEvent
 * call.
 */
package com.dortaria.diffusion.multiplexer.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.command.sender.OneWayServiceLocatorImpl;
import com.dortaria.diffusion.multiplexer.MultiplexerClientState;
import com.dortaria.diffusion.multiplexer.impl.LoggingMultiplexerReporter;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The replication stream of a member of the cluster that connects after this server gained its partitions:
 * it is told of them, or the member would take no topics of those partitions from this server.
 */
class ReplicationStreamPartitionsTest {

    @Test
    void aPeerConnectedLaterIsToldOfThePartitionsGained() {
        // Most collaborators are null; only the recorder and the service locator are given.
        final ServerMultiplexerStateImpl state = new ServerMultiplexerStateImpl(
            "Client Multiplexer 1",
            new MultiplexerRecorder(LoggingMultiplexerReporter.INSTANCE, 1000),
            null, new OneWayServiceLocatorImpl(null), null, null, null, null);
        final PartitionEvent gained =
            new PartitionEvent(PartitionEvent.Type.PARTITION_GAINED, new PartitionGeneration(3, 2, false));
        // The event is applied while no replication stream exists.
        state.onPartitionEvent(gained);

        final List<PartitionEvent> received = new ArrayList<>();
        // The client state proxy answers getIdentity with 1 and returns null for everything else.
        state.addReplicationStream(
            (MultiplexerClientState) Proxy.newProxyInstance(
                getClass().getClassLoader(),
                new Class<?>[] {MultiplexerClientState.class},
                (proxy, method, args) -> method.getName().equals("getIdentity") ? 1 : null),
            (MultiplexerReplicationStream) Proxy.newProxyInstance(
                getClass().getClassLoader(),
                new Class<?>[] {MultiplexerReplicationStream.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onPartitionEvent")) {
                        // The event is the second argument of onPartitionEvent.
                        received.add((PartitionEvent) args[1]);
                    }
                    return null;
                }));

        // Exactly one event is expected, and it must be the one gained before the stream was
        // added.
        assertEquals(List.of(gained), received);
    }
}
