/*
 * Starts one or two Hazelcast members on loopback, each wrapped in a Server that builds the
 * partition layer around its instance, and drives that layer through each server's
 * TopicRecoveryLogger. The tests check four things: a logged topic is recovered by the other
 * member after the owner leaves; a range query sent from one member is answered for a partition
 * the other owns; setting a value on a topic that keeps no value reports no compaction failure;
 * and publication happens in the right order relative to add completion and topic removal. Each
 * test uses its own cluster name and its own background executor. It starts server A first and
 * lets B join A's actual port. It waits until A owns and has claimed a partition before logging to
 * it.
 */
package com.dortaria.diffusion.replication.topic;

import static com.dortaria.diffusion.Stubs.stub;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.Stubs.Answer;
import com.dortaria.diffusion.api.internal.config.SystemAuthenticationHandlerConfigImpl;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicContextImpl;
import com.dortaria.diffusion.api.internal.topic.TopicManagerImpl;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.comms.connector.ReadinessConditionsImpl;
import com.dortaria.diffusion.data.InternalTopicSpecificationFactoryImpl;
import com.dortaria.diffusion.data.TopicFactoryImpl;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.hazelcast.cluster.HazelcastClusterMember;
import com.dortaria.diffusion.hazelcast.util.PartitionKeys;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.multiplexer.server.BroadcastMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.persistence.PersistenceRecords;
import com.dortaria.diffusion.persistence.compact.PersistenceCompacterFactoryImpl;
import com.dortaria.diffusion.persistence.file.NullFileLogger;
import com.dortaria.diffusion.persistence.records.AddAndSetTopicRecord;
import com.dortaria.diffusion.persistence.records.PersistenceRecord;
import com.dortaria.diffusion.replication.hazelcast.PartitionLogMapConfigurator;
import com.dortaria.diffusion.replication.hazelcast.PartitionLogSerialisersConfigurator;
import com.dortaria.diffusion.replication.partitions.DelegatingMigrationListener;
import com.dortaria.diffusion.replication.partitions.MigrationListenerConfigurator;
import com.dortaria.diffusion.replication.partitions.PartitionClaimer;
import com.dortaria.diffusion.replication.partitions.PartitionClaimerImpl;
import com.dortaria.diffusion.replication.partitions.PartitionMigrationWatcher;
import com.dortaria.diffusion.replication.partitions.PartitionOwnersImpl;
import com.dortaria.diffusion.replication.topic.log.MarkPartitionFileRecoveryComplete;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperationsImpl;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioningImpl;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemesImpl;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorIndexImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsImpl;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParserImpl;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topics.TopicTreeImpl;
import com.dortaria.diffusion.topics.removal.TopicRemovalManager;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluation;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * Topic replication between two servers of one Hazelcast cluster on loopback: the partition
 * layer that the controller registers logs a topic added on the server that owns its partition, and the
 * other server takes the partition over with the topic when the owner leaves.
 */
class TopicPartitionReplicationTest {

    /**
     * One data types instance shared by every test, used for the specification factory, the
     * compacters and the serialisers, and to encode the values the tests log, so values are
     * written and read with the same types.
     */
    private static final DataTypes DATA_TYPES = new DataTypesImpl();
    /**
     * One specification factory shared by the topic factories and by each server's serialisers
     * configurator, so topics built here and records read back by a member use the same
     * specifications.
     */
    private static final InternalTopicSpecificationFactoryImpl SPECIFICATIONS =
        new InternalTopicSpecificationFactoryImpl(DATA_TYPES, new TopicTypeToDataType(DATA_TYPES));

