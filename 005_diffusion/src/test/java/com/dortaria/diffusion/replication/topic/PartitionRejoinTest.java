/*
 * Wires topic-replication members in a pico container with the real topic tree, topic manager,
 * partition recovery and broadcaster. It then checks how a member reconciles topics it already
 * holds with those a partition's owner sends. Every path falls in partition 1, and each member's
 * PartitionOwners reports that one partition generation, owned or not according to the flag given
 * to member. The link between members is built by passing A's outbound replication events,
 * synchronously, to B's ReplicationStreamRoutingImpl or to the inbound services that use it.
 * Routing, recovery and topic handling therefore run as they would across the network, but on the
 * test thread. The tests cover a rejoin after a take-over, values-only topics that must not
 * publish a value their subscribers already have, and time series that must keep the right events
 * when added to a member that joins or restarts.
 */
package com.dortaria.diffusion.replication.topic;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dortaria.diffusion.Stubs.Answer;
import com.dortaria.diffusion.api.config.PersistenceConfig;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicContextImpl;
import com.dortaria.diffusion.api.internal.topic.TopicIdGeneratorImpl;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.cbor.index.CborIndexCacheImpl;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.clients.properties.SessionIndexImpl;
import com.dortaria.diffusion.command.sender.OneWayServiceLocatorImpl;
import com.dortaria.diffusion.comms.connector.ReadinessConditionsImpl;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.InternalTopicSpecificationFactoryImpl;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.data.TimeSeriesTopicImpl;
import com.dortaria.diffusion.data.TopicFactoryImpl;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatcherImpl;
import com.dortaria.diffusion.message.ClientTopicMessage;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.multiplexer.MultiplexerClientState;
import com.dortaria.diffusion.multiplexer.impl.LoggingMultiplexerReporter;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.server.BroadcastMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.multiplexer.server.MultiplexerReplicationStream;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSource;
import com.dortaria.diffusion.persistence.PersistenceRecords;
import com.dortaria.diffusion.persistence.file.NullFileLogger;
import com.dortaria.diffusion.persistence.file.logging.FileLogger;
import com.dortaria.diffusion.persistence.records.AddAndSetTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.replication.logging.FileRecoveryLogger;
import com.dortaria.diffusion.replication.partitions.PartitionFunction;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.replication.streams.inbound.PartitionEventService;
import com.dortaria.diffusion.replication.streams.inbound.ReplicationStreamRoutingImpl;
import com.dortaria.diffusion.replication.streams.outbound.ReplicationStreamBroadcasterImpl;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.replication.topic.partitions.PartitionEvent;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.replication.topic.partitions.TopicReplicationRecoverPartition;
import com.dortaria.diffusion.replication.topic.paths.ReplicationPaths;
import com.dortaria.diffusion.replication.topic.streams.TopicAddedWithValue;
import com.dortaria.diffusion.replication.topic.streams.inbound.ReplicationTopicAddedService;
import com.dortaria.diffusion.replication.topic.streams.inbound.ReplicationTopicAddedWithValueService;
import com.dortaria.diffusion.server.security.authorisation.model.NoAuthorisation;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorIndexImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsImpl;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParserImpl;
import com.dortaria.diffusion.topic.ReplicationTopicManagerImpl;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTreeImpl;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServicesImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;
import com.dortaria.diffusion.utils.tuple.Pair;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.partition.PartitionService;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.behaviors.Caching;

/**
 * Rejoin: member B holds the topics of a partition while A, its owner, is away. A comes back and
 * recovers the partition from the partition log; its replication stream to B tells B that A gained the
 * partition (B marks its topics stale), sends the topics A recovered and tells B that it recovered the
 * partition (B removes the topics still stale). B keeps every topic with its value. The topic managers,
 * A's partition recovery and multiplexer state and B's replication stream routing are the controller's;
 * the partition owners, the partition log and the stream between the members are stand-ins.
 */
class PartitionRejoinTest {

