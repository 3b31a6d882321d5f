/*
 * Drives FilePersistenceManagerImpl through start and stop cycles over a temporary home, each new
 * start standing for a server restart. start() builds a fresh file store, file logger and recovery
 * logger. A proxy TopicServices answers restore's topic adds by creating topics with newTopic.
 * start() then starts the manager and waits for the restored-topics readiness condition. Tests log
 * topics and values through recoveryLogger, stop, clear the topics map, start again and read
 * values from the topics that restore recreated. refusedPrefix and removedPrefix change how those
 * adds are answered, and restoreFailure keeps any PersistenceException the restorer throws.
 */
package com.dortaria.diffusion.persistence.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicContextImpl;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.comms.connector.ReadinessConditionsImpl;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.data.InternalTopicSpecificationFactoryImpl;
import com.dortaria.diffusion.data.TimeSeriesTopicImpl;
import com.dortaria.diffusion.data.TopicFactoryImpl;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.compact.PersistenceCompacterFactoryImpl;
import com.dortaria.diffusion.persistence.replication.logging.FileRecoveryLogger;
import com.dortaria.diffusion.persistence.restore.PersistenceRestorerImpl;
import com.dortaria.diffusion.server.start.DirectoriesImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorIndexImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsImpl;
import com.dortaria.diffusion.threads.BackgroundThreadPoolImpl;
import com.dortaria.diffusion.threads.ExecutionPoolManager;
import com.dortaria.diffusion.threads.ServerThreadPoolManager;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParserImpl;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.removal.TopicRemovalManager;
import com.dortaria.diffusion.utils.bytebuffer.ThreadSafeBufferPool;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Topic values logged through the recovery logger and file logger that the controller
 * registers when persistence is enabled come back, with the topics, when the persistence
 * manager starts again on the same folder (restore compacts the files first).
 */
class FilePersistenceManagerImplTest {

    @TempDir
    Path home;

    private final ServerConfigImpl serverConfig = new ServerConfigImpl();
    private final DataTypes dataTypes = new DataTypesImpl();
    private final TopicTypeToDataType topicTypeToDataType = new TopicTypeToDataType(dataTypes);
    private final InternalTopicSpecificationFactoryImpl specifications =
        new InternalTopicSpecificationFactoryImpl(dataTypes, topicTypeToDataType);
    /**
     * Never reset between starts, so a topic restored in a later run gets a new id, not the one
     * its earlier records were logged under.
     */
    private final AtomicInteger topicIds = new AtomicInteger();
    private BackgroundThreadPoolImpl background;
    private ExecutionPoolManager executionPools;
    private ServerThreadPoolManager threadPools;

    /** The topics the running server holds, by path. */
    private final Map<String, UniversalTopic> topics = new TreeMap<>();
    /**
     * Replaced on every start; newTopic reads it at call time, so a topic made after a start logs
     * through that run's files.
     */
    private FileRecoveryLogger recoveryLogger;
    private FilePersistenceManagerImpl manager;
    /** Paths under this prefix are refused to file recovery, as on a partition that has completed it. */
    private String refusedPrefix = "none/";
    /** Paths under this prefix are replicated and removed once added, as by the cluster's recovery of their partition. */
    private String removedPrefix = "none/";
    /**
     * Stays null unless the restorer threw; JUnit makes a new instance for each test, so a failure
     * never carries over to another test.
     */
    private PersistenceException restoreFailure;

    @BeforeEach
    void startThreadPools() throws Exception {
        serverConfig.getThreads().addPool("Inbound").setSize(1);
        serverConfig.getThreads().setInboundPool("Inbound");
        serverConfig.getPersistence().setEnabled(true);
        background = new BackgroundThreadPoolImpl(serverConfig.getThreads());
        executionPools = new ExecutionPoolManager(serverConfig.getThreads(), background);
        threadPools = new ServerThreadPoolManager(serverConfig.getThreads(), executionPools, background);
    }

    @AfterEach
    void stopThreadPools() {
        threadPools.dispose();
        executionPools.dispose();
        background.dispose();
    }

    /**
     * Every method of the proxy returns the same result whatever its arguments. With null, a
     * method returning a primitive would throw NullPointerException, so only methods with
     * reference results can be relied on.
     */
    private static <T> T proxy(Class<T> type, Object result) {
        return type.cast(Proxy.newProxyInstance(
            FilePersistenceManagerImplTest.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> result));
    }

    private UniversalTopic newTopic(String path, TopicSpecification specification, IBytes value) throws Exception {
        return newTopic(path, OperationType.APPLICATION, specification, value);
    }