    @Test
    void aTopicAddedOnOneServerIsTakenOverByTheOther() throws Exception {
        final String cluster = "s14-topics-" + UUID.randomUUID();
        // Two threads, handed to each server's migration watcher through the proxy built in
        // Server.threadPools; the finally block stops them.
        final ScheduledThreadPoolExecutor background = new ScheduledThreadPoolExecutor(2);
        // Both start as null so the finally block shuts down only the servers that were created
        // before any failure.
        Server a = null;
        Server b = null;
        try {
            a = new Server(cluster, null, background);
            // B joins through the port A actually bound, which may differ from 5901 because port
            // auto-increment is on.
            b = new Server(cluster, "127.0.0.1:" + a.hz.getCluster().getLocalMember().getAddress().getPort(), background);
            final Server owner = a;
            // Waiting until the cluster is safe lets partition assignment between A and B settle
            // before a path is chosen; the owner copy exists because the lambda needs an
            // effectively final variable.
            awaitTrue(() -> owner.hz.getPartitionService().isClusterSafe());

            final AtomicReference<String> path = ownedPath(owner);

            // Server A adds the topic, as its topic manager does, with its value
            final UniversalTopic topic = replicatedTopic(7, path.get(), TopicType.STRING, Map.of());
            // The value is the UTF-8 bytes of "1.25" and the after action does nothing; the add
            // must finish within ten seconds before A is shut down.
            a.logger.addTopicAsync(
                OperationType.APPLICATION, topic, IBytes.toIBytes("1.25".getBytes(StandardCharsets.UTF_8)), () -> { })
                .toCompletableFuture().get(10, SECONDS);

            // Server A leaves: server B claims its partitions and recovers the topic from the partition log
            final int partition = a.partitioning.pathToPartitionId(path.get());
            // A leaving the cluster moves its partitions to B, whose claimer callback reads the
            // partition's records and fills B's recovered map.
            a.hz.shutdown();
            final Server taker = b;
            // The claim runs asynchronously on B, so the test polls until the recovery callback
            // has stored a record for the partition.
            awaitTrue(() -> taker.recovered.containsKey(partition));
            final AddAndSetTopicRecord added = taker.recovered.get(partition);
            assertNotNull(added);
            assertEquals(path.get(), added.getPath());
            assertEquals("1.25", new String(added.getValue().toByteArray(), StandardCharsets.UTF_8));
            // The first element of the generation pair is the generation the claimer returned; it
            // is marked recovered only when B's logger accepted markPartitionFileRecoveryComplete.
            assertTrue(b.owners.getPartitionGeneration(partition).getFirst().isFileRecoveryComplete());
        }
        finally {
            // Runs even if the body failed; in the first test A may already have been shut down at
            // the point where it leaves the cluster.
            if (a != null) {
                a.hz.shutdown();
            }
            if (b != null) {
                b.hz.shutdown();
            }
            background.shutdownNow();
        }
    }