    /**
     * One data-types instance is shared by both members and by the string helper, so values
     * encoded here and inside the topics compare equal.
     */
    private final DataTypesImpl dataTypes = new DataTypesImpl();
    private final InternalTopicSpecificationFactoryImpl specifications =
        new InternalTopicSpecificationFactoryImpl(dataTypes, new TopicTypeToDataType(dataTypes));
    /**
     * A plain string topic specification used for the ordinary topics and records.
     */
    private final InternalTopicSpecification<?> string =
        specifications.newInternalTopicSpecification(TopicType.STRING, Map.of());
    /**
     * The one partition generation that every PartitionOwners stub returns and every partition
     * event in the tests names.
     */
    private final PartitionGeneration partition = new PartitionGeneration(1, 2, false);

    @Test
    void theTopicsOfAPartitionStayOnTheOtherMemberWhenItsOwnerComesBack() throws Exception {
        // A's multiplexer state, with its replication stream to B
        final Constructor<?> stateImpl = Class.forName("com.dortaria.diffusion.multiplexer.server.ServerMultiplexerStateImpl")
            .getDeclaredConstructors()[0];
        // The multiplexer state class is loaded by name and built through its first declared
        // constructor. setAccessible lets that constructor be called whatever its access level.
        stateImpl.setAccessible(true);
        // A real state is needed so that a replication stream can be attached to A. The recorder
        // and service locator are real, and the other arguments are passed as null.
        final ServerMultiplexerState stateOfA = (ServerMultiplexerState) stateImpl.newInstance("Client Multiplexer 1",
            new MultiplexerRecorder(LoggingMultiplexerReporter.INSTANCE, 1000), null, new OneWayServiceLocatorImpl(null),
            null, null, null, null);
        // Each broadcast on A is handed straight to A's one state on the calling thread.
        // Replication events therefore reach B before onPartitionClaimed returns.
        final MultiplexerManager multiplexersOfA = stub(MultiplexerManager.class, Map.of("broadcast", (Answer) args -> {
            ((BroadcastMultiplexerEvent) args[0]).handleEvent(stateOfA);
            return null;
        }));
        // A owns the partition and B does not. B's multiplexer manager has no answers.
        final MutablePicoContainer a = member(true, multiplexersOfA);
        final MutablePicoContainer b = member(false, stub(MultiplexerManager.class, Map.of()));
        final ReplicationTopicManagerImpl topicsOfA = a.getComponent(ReplicationTopicManagerImpl.class);
        final ReplicationTopicManagerImpl topicsOfB = b.getComponent(ReplicationTopicManagerImpl.class);

        // B took rep/b and rep/t over while A was away; A has rep/b from B's stream
        add(topicsOfB, "rep/b", OperationType.CLUSTER_RECOVERY, "b1");
        // B's copies are added as cluster recovery, as after a take-over. A's rep/b is added as a
        // replica, as received from B's stream.
        add(topicsOfB, "rep/t", OperationType.CLUSTER_RECOVERY, "t1");
        add(topicsOfA, "rep/b", OperationType.REPLICA, "b1");
        // B's topic objects are kept so the end can check identity. A topic removed and added
        // again would be a new object, even with an equal value.
        final Object b1 = b.getComponent(TopicTreeImpl.class).findTopic("rep/b");
        final Object t1 = b.getComponent(TopicTreeImpl.class).findTopic("rep/t");

        // B's routing is built from B's own partition owners, partitioning, topic manager and
        // tree, with null for two collaborators.
        final ReplicationStreamRoutingImpl routingOfB = new ReplicationStreamRoutingImpl(
            b.getComponent(PartitionOwners.class), null, b.getComponent(TestPartitioning.class), topicsOfB, null,
            b.getComponent(TopicTreeImpl.class), stub(com.dortaria.diffusion.replication.partitions.PartitionReadyTracker.class, Map.of()));
        // The inbound services reach B's routing through this session stub's
        // getReplicationStreamRouting answer.
        final ReplicationSession streamOfA = stub(ReplicationSession.class, Map.of("getReplicationStreamRouting", routingOfB));
        // The stream registered on A under identity 1 forwards the event in its second argument to
        // B's inbound services, as B would receive it.
        stateOfA.addReplicationStream(
            stub(MultiplexerClientState.class, Map.of("getIdentity", 1)),
            stub(MultiplexerReplicationStream.class, Map.of(
                "onPartitionEvent", (Answer) args -> {
                    new PartitionEventService().onRequest(streamOfA, (PartitionEvent) args[1], null);
                    return null;
                },
                "onTopicAdded", (Answer) args -> {
                    // A topic arrives either with its value or as a specification alone, and each
                    // form goes to its matching inbound service.
                    if (args[1] instanceof TopicAddedWithValue) {
                        new ReplicationTopicAddedWithValueService().onRequest(streamOfA, (TopicAddedWithValue) args[1], null);
                    }
                    else {
                        new ReplicationTopicAddedService().onRequest(streamOfA, (TopicSpecificationInfo) args[1], null);
                    }
                    return null;
                })));

        // A claims the partition back and recovers both topics from the partition log
        final PartitionLogOperations log = stub(PartitionLogOperations.class, Map.of("tryGetOwnedPartitionRecords",
            new PersistenceRecords(List.of(
                new TopicSpecificationRecord(OperationType.APPLICATION, TopicState.APPLICATION, 2, 1, string),
                new AddAndSetTopicRecord(OperationType.APPLICATION, TopicState.APPLICATION, 2, 7, 2, 1, "rep/b", string("b1")),
                new AddAndSetTopicRecord(OperationType.APPLICATION, TopicState.APPLICATION, 2, 8, 2, 1, "rep/t", string("t1"))))));
        // The partition log returns a specification and two add-and-set records carrying the
        // values B already holds. Claiming the partition replays them into A's topic manager. It
        // also broadcasts partition events and the recovered topics through A's broadcaster, which
        // reaches B synchronously through the state above.
        new TopicReplicationRecoverPartition(log, a.getComponent(ReplicationStreamBroadcasterImpl.class), topicsOfA,
            new ClusterTopicSpecifications(stub(HazelcastInstance.class, Map.of("getPartitionService",
                stub(PartitionService.class, Map.of("getPartitions", Set.of(1, 2)))))), null)
            .onPartitionClaimed(partition);

        // The same objects remain, so during the gained, add, recovered sequence B neither removed
        // nor replaced either topic. That includes rep/t, which A had never held.
        assertSame(b1, b.getComponent(TopicTreeImpl.class).findTopic("rep/b"));
        assertSame(t1, b.getComponent(TopicTreeImpl.class).findTopic("rep/t"));
        // The values are unchanged as well.
        assertEquals(string("b1"), ((UniversalTopic) b1).getRetainedBinaryValue());
        assertEquals(string("t1"), ((UniversalTopic) t1).getRetainedBinaryValue());
    }