    /**
     * A null value creates a topic with no value; otherwise the topic holds the value unpublished.
     * Either way it replaces any earlier topic at the same path in topics.
     */
    private UniversalTopic newTopic(String path, OperationType operationType, TopicSpecification specification, IBytes value)
        throws Exception {
        // The MultiplexerManager proxy answers null to every call, and the context carries the
        // current run's recovery logger.
        final TopicFactoryImpl factory = new TopicFactoryImpl(
            new TopicContextImpl(proxy(MultiplexerManager.class, null), null, null, recoveryLogger, null, null),
            new TimeSeriesRangeParserImpl(),
            specifications);
        // With removedPrefix set to rep/, rep/a is created removed and in a removed initial state
        // while p/a is not; the one flag goes to the state, the factory and markRemoved alike.
        final boolean removed = path.startsWith(removedPrefix);
        final TopicState state = TopicState.initialTopicState(operationType, specification.getType(), removed);
        final UniversalTopic topic = value == null ?
            factory.newTopic(topicIds.incrementAndGet(), path, state, removed, specification, TopicRemovalMonitor.NULL_TOPIC_REMOVAL_MONITOR) :
            factory.newTopicWithUnpublishedValue(topicIds.incrementAndGet(), path, state, removed, specification,
                TopicRemovalMonitor.NULL_TOPIC_REMOVAL_MONITOR, value);
        if (removed) {
            topic.markRemoved();
        }
        topics.put(path, topic);
        return topic;
    }