    @Test
    void aRangeQueryFromTheOtherServerIsAnsweredByThePartitionOwner() throws Exception {
        final String cluster = "s14-range-" + UUID.randomUUID();
        final ScheduledThreadPoolExecutor background = new ScheduledThreadPoolExecutor(2);
        final Server a = new Server(cluster, null, background);
        try {
            final Server b = new Server(cluster, "127.0.0.1:" + a.hz.getCluster().getLocalMember().getAddress().getPort(), background);
            awaitTrue(() -> a.hz.getPartitionService().isClusterSafe());
            final String path = ownedPath(a).get();

            // Server A logs a time series topic; server B queries its partition log, which runs on A
            a.logger.addTopicAsync(OperationType.APPLICATION,
                replicatedTopic(8, path, TopicType.TIME_SERIES, Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string")), null, () -> { })
                .toCompletableFuture().get(10, SECONDS);
            // A query-only partition log on B: its claimer supplier yields null, and the partition
            // id comes from A, which owns the partition, so the query is carried out there.
            final RangeQueryResult result = new PartitionLogOperationsImpl(b.hz, new PartitionKeys(b.hz), () -> null)
                .rangeQuery(a.partitioning.pathToPartitionId(path), path, RangeQueryParameters.ENTIRE_RANGE)
                .toCompletableFuture().get(10, SECONDS);
            // The value type comes from the TIME_SERIES_EVENT_VALUE_TYPE property of "string"
            // given when the topic was added.
            assertEquals("string", result.getValueDataType().getTypeName());
            // Nothing was appended to the series after the add, so the entire range selects no
            // events.
            assertEquals(0, result.getSelectedCount());
            // B is shut down inside the try block; the finally block handles only A.
            b.hz.shutdown();
        }
        finally {
            a.hz.shutdown();
            background.shutdownNow();
        }
    }

    @Test
    void aValueSetOnATopicThatRetainsNoValueLeavesThePartitionLogWhole() throws Exception {
        final String cluster = "s14-stateless-" + UUID.randomUUID();
        final ScheduledThreadPoolExecutor background = new ScheduledThreadPoolExecutor(2);
        final Server a = new Server(cluster, null, background);
        try {
            final String path = ownedPath(a).get();
            // DONT_RETAIN_VALUE set to "true" makes the topic keep no value, which is the case
            // this test covers.
            final UniversalTopic topic = replicatedTopic(9, path, TopicType.INT64, Map.of("DONT_RETAIN_VALUE", "true"));
            // 42 encoded as an int64 and used both for the add and for the later set.
            final IBytes value = IBytes.toIBytes(DATA_TYPES.int64().toBytes(42L).toByteArray());

            // A session adds the topic with a value and sets it: the set is published, and the
            // partition log, which keeps no value for the topic, is given neither value to compact
            // (a failed compaction stops the server)
            a.logger.addTopicAsync(OperationType.APPLICATION, topic, value, () -> { }).toCompletableFuture().get(10, SECONDS);
            // Records that the set's after action ran, standing in for the topic manager's
            // publication.
            final AtomicReference<String> published = new AtomicReference<>();
            a.logger.updateValueAsync(OperationType.APPLICATION, topic, value, () -> published.set("published"))
                .toCompletableFuture().get(10, SECONDS);
            // Both of the server's compaction failure handlers add their cause to this list, so an
            // empty list means no compaction failed during the add or the set.
            assertEquals(List.of(), a.compactionFailures);
            assertEquals("published", published.get());
        }
        finally {
            a.hz.shutdown();
            background.shutdownNow();
        }
    }

    @Test
    void aTopicAddedByThePartitionOwnerIsPublishedBeforeTheAddCompletes() throws Exception {
        final String cluster = "s14-publish-" + UUID.randomUUID();
        final ScheduledThreadPoolExecutor background = new ScheduledThreadPoolExecutor(2);
        final Server a = new Server(cluster, null, background);
        try {
            final String path = ownedPath(a).get();
            final UniversalTopic topic = replicatedTopic(10, path, TopicType.STRING, Map.of());

            // The topic manager publishes the topic in the after action and, once the add completes,
            // has topic views evaluate it: a view's topic of it needs it published
            final AtomicReference<String> published = new AtomicReference<>();
            // thenApply reads the flag at the moment the add completes; if the after action ran
            // later, the value seen would be null and the assertion would fail.
            final String seenOnCompletion = a.logger.addTopicAsync(OperationType.APPLICATION, topic, null,
                () -> published.set("published"))
                .thenApply(x -> published.get())
                .toCompletableFuture().get(10, SECONDS);
            assertEquals("published", seenOnCompletion);
        }
        finally {
            a.hz.shutdown();
            background.shutdownNow();
        }
    }

    @Test
    void aValueSetJustBeforeTheTopicsRemovalIsPublishedBeforeIt() throws Exception {
        final String cluster = "s14-remove-" + UUID.randomUUID();
        final ScheduledThreadPoolExecutor background = new ScheduledThreadPoolExecutor(2);
        final Server a = new Server(cluster, null, background);
        try {
            final String path = ownedPath(a).get();
            final int partition = a.partitioning.pathToPartitionId(path);
            final List<String> published = new CopyOnWriteArrayList<>();
            // The stub state appends to the list in the order publishValue and removeTopic are
            // called, so the list records publication order.
            final ServerMultiplexerState multiplexer = stub(ServerMultiplexerState.class, Map.of(
                "publishValue", (Answer) args -> published.add("value"),
                "removeTopic", (Answer) args -> published.add("removal")));
            // The multiplexer manager stub hands each broadcast event straight to the stub state
            // on the calling thread. The context logs through A's logger, so the topic's updates
            // go through A's partition log.
            final TopicContext context = new TopicContextImpl(
                stub(MultiplexerManager.class, Map.of("broadcast", (Answer) args -> {
                    ((BroadcastMultiplexerEvent) args[0]).handleEvent(multiplexer);
                    return null;
                })),
                new TopicTreeImpl(), null, a.logger, null, null);
            // A topic manager with most collaborators null; the stubs cover removal, view
            // evaluation (with an empty set for topicRemoved), thread pools and branch mapping,
            // which removal reaches.
            final TopicManagerImpl topics = new TopicManagerImpl(context, null, null,
                stub(TopicRemovalManager.class, Map.of()), null, null, null, null, null, null,
                stub(TopicViewEvaluation.class, Map.of("topicRemoved", Set.of())), null,
                stub(CommonThreadPools.class, Map.of()), null, stub(BranchMappingQuery.class, Map.of()));
            // Built on the stub-backed context, so the topic's own updates and its removal publish
            // into the list.
            final UniversalTopic topic = replicatedTopic(context, 11, path, TopicType.STRING, Map.of());
            a.logger.addTopicAsync(OperationType.APPLICATION, topic, null, () -> { }).toCompletableFuture().get(10, SECONDS);

            // A session's set and its removal of the topic, sent without waiting, while an earlier update of
            // the partition is still being logged: the set's after action runs after the removal marks the topic
            final CompletableFuture<Object> earlier = new CompletableFuture<>();
            // The update appends a recovery-complete record for the current generation, but its
            // result also waits for the earlier future, so the partition stays busy until the test
            // releases it.
            a.owners.updateAsync(partition, (g, u) ->
                a.log.appendAsync(partition, new MarkPartitionFileRecoveryComplete(g, u)).thenCombine(earlier, (r, x) -> r));
            // Not awaited: the set is queued while the earlier update is still pending.
            topic.updateAsync(OperationType.APPLICATION, IBytes.toIBytes(DATA_TYPES.string().toBytes("k1").toByteArray()));
            // The removal is requested right after the set and before anything is released, so the
            // set and the removal are pending together.
            final CompletableFuture<Boolean> removed = topics.removeTopicAsync(topic, OperationType.APPLICATION).toCompletableFuture();
            // Releasing the earlier update lets the queued set and removal go ahead.
            earlier.complete(null);
            // The removal must report true within ten seconds.
            assertTrue(removed.get(10, SECONDS));
            // Running an empty action in after-action order and waiting for it ensures every
            // earlier after action for the partition has run before the list is checked.
            a.owners.executeInAfterActionOrder(partition, () -> { }).toCompletableFuture().get(10, SECONDS);

            // The set's value is published before the removal, even though the removal marked the
            // topic first.
            assertEquals(List.of("value", "removal"), published);
        }
        finally {
            a.hz.shutdown();
            background.shutdownNow();
        }
    }

    /**
     * A replicated topic added by a session, as the topic manager makes it.
     */
    private static UniversalTopic replicatedTopic(int id, String path, TopicType type, Map<String, String> properties)
        throws Exception {
        // Uses a context whose collaborators are all null; topics built this way are logged only
        // through the server's logger in these tests, never updated through the topic itself.
        return replicatedTopic(new TopicContextImpl(null, null, null, null, null, null), id, path, type, properties);
    }

    private static UniversalTopic replicatedTopic(
        TopicContext context, int id, String path, TopicType type, Map<String, String> properties) throws Exception {
        // Each call builds a new factory; the state is the initial application state of the given
        // type, and the specification comes from the given properties with no removal monitor.
        return new TopicFactoryImpl(context, new TimeSeriesRangeParserImpl(), SPECIFICATIONS)
            .newTopic(id, path, TopicState.initialTopicState(OperationType.APPLICATION, type, true),
                true, SPECIFICATIONS.newInternalTopicSpecification(type, properties),
                TopicRemovalMonitor.NULL_TOPIC_REMOVAL_MONITOR);
    }

    /** A path of a partition that the server owns and has claimed. */
    private static AtomicReference<String> ownedPath(Server owner) throws InterruptedException {
        // Holds the chosen path so that the polling lambda can hand it back to the caller.
        final AtomicReference<String> path = new AtomicReference<>();
        awaitTrue(() -> {
            // Tries paths prices/0 to prices/199; if none qualifies yet, awaitTrue polls again
            // until its deadline.
            for (int i = 0; i < 200; i++) {
                final int partition = owner.partitioning.pathToPartitionId("prices/" + i);
                // The second element of the generation pair shows the partition has been claimed,
                // and the owner check confirms the local member owns it, so records logged to this
                // path go to this server.
                if (owner.owners.getPartitionGeneration(partition).getSecond() &&
                    new PartitionKeys(owner.hz).getPartitionById(partition).getOwner().localMember()) {
                    path.set("prices/" + i);
                    return true;
                }
            }
            return false;
        });
        return path;
    }

    private static void awaitTrue(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Gives each condition twenty seconds, checked every 50 milliseconds; past the deadline
        // the assertion fails with "timed out".
        final long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }

    /**
     * The partition layer of one server, configured and wired as the controller registers it. A claimed
     * partition is recovered as the topic recovery does: its records are read and it is marked recovered
     * from file, under the ownership of the claim.
     */
    private static final class Server {
        private final HazelcastInstance hz;
        private final PartitionOwnersImpl owners;
        private final TopicPartitioningImpl partitioning;
        private final PartitionLogOperationsImpl log;
        private final TopicRecoveryLogger logger;
        /**
         * Maps each claimed partition to the last add-and-set record found among its records; a
         * later record for the same partition overwrites an earlier one.
         */
        private final Map<Integer, AddAndSetTopicRecord> recovered = new ConcurrentHashMap<>();
        /**
         * Filled by the serialisers' and the claimer's compaction failure handlers; a
         * copy-on-write list because those handlers may run on Hazelcast threads while the test
         * reads it.
         */
        private final List<Throwable> compactionFailures = new CopyOnWriteArrayList<>();

        /**
         * A null join address makes this the first member; otherwise the member joins the given
         * host and port.
         */
        Server(String cluster, String join, ScheduledThreadPoolExecutor background) throws Exception {
            // The same compacters go to the serialisers configurator and to the claimer.
            final PersistenceCompacterFactoryImpl compacters = new PersistenceCompacterFactoryImpl(
                new TopicTypeToDataType(DATA_TYPES), new TimeSeriesRangeParserImpl(), new TopicMetricCollectorIndexImpl(new TopicMetricsImpl()));
            // Registered in the config before the instance starts and later given to the migration
            // watcher, which receives the migration events through it.
            final DelegatingMigrationListener migrations = new DelegatingMigrationListener();

            final Config config = new Config();
            config.setClusterName(cluster);
            // Logging off, no wait before joining, ports from 5901 counting up, bound to loopback
            // only, and TCP/IP joining instead of multicast.
            config.setProperty("hazelcast.logging.type", "none");
            config.setProperty("hazelcast.wait.seconds.before.join", "0");
            config.getNetworkConfig().setPort(5901).setPortAutoIncrement(true);
            config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
            config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
            config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(true);
            if (join != null) {
                config.getNetworkConfig().getJoin().getTcpIpConfig().addMember(join);
            }
            // Each member gets a random id attribute so that members in the same process differ.
            config.getMemberAttributeConfig().setAttribute(HazelcastClusterMember.ID_ATTRIBUTE, UUID.randomUUID().toString());
            // The configurators change the Config, so they must run before the instance is created
            // from it.
            new PartitionLogMapConfigurator().configureNode(config);
            new PartitionLogSerialisersConfigurator(
                compacters, (partition, records, cause, message) -> compactionFailures.add(cause), SPECIFICATIONS,
                new PasswordSchemesImpl(new SystemAuthenticationHandlerConfigImpl()), DATA_TYPES)
                .configureNode(config);
            new MigrationListenerConfigurator(migrations).configureNode(config);
            hz = Hazelcast.newHazelcastInstance(config);

            owners = new PartitionOwnersImpl(hz);
            partitioning = new TopicPartitioningImpl(hz);
            // The partition log needs the claimer and the claimer needs the log, so the log reads
            // the claimer lazily through this reference, which is set once the claimer exists.
            final AtomicReference<PartitionClaimer> claimer = new AtomicReference<>();
            log = new PartitionLogOperationsImpl(hz, new PartitionKeys(hz), claimer::get);
            logger = new TopicRecoveryLogger(
                new ClusterTopicSpecifications(hz), owners, log, partitioning, new NullFileLogger(new ReadinessConditionsImpl()));
            // The recovery callback reads the records of the claimed partition and keeps any
            // add-and-set record, as topic recovery does.
            claimer.set(new PartitionClaimerImpl(hz, compacters, (PartitionGeneration claimed) -> {
                final PersistenceRecords records = log.tryGetOwnedPartitionRecords(claimed);
                for (PersistenceRecord record : records) {
                    if (record instanceof AddAndSetTopicRecord) {
                        recovered.put(claimed.getPartition(), (AddAndSetTopicRecord) record);
                    }
                }
                // Returns the generation marked recovered from file only if the logger accepted
                // the mark; otherwise it returns the claimed generation unchanged.
                return logger.markPartitionFileRecoveryComplete(claimed.getPartition()) ?
                    claimed.withFileRecoveryComplete() : claimed;
            }, (partition, records, cause, message) -> compactionFailures.add(cause), owners, log));
            // Started last, after the claimer reference is set, so migrations it handles can reach
            // the claimer.
            new PartitionMigrationWatcher(hz, owners, claimer.get(), migrations, threadPools(background), log).start();
        }

        /**
         * A proxy that returns the given executor for getBackgroundThreadPool and null for every
         * other method.
         */
        private static CommonThreadPools threadPools(ScheduledThreadPoolExecutor background) {
            return (CommonThreadPools) Proxy.newProxyInstance(
                CommonThreadPools.class.getClassLoader(),
                new Class<?>[] {CommonThreadPools.class},
                (proxy, method, args) -> method.getName().equals("getBackgroundThreadPool") ? background : null);
        }
    }
}