    /**
     * Take-over: A holds a topic that publishes values only, from the stream of B, its partition's owner.
     * B stops; A claims the partition and recovers the topic from the partition log with the value it holds,
     * which A's subscribers have: nothing is published. A session's set of the same value is published.
     */
    @Test
    void aValuesOnlyTopicRecoveredWithTheValueItHoldsPublishesNothing() throws Exception {
        // Each publishValue on A's state records the topic's path, so the list shows every value
        // sent to subscribers.
        final List<String> published = new ArrayList<>();
        final ServerMultiplexerState stateOfA = stub(ServerMultiplexerState.class, Map.of("publishValue", (Answer) args -> {
            published.add(((Topic) args[0]).getPath());
            return null;
        }));
        final MutablePicoContainer a = member(true, stub(MultiplexerManager.class, Map.of("broadcast", (Answer) args -> {
            ((BroadcastMultiplexerEvent) args[0]).handleEvent(stateOfA);
            return null;
        })));
        final ReplicationTopicManagerImpl topicsOfA = a.getComponent(ReplicationTopicManagerImpl.class);
        // A string specification with PUBLISH_VALUES_ONLY set to true.
        final InternalTopicSpecification<?> valuesOnly =
            specifications.newInternalTopicSpecification(TopicType.STRING, Map.of("PUBLISH_VALUES_ONLY", "true"));
        // A holds the topic as a replica with value v1, as taken from B's stream.
        topicsOfA.addTopicAsync("rep/v", OperationType.REPLICA, valuesOnly, Unconstrained.get(), string("v1"))
            .toCompletableFuture().get();
        // Whatever the add itself published is discarded, so only publications caused by recovery
        // remain.
        published.clear();

        // The log holds the same value v1 that A's replica already holds.
        final PartitionLogOperations log = stub(PartitionLogOperations.class, Map.of("tryGetOwnedPartitionRecords",
            new PersistenceRecords(List.of(
                new TopicSpecificationRecord(OperationType.APPLICATION, TopicState.APPLICATION, 2, 1, valuesOnly),
                new AddAndSetTopicRecord(OperationType.APPLICATION, TopicState.APPLICATION, 2, 7, 2, 1, "rep/v", string("v1"))))));
        new TopicReplicationRecoverPartition(log, a.getComponent(ReplicationStreamBroadcasterImpl.class), topicsOfA,
            new ClusterTopicSpecifications(stub(HazelcastInstance.class, Map.of("getPartitionService",
                stub(PartitionService.class, Map.of("getPartitions", Set.of(1, 2)))))), null)
            .onPartitionClaimed(partition);

        final UniversalTopic topic = (UniversalTopic) a.getComponent(TopicTreeImpl.class).findTopic("rep/v");
        // After recovery the topic's state is CLUSTER: A now holds it as the partition's owner.
        assertEquals(TopicState.CLUSTER, topic.getTopicState());
        // The recovered value equals the held value, so nothing was published.
        assertEquals(List.of(), published);
        // An application set of the same v1 is published. Equal values are suppressed only on
        // recovery, not for every repeat.
        topic.setAsync(OperationType.APPLICATION, string("v1")).toCompletableFuture().get();
        assertEquals(List.of("rep/v"), published);
    }