    /** Starts the server's persistence: the store restores the topics it holds into the topic services. */
    private void start() throws Exception {
        final BootstrapConfig bootstrap = new BootstrapConfig() {
            public Path getDiffusionHome() { return home; }
            public Path getEtcDirectory() { return home.resolve("etc"); }
            public Path getLicenseFile() { return null; }
            public Path getExtDirectory() { return null; }
            public Path getPublicKeystore() { return null; }
            public Properties getProperties() { return new Properties(); }
        };
        final ReadinessConditionsImpl readiness = new ReadinessConditionsImpl();
        // The restorer for each operation type keeps any PersistenceException in restoreFailure
        // and rethrows it, so the store still sees the failure and the test can assert that none
        // happened.
        final PersistenceFileStoreImpl store = new PersistenceFileStoreImpl(
            new FileRecordFactoriesImpl(serverConfig, new ThreadSafeBufferPool(1, 1, 16, 0, "test"),
                new DirectoriesImpl(bootstrap, serverConfig), threadPools, specifications),
            operationType -> (services, records) -> {
                try {
                    new PersistenceRestorerImpl(operationType).restore(services, records);
                }
                catch (PersistenceException ex) {
                    restoreFailure = ex;
                    throw ex;
                }
            },
            new PersistenceCompacterFactoryImpl(topicTypeToDataType, new TimeSeriesRangeParserImpl(),
                new TopicMetricCollectorIndexImpl(new TopicMetricsImpl())),
            readiness);
        final FileLoggerImpl fileLogger = new FileLoggerImpl(store);
        // The recovery logger is built over the file logger, which is built over the same store
        // the manager restores from.
        recoveryLogger = new FileRecoveryLogger(fileLogger);
        // Calls other than addTopicAsync return null. An add whose path, argument 0, starts with
        // refusedPrefix fails with IncompatibleTopicException. Any other add creates the topic
        // from the path, operation type, specification and value in arguments 0, 1, 2 and 4, and
        // reports CREATED.
        final TopicServices topicServices = (TopicServices) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {TopicServices.class}, (p, m, a) -> !m.getName().equals("addTopicAsync") ? null :
                ((String) a[0]).startsWith(refusedPrefix) ?
                CompletableFutures.failedFuture(new IncompatibleTopicException((String) a[0])) :
                CompletableFuture.completedFuture(Pair.of(
                    newTopic((String) a[0], (OperationType) a[1], (TopicSpecification) a[2], (IBytes) a[4]),
                    TopicControl.AddTopicResult.CREATED)));
        // The removal manager is a proxy answering null to every call; the manager shares the
        // pools, store and file logger built above.
        manager = new FilePersistenceManagerImpl(threadPools, store, topicServices,
            proxy(TopicRemovalManager.class, null), fileLogger);
        manager.start();
        // Waiting on the readiness condition makes restore finish before the test reads topics; 10
        // seconds bounds the wait.
        readiness.persistedTopicsRestored().future().get(10, TimeUnit.SECONDS);
    }

    private IBytes string(String value) {
        return IBytes.toIBytes(dataTypes.string().toBytes(value));
    }

    @Test
    void valuesSurviveARestart() throws Exception {
        start();
        // Added with their values, as add-and-set does; then a topic added bare and set.
        final TopicSpecification string = specifications.newInternalTopicSpecification(TopicType.STRING, Map.of());
        final TopicSpecification int64 = specifications.newInternalTopicSpecification(TopicType.INT64, Map.of());
        final IBytes alpha = string("alpha");
        final IBytes fortyTwo = IBytes.toIBytes(dataTypes.int64().toBytes(42L));
        // The value goes with the add, as add-and-set does; the empty runnable and the 10-second
        // get make each add complete before the next step.
        recoveryLogger.addTopicAsync(OperationType.APPLICATION, newTopic("p/a", string, alpha), alpha, () -> { })
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        recoveryLogger.addTopicAsync(OperationType.APPLICATION, newTopic("p/b", int64, fortyTwo), fortyTwo, () -> { })
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        final UniversalTopic c = newTopic("p/c", string, null);
        // c is added with no value, so its value reaches the log only through the update that
        // follows.
        recoveryLogger.addTopicAsync(OperationType.APPLICATION, c, null, () -> { }).toCompletableFuture().get(10, TimeUnit.SECONDS);
        c.updateAsync(OperationType.APPLICATION, string("gamma")).toCompletableFuture().get(10, TimeUnit.SECONDS);
        manager.stop();

        // Clearing the map leaves only the topics recreated by the next restore for the assertions
        // to read.
        topics.clear();
        start();
        // Each value is read from the retained binary value of the topic that restore created,
        // decoded with that topic's data type.
        assertEquals("alpha", dataTypes.string().readValue(topics.get("p/a").getRetainedBinaryValue()));
        assertEquals(42L, dataTypes.int64().readValue(topics.get("p/b").getRetainedBinaryValue()));
        assertEquals("gamma", dataTypes.string().readValue(topics.get("p/c").getRetainedBinaryValue()));
        // A restored topic's next value is logged against this run's topic id, which the next restore must know
        topics.get("p/c").updateAsync(OperationType.APPLICATION, string("gamma2")).toCompletableFuture().get(10, TimeUnit.SECONDS);
        manager.stop();

        topics.clear();
        start();
        // gamma2 shows that the update logged under the second run's topic id was matched to p/c
        // on the third restore; p/a still holds alpha after another restore.
        assertEquals("gamma2", dataTypes.string().readValue(topics.get("p/c").getRetainedBinaryValue()));
        assertEquals("alpha", dataTypes.string().readValue(topics.get("p/a").getRetainedBinaryValue()));
        manager.stop();
    }

    @Test
    void aTopicThatRetainsNoValueDoesNotStopTheRestore() throws Exception {
        start();
        final TopicSpecification string = specifications.newInternalTopicSpecification(TopicType.STRING, Map.of());
        // DONT_RETAIN_VALUE set to true gives a topic that retains no value, the case under test.
        final TopicSpecification stateless =
            specifications.newInternalTopicSpecification(TopicType.STRING, Map.of("DONT_RETAIN_VALUE", "true"));
        final IBytes alpha = string("alpha");
        recoveryLogger.addTopicAsync(OperationType.APPLICATION, newTopic("p/a", string, alpha), alpha, () -> { })
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        // Added with a value and set, as a session's update stream does
        final UniversalTopic n = newTopic("p/n", stateless, null);
        // n is created with no value but logged with first and then updated to second, so its
        // records carry values for a topic that keeps none.
        recoveryLogger.addTopicAsync(OperationType.APPLICATION, n, string("first"), () -> { })
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        n.updateAsync(OperationType.APPLICATION, string("second")).toCompletableFuture().get(10, TimeUnit.SECONDS);
        manager.stop();

        topics.clear();
        start();
        assertEquals("alpha", dataTypes.string().readValue(topics.get("p/a").getRetainedBinaryValue()));
        // Only the specification is compared for p/n, since it has no retained value to read; p/a
        // restoring alpha shows the restore carried on past it.
        assertEquals(stateless, topics.get("p/n").getTopicSpecification());
        manager.stop();
    }

    @Test
    void aTopicPromotedToTheClusterAfterARestoreKeepsItsLaterValues() throws Exception {
        start();
        final TopicSpecification string = specifications.newInternalTopicSpecification(TopicType.STRING, Map.of());
        final IBytes alpha = string("alpha");
        recoveryLogger.addTopicAsync(OperationType.APPLICATION, newTopic("rep/a", string, alpha), alpha, () -> { })
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        manager.stop();

        // The restored topic is promoted to the cluster (its state moved on first), then set
        topics.clear();
        start();
        final UniversalTopic restored = topics.get("rep/a");
        // The state moves to CLUSTER before the promotion is logged, the order the comment above
        // gives.
        restored.assertAndSetState(restored.getTopicState(), TopicState.CLUSTER);
        recoveryLogger.promoteFileRecoveredTopicsToCluster(OperationType.FILE_TO_CLUSTER, List.of(restored), () -> { })
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        // The update comes after the promotion, so restoring beta shows that values set after
        // promotion still reach the file.
        restored.updateAsync(OperationType.APPLICATION, string("beta")).toCompletableFuture().get(10, TimeUnit.SECONDS);
        manager.stop();

        topics.clear();
        start();
        assertEquals("beta", dataTypes.string().readValue(topics.get("rep/a").getRetainedBinaryValue()));
        manager.stop();
    }

    @Test
    void restoreLeavesATopicRefusedBecauseItsPartitionIsRecovered() throws Exception {
        start();
        final TopicSpecification string = specifications.newInternalTopicSpecification(TopicType.STRING, Map.of());
        final IBytes alpha = string("alpha");
        final UniversalTopic replicated = newTopic("rep/a", string, alpha);
        recoveryLogger.addTopicAsync(OperationType.APPLICATION, replicated, alpha, () -> { })
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        // rep/a gets a logged update as well as its add, so restore holds an update for a topic
        // whose add it will have refused.
        replicated.updateAsync(OperationType.APPLICATION, string("beta")).toCompletableFuture().get(10, TimeUnit.SECONDS);
        recoveryLogger.addTopicAsync(OperationType.APPLICATION, newTopic("p/a", string, alpha), alpha, () -> { })
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        manager.stop();

        // The cluster has completed file recovery of rep/a's partition: its add is refused
        topics.clear();
        // Set after the first run, so rep/a was logged normally and only the restore's add of it
        // is refused.
        refusedPrefix = "rep/";
        start();
        // A null failure shows restore skipped the refused topic and its update, and p/a still
        // comes back with alpha.
        assertNull(restoreFailure);
        assertEquals("alpha", dataTypes.string().readValue(topics.get("p/a").getRetainedBinaryValue()));
        manager.stop();
    }

    @Test
    void restoreLeavesATopicRemovedForTheClusterCopyOfItsRecoveredPartition() throws Exception {
        start();
        final TopicSpecification string = specifications.newInternalTopicSpecification(TopicType.STRING, Map.of());
        final IBytes alpha = string("alpha");
        final UniversalTopic replicated = newTopic("rep/a", string, alpha);
        recoveryLogger.addTopicAsync(OperationType.APPLICATION, replicated, alpha, () -> { })
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        replicated.updateAsync(OperationType.APPLICATION, string("beta")).toCompletableFuture().get(10, TimeUnit.SECONDS);
        recoveryLogger.addTopicAsync(OperationType.APPLICATION, newTopic("p/a", string, alpha), alpha, () -> { })
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        manager.stop();

        // The cluster's recovery of rep/a's partition, which has completed file recovery, removes the restored
        // topic before its update is restored
        topics.clear();
        // Now newTopic creates rep/a already removed when restore adds it, so its logged update
        // beta meets a removed topic.
        removedPrefix = "rep/";
        start();
        assertNull(restoreFailure);
        assertEquals("alpha", dataTypes.string().readValue(topics.get("p/a").getRetainedBinaryValue()));
        manager.stop();
    }

    @Test
    void aTimeSeriesThatRetainsNoEventsKeepsItsLatestEventAndSequenceOverARestart() throws Exception {
        start();
        final TopicSpecification limit0 = specifications.newInternalTopicSpecification(TopicType.TIME_SERIES,
            Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string", "TIME_SERIES_RETAINED_RANGE", "limit 0"));
        // The cast relies on the factory building a TimeSeriesTopicImpl for a TIME_SERIES
        // specification.
        final TimeSeriesTopicImpl series = (TimeSeriesTopicImpl) newTopic("p/e", limit0, null);
        recoveryLogger.addTopicAsync(OperationType.APPLICATION, series, null, () -> { }).toCompletableFuture().get(10, TimeUnit.SECONDS);
        for (String value : List.of("e0", "e1", "e2")) {
            // Three appends by admin give the events sequences 0, 1 and 2.
            series.append("admin", dataTypes.string(), IBytes.toIBytes(dataTypes.string().toBytes(value).toByteArray())).toCompletableFuture().get(10, TimeUnit.SECONDS);
        }
        manager.stop();

        topics.clear();
        start();
        final TimeSeriesTopicImpl restored = (TimeSeriesTopicImpl) topics.get("p/e");
        // Even with no events retained by range, the restored value is the latest event, sequence
        // 2.
        assertEquals(2L, TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE.readValue(restored.getRetainedBinaryValue()).sequence());
        // The next append gets 3, so the sequence carries on from the restored event instead of
        // starting again.
        assertEquals(3L, restored.append("admin", dataTypes.string(), IBytes.toIBytes(dataTypes.string().toBytes("e3").toByteArray())).toCompletableFuture().get(10, TimeUnit.SECONDS).sequence());
        manager.stop();
    }
}