    /**
     * Rejoin: B took over a topic that publishes values only while A, its owner, was away. A comes back: its
     * stream adds the topic again with the value B holds, which B's subscribers have: nothing is published, and the
     * topic stays. An update of the same value from A's stream, as A's session sets it again, is published.
     */
    @Test
    void aValuesOnlyReplicaAddedAgainWithTheValueItHoldsPublishesNothing() throws Exception {
        final List<String> published = new ArrayList<>();
        // The same recorder as in the previous test, here on B's state.
        final ServerMultiplexerState stateOfB = stub(ServerMultiplexerState.class, Map.of("publishValue", (Answer) args -> {
            published.add(((Topic) args[0]).getPath());
            return null;
        }));
        final MutablePicoContainer b = member(false, stub(MultiplexerManager.class, Map.of("broadcast", (Answer) args -> {
            ((BroadcastMultiplexerEvent) args[0]).handleEvent(stateOfB);
            return null;
        })));
        final InternalTopicSpecification<?> valuesOnly =
            specifications.newInternalTopicSpecification(TopicType.STRING, Map.of("PUBLISH_VALUES_ONLY", "true"));
        // B holds rep/v from its own take-over, as cluster recovery, with value v1.
        b.getComponent(ReplicationTopicManagerImpl.class)
            .addTopicAsync("rep/v", OperationType.CLUSTER_RECOVERY, valuesOnly, Unconstrained.get(), string("v1"))
            .toCompletableFuture().get();
        // The topic object is kept to check at the end that it survives the rejoin.
        final UniversalTopic topic = (UniversalTopic) b.getComponent(TopicTreeImpl.class).findTopic("rep/v");
        published.clear();

        final ReplicationStreamRoutingImpl routingOfB = new ReplicationStreamRoutingImpl(
            b.getComponent(PartitionOwners.class), null, b.getComponent(TestPartitioning.class),
            b.getComponent(ReplicationTopicManagerImpl.class), null, b.getComponent(TopicTreeImpl.class),
            stub(com.dortaria.diffusion.replication.partitions.PartitionReadyTracker.class, Map.of()));
        // This session stub has no answers, because B's routing is called directly here rather
        // than through the inbound services.
        final ReplicationSession streamOfA = stub(ReplicationSession.class, Map.of());
        // The events come in the order A's stream sends them: partition gained, the topic added
        // with the value B holds, then partition recovered.
        routingOfB.onPartitionEvent(streamOfA, new PartitionEvent(PartitionEvent.Type.PARTITION_GAINED, partition));
        routingOfB.onTopicAdded(streamOfA, 7, "rep/v", valuesOnly, string("v1"));
        routingOfB.onPartitionEvent(streamOfA, new PartitionEvent(PartitionEvent.Type.PARTITION_RECOVERED, partition));

        // The same object remains: the add reused B's topic, and the recovered event did not
        // remove it.
        assertSame(topic, b.getComponent(TopicTreeImpl.class).findTopic("rep/v"));
        // Adding the topic again with an equal value published nothing.
        assertEquals(List.of(), published);
        // A replica update with the same v1, as A's stream sends when a session sets it again, is
        // published.
        topic.updateAsync(OperationType.REPLICA, string("v1")).toCompletableFuture().get();
        assertEquals(List.of("rep/v"), published);
    }

    /**
     * Join: A holds a time series with events 0-2; B joins, and A's stream adds the series to B, whose copy holds
     * the same events, which a new subscriber on B gets.
     */
    @Test
    void aTimeSeriesAddedToAMemberThatJoinsHoldsTheEventsItRetains() throws Exception {
        final Constructor<?> stateImpl = Class.forName("com.dortaria.diffusion.multiplexer.server.ServerMultiplexerStateImpl")
            .getDeclaredConstructors()[0];
        stateImpl.setAccessible(true);
        // A real multiplexer state is built the same way as in the first test, so the stream
        // attached below receives A's topics.
        final ServerMultiplexerState stateOfA = (ServerMultiplexerState) stateImpl.newInstance("Client Multiplexer 1",
            new MultiplexerRecorder(LoggingMultiplexerReporter.INSTANCE, 1000), null, new OneWayServiceLocatorImpl(null),
            null, null, null, null);
        final MutablePicoContainer a = member(true, stub(MultiplexerManager.class, Map.of("broadcast", (Answer) args -> {
            ((BroadcastMultiplexerEvent) args[0]).handleEvent(stateOfA);
            return null;
        })));
        // B's multiplexer manager has no answers.
        final MutablePicoContainer b = member(false, stub(MultiplexerManager.class, Map.of()));
        // A holds a time series of string events, added as cluster recovery with no initial value.
        a.getComponent(ReplicationTopicManagerImpl.class).addTopicAsync("rep/ts", OperationType.CLUSTER_RECOVERY,
            specifications.newInternalTopicSpecification(TopicType.TIME_SERIES, Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string")),
            Unconstrained.get(), null).toCompletableFuture().get();
        final TimeSeriesTopic series = (TimeSeriesTopic) a.getComponent(TopicTreeImpl.class).findTopic("rep/ts");
        // Three events, e0 to e2, are appended by the admin principal. Each is awaited, so all
        // three exist before the stream is attached.
        for (String value : List.of("e0", "e1", "e2")) {
            series.append("admin", dataTypes.string(), string(value)).toCompletableFuture().get();
        }

        final ReplicationStreamRoutingImpl routingOfB = new ReplicationStreamRoutingImpl(
            b.getComponent(PartitionOwners.class), null, b.getComponent(TestPartitioning.class),
            b.getComponent(ReplicationTopicManagerImpl.class), null, b.getComponent(TopicTreeImpl.class),
            stub(com.dortaria.diffusion.replication.partitions.PartitionReadyTracker.class, Map.of()));
        final ReplicationSession streamOfA = stub(ReplicationSession.class, Map.of("getReplicationStreamRouting", routingOfB));
        // Attaching the stream is the only step after the appends. The series and its events
        // therefore reach B from inside this call, through the two answers below.
        stateOfA.addReplicationStream(
            stub(MultiplexerClientState.class, Map.of("getIdentity", 1)),
            stub(MultiplexerReplicationStream.class, Map.of(
                "onTopicAdded", (Answer) args -> {
                    // Every topic addition in this test carries a value, so only the with-value
                    // service is wired.
                    new ReplicationTopicAddedWithValueService().onRequest(streamOfA, (TopicAddedWithValue) args[1], null);
                    return null;
                },
                // A value message of the series, as B reads it from the stream
                "onTopicUpdate", (Answer) args -> {
                    // A value message of the series, as B reads it from the stream.
                    final byte[] value = ((TopicMessageSource) args[1]).valueOrDelta();
                    // The value is framed as B's routing reads a topic message: a 4-byte id of A's
                    // series, then the value bytes, parsed with type byte 4 and no encoding.
                    routingOfB.onTopicMessage(streamOfA, ClientTopicMessage.parse((byte) 4, MessageEncoding.NO_ENCODING,
                        ByteBuffer.allocate(4 + value.length).putInt(series.getTopicId()).put(value).flip()));
                    return null;
                })));

        // The whole event lists are compared, so B's copy must match A's events, and their order,
        // exactly.
        assertEquals(series.allEvents().collect(Collectors.toList()),
            ((TimeSeriesTopic) b.getComponent(TopicTreeImpl.class).findTopic("rep/ts")).allEvents().collect(Collectors.toList()));
    }

    /**
     * Full restart: B holds a "limit 2" time series from its file store, events 0 and 1, while A, its owner, has
     * appended 2 and 3. A's stream adds the series to B with event 2, then sends event 3, as B's file logger still
     * writes the series' mapping record: B's copy holds events 2 and 3.
     */
    @Test
    void aTimeSeriesAddedToAMemberThatHoldsItFromItsFileHoldsTheEventsItRetains() throws Exception {
        // The retained range limit 2 makes the series keep only its latest two events.
        final InternalTopicSpecification<?> limit2 = specifications.newInternalTopicSpecification(TopicType.TIME_SERIES,
            Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string", "TIME_SERIES_RETAINED_RANGE", "limit 2"));
        // A's multiplexer manager has no answers.
        final MutablePicoContainer a = member(true, stub(MultiplexerManager.class, Map.of()));
        a.getComponent(ReplicationTopicManagerImpl.class).addTopicAsync("rep/ts", OperationType.CLUSTER_RECOVERY, limit2,
            Unconstrained.get(), null).toCompletableFuture().get();
        final TimeSeriesTopic series = (TimeSeriesTopic) a.getComponent(TopicTreeImpl.class).findTopic("rep/ts");
        series.append("admin", dataTypes.string(), string("e0")).toCompletableFuture().get();
        series.append("admin", dataTypes.string(), string("e1")).toCompletableFuture().get();
        // The snapshot after e0 and e1 stands for what B's file store holds: events 0 and 1.
        final List<IBytes> onFile = series.allEvents().collect(Collectors.toList());
        series.append("admin", dataTypes.string(), string("e2")).toCompletableFuture().get();
        // After e2 and e3, A's series retains events 2 and 3 only.
        series.append("admin", dataTypes.string(), string("e3")).toCompletableFuture().get();

        // Held incomplete to keep B's file logger in the middle of writing the series' mapping
        // record.
        final CompletableFuture<Void> mappingWritten = new CompletableFuture<>();
        final MutablePicoContainer b = member(false, stub(MultiplexerManager.class, Map.of()));
        // B's no-op logger is replaced. A file-recovery add completes at once, and any other add
        // returns mappingWritten, which stays pending until the test completes it.
        b.removeComponent(NullFileLogger.class);
        b.addComponent(stub(FileLogger.class, Map.of("addTopicAsync", (Answer) args ->
            args[0] == OperationType.FILE_RECOVERY ? CompletableFuture.completedFuture(null) : mappingWritten)));
        final ReplicationTopicManagerImpl topicsOfB = b.getComponent(ReplicationTopicManagerImpl.class);
        // B restores the series from file: event 0 as the initial value, then event 1 as an
        // update, both as file recovery, so neither waits on the pending future.
        topicsOfB.addTopicAsync("rep/ts", OperationType.FILE_RECOVERY, limit2, Unconstrained.get(), onFile.get(0))
            .toCompletableFuture().get();
        final TimeSeriesTopic copy = (TimeSeriesTopic) b.getComponent(TopicTreeImpl.class).findTopic("rep/ts");
        copy.updateAsync(OperationType.FILE_RECOVERY, onFile.get(1)).toCompletableFuture().get();

        final ReplicationStreamRoutingImpl routingOfB = new ReplicationStreamRoutingImpl(b.getComponent(PartitionOwners.class),
            null, b.getComponent(TestPartitioning.class), topicsOfB, null, b.getComponent(TopicTreeImpl.class),
            stub(com.dortaria.diffusion.replication.partitions.PartitionReadyTracker.class, Map.of()));
        final ReplicationSession streamOfA = stub(ReplicationSession.class, Map.of());
        // A's retained events: events.get(0) is event 2 and events.get(1) is event 3.
        final List<IBytes> events = series.allEvents().collect(Collectors.toList());
        // The stream's add carries event 2, under the id 7 that the message below uses. This add
        // is not a file-recovery one, so B's logger returns the still-pending mappingWritten.
        routingOfB.onTopicAdded(streamOfA, 7, "rep/ts", limit2, events.get(0));
        // Event 3 goes over as a topic message, framed as in the join test but addressed to id 7,
        // while the mapping write is still pending.
        final byte[] update = events.get(1).toByteArray();
        routingOfB.onTopicMessage(streamOfA, ClientTopicMessage.parse((byte) 4, MessageEncoding.NO_ENCODING,
            ByteBuffer.allocate(4 + update.length).putInt(7).put(update).flip()));
        // Completing the write lets any step waiting on it run before the check.
        mappingWritten.complete(null);

        // The sequence number of each retained event is read back. B's copy must hold 2 and 3, not
        // the 0 and 1 from file, nor a mix of the two.
        assertEquals(List.of(2L, 3L), copy.allEvents()
            .map(e -> TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE.readValue(e).sequence()).collect(Collectors.toList()));
    }

    private void add(ReplicationTopicManagerImpl topics, String path, OperationType operation, String value) throws Exception {
        // Adds a string topic with the given value and waits for the add to finish.
        topics.addTopicAsync(path, operation, string, Unconstrained.get(), string(value)).toCompletableFuture().get();
    }

    private IBytes string(String value) {
        // Encodes through the string data type and wraps the bytes, the same form the topics
        // retain, so equality checks compare like with like.
        return IBytes.toIBytes(dataTypes.string().toBytes(value).toByteArray());
    }

    /** The topic manager of a member, wired as the controller wires it with topic replication and no persistence. */
    private MutablePicoContainer member(boolean ownsPartition, MultiplexerManager multiplexers) {
        // The Caching behaviour keeps one instance per component. getComponent therefore returns
        // the same object the container injected into the others, such as the tree used by the
        // topic manager.
        final MutablePicoContainer container = new DefaultPicoContainer(new Caching());
        // Instances are registered as given, and classes are built by the container from the
        // registered components. ReplicationPaths treats a path as replicated when it starts with
        // rep/, which covers every test path. The PartitionOwners answers apply forPartition's
        // function to the one partition and this member's flag, return that same pair as the
        // partition generation, and run runIfReplicationStreamOwns' consumer with the partition on
        // the caller's thread, whatever the flag. The no-op file logger keeps persistence out.
        return container
            .addComponent(dataTypes)
            .addComponent(specifications)
            .addComponent(new com.dortaria.diffusion.cache.WeakValueCache<>(30_000))
            .addComponent(multiplexers)
            .addComponent(stub(ServerThreadPools.class, Map.of()))
            .addComponent(new NoAuthorisation())
            .addComponent(stub(com.dortaria.diffusion.licence.LicenceQuery.class, Map.of()))
            .addComponent(stub(com.dortaria.diffusion.persistence.file.logging.FileDiagnosticLogger.class, Map.of()))
            .addComponent(stub(com.dortaria.diffusion.timeout.TimeoutSupervisor.class, Map.of()))
            .addComponent(stub(com.dortaria.diffusion.sessionlocks.SessionLockQueries.class, Map.of()))
            .addComponent(stub(com.dortaria.diffusion.topics.removal.TopicRemovalManager.class, Map.of()))
            .addComponent(TopicMetricsImpl.class)
            .addComponent(TopicMetricCollectorIndexImpl.class)
            .addComponent(stub(com.dortaria.diffusion.topics.delay.store.DelayStore.class, Map.of()))
            .addComponent(stub(com.dortaria.diffusion.sessiontrees.BranchMappingQuery.class, Map.of()))
            .addComponent(stub(com.dortaria.diffusion.topics.views.management.TopicViewEvaluation.class, Map.of()))
            .addComponent(stub(com.dortaria.diffusion.topics.views.TopicViewEvaluationContextFactory.class, Map.of()))
            .addComponent(stub(com.dortaria.diffusion.replication.partitions.PartitionReadyTracker.class, Map.of()))
            .addComponent(stub(com.dortaria.diffusion.servers.RemoteServerClustering.class, Map.of()))
            .addComponent(stub(PersistenceConfig.class, Map.of()))
            .addComponent(stub(PartitionLogOperations.class, Map.of()))
            .addComponent(stub(ReplicationPaths.class, Map.of("isReplicated", (Answer) args -> ((String) args[0]).startsWith("rep/"))))
            .addComponent(stub(PartitionOwners.class, Map.of(
                "forPartition", (Answer) args -> ((PartitionFunction<?, ?>) args[1]).apply(partition, ownsPartition),
                "getPartitionGeneration", Pair.of(partition, ownsPartition),
                "runIfReplicationStreamOwns", (Answer) args -> {
                    ((Consumer<PartitionGeneration>) args[2]).accept(partition);
                    // The consumer has already run by this point, so work scheduled this way
                    // finishes before the caller continues.
                    return null;
                })))
            .addComponent(TestPartitioning.class)
            .addComponent(TopicTypeToDataType.class)
            .addComponent(CborIndexCacheImpl.class)
            .addComponent(JSONPatcherImpl.class)
            .addComponent(TimeSeriesRangeParserImpl.class)
            .addComponent(ServerTopicSelectorParserImpl.class)
            .addComponent(TopicTreeImpl.class)
            .addComponent(TopicIdGeneratorImpl.class)
            .addComponent(TopicRemovalPolicyServicesImpl.class)
            .addComponent(SessionIndexImpl.class)
            .addComponent(ConstraintEvaluator.class)
            .addComponent(ReadinessConditionsImpl.class)
            .addComponent(NullFileLogger.class)
            .addComponent(FileRecoveryLogger.class)
            .addComponent(TopicContextImpl.class)
            .addComponent(TopicFactoryImpl.class)
            .addComponent(ReplicationStreamBroadcasterImpl.class)
            .addComponent(ReplicationTopicManagerImpl.class);
    }

    /** Every path is in partition 1. */
    public static final class TestPartitioning implements com.dortaria.diffusion.replication.topic.log.TopicPartitioning {
        @Override
        public int pathToPartitionId(String path) {
            // Always 1, so every path falls in the one partition the PartitionOwners stub reports.
            return 1;
        }
    }

}
