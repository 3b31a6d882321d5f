/*
 * Builds the topic manager, topic view services and remote topic view management in one caching
 * PicoContainer, then drives them as sessions, remote links and cluster members would. Other
 * collaborators are given answers keyed by method name. Their calls land in shared fields
 * (published, logged, broadcast, delayed, timeouts) and in the swappable onPublish,
 * onPublishReference, onUnpublish and onQueueRemoval hooks, which tests read or replace. Delayed
 * views' queued operations take effect only when a test calls drainDelayed, and the single
 * background thread serves as a barrier. Cluster tests add an owner() child container and reach it
 * through dispatcher() and member().
 */
package com.dortaria.diffusion.servers;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.Stubs.Answer;
import com.dortaria.diffusion.api.config.PersistenceConfig;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.clients.properties.SessionIndex;
import com.dortaria.diffusion.clients.properties.SessionIndexImpl;
import com.dortaria.diffusion.clustering.command.ClusterTopicRemovalChecksImpl;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.constraints.NoValueConstraint;
import com.dortaria.diffusion.mqtt.MQTTPayloadFormat;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.statistics.SessionCounts;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.topic.mqtt.ForwardedMQTTPublishService;
import com.dortaria.diffusion.topic.mqtt.MQTTTopicUpdateServices;
import com.dortaria.diffusion.topic.mqtt.MQTTTopicUpdateServicesImpl;
import com.dortaria.diffusion.topic.mqtt.ReplicationMQTTTopicUpdateRouterImpl;
import com.dortaria.diffusion.topics.removal.TopicRemovalDownstreamChecks.DownstreamTopicRemovalState;
import com.dortaria.diffusion.topics.removal.ReplicationTopicRemovalManagerImpl;
import com.dortaria.diffusion.topics.removal.TopicRemovalDownstreamChecks;
import com.dortaria.diffusion.topics.removal.TopicRemovalManager;
import com.dortaria.diffusion.topics.removal.TopicRemovalServices;
import com.dortaria.diffusion.topics.update.registry.updaters.ReplicationConditionalUpdater;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.DerivedTimeSeriesReferenceTopic;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecification;
import com.dortaria.diffusion.topics.views.management.CreateTopicViewService;
import com.dortaria.diffusion.utils.tuple.Pair;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManager;
import com.dortaria.diffusion.clustering.routing.ClusterRouting;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequest;
import com.dortaria.diffusion.command.commands.routing.RemoveOwnedTopicsRequestSerialiser;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.server.dispatch.PeerConnectionDispatcher;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.replication.partitions.PartitionFunction;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.streams.outbound.ReplicationStreamBroadcaster;
import com.dortaria.diffusion.replication.topic.log.PartitionLogOperations;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.replication.topic.partitions.PartitionGeneration;
import com.dortaria.diffusion.replication.topic.paths.ReplicationPaths;
import com.dortaria.diffusion.replication.topic.services.OwnedTopicRemovalService;
import com.dortaria.diffusion.replication.topic.services.OwnedTopicsRemovalService;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipalSerialiser;
import com.dortaria.diffusion.topic.ReplicationTopicManagerImpl;
import com.dortaria.diffusion.topic.ReplicationTopicRemovalServices;
import com.dortaria.diffusion.api.internal.topic.ApplyDelayedOperations;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.RemoteTopicOrigin;
import com.dortaria.diffusion.api.internal.topic.TopicContextImpl;
import com.dortaria.diffusion.api.internal.topic.TopicIdGeneratorImpl;
import com.dortaria.diffusion.api.internal.topic.TopicManagerImpl;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.cache.WeakValueCache;
import com.dortaria.diffusion.cbor.index.CborIndexCacheImpl;
import com.dortaria.diffusion.client.features.control.topics.TopicControl.AddTopicResult;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.command.server.v4.ServiceImplementations;
import com.dortaria.diffusion.comms.connector.ReadinessConditionsImpl;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.data.InternalTopicSpecificationFactoryImpl;
import com.dortaria.diffusion.data.TopicFactoryImpl;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatcherImpl;
import com.dortaria.diffusion.multiplexer.server.BroadcastMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.persistence.file.NullFileLogger;
import com.dortaria.diffusion.persistence.replication.logging.FileRecoveryLogger;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.TopicViewPersistenceSerialiser;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.model.LoggingAuthorisationProvider;
import com.dortaria.diffusion.server.security.authorisation.model.NoAuthorisation;
import com.dortaria.diffusion.server.security.authorisation.model.PermissionIndexesImpl;
import com.dortaria.diffusion.server.security.persistence.store.security.SecurityStoreImpl;
import com.dortaria.diffusion.server.start.DirectoriesImpl;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParserImpl;
import com.dortaria.diffusion.topic.TopicRemovalServicesImpl;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTreeImpl;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServicesImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;
import com.dortaria.diffusion.topics.views.DerivedReferenceTopic;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextFactoryImpl;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewParserImpl;
import com.dortaria.diffusion.topics.views.management.ReferenceSourceMappingsImpl;
import com.dortaria.diffusion.topics.views.management.ReplicationTopicViewServicesImpl;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluationImpl;
import com.dortaria.diffusion.topics.views.management.TopicViewPreservedAdds;
import com.dortaria.diffusion.topics.views.management.TopicViewServices;
import com.dortaria.diffusion.topics.views.management.TopicViewServicesImpl;
import com.dortaria.diffusion.topics.views.management.TopicViewStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.behaviors.Caching;

/**
 * The topics a server takes from other servers. A topic view of a remote server makes
 * topics of the remote topics it selects, with their values, and removes them when the link is
 * lost; a fan-out connection's topics are added to the topic tree. A local topic view makes
 * topics of the topics that exist before it, with their values, publishes their updates and
 * removes them with their source. A view created in a cluster is logged to partition 0 and
 * broadcast to the other members, so that a member that recovers partition 0 keeps it. A session's topic
 * removal needs MODIFY_TOPIC for the path or the selector's prefix; a replicated topic is removed through
 * another member by the owner of its partition. The topic manager, the topic views
 * and the remote server topic managers are the controller's, wired as it wires them; the
 * multiplexers, the remote servers and the file stores are stand-ins.
 */
class RemoteTopicsTest {

    /**
     * Runs the views' background work on one thread, handed out as the background thread pool.
     * With a single thread, tasks submitted one after another run in submission order. So
     * background.submit(() -> null).get(...) returns only after every task queued before it has
     * finished, and tests use that as a barrier. A task that waits on a latch holds all later
     * background work back. Tasks scheduled with a delay are not covered by the barrier.
     */
    private final ScheduledExecutorService background = Executors.newSingleThreadScheduledExecutor();
    /**
     * Registered as the container's DataTypesImpl and also used by string() and json() to encode
     * expected values, so assertions compare byte for byte with what topics retain.
     */
    private final DataTypesImpl dataTypes = new DataTypesImpl();
    /**
     * Caching makes the container build each component once, so every getComponent call for a type
     * returns the same instance. Tests rely on that to reach the very topic manager, tree and view
     * services the views were wired with. Components registered by class are built by constructor
     * injection from the other registrations.
     */
    private final MutablePicoContainer container = new DefaultPicoContainer(new Caching());
    /**
     * Completed with the RemoteServerListener that the remote view management registers with the
     * RemoteServerRegistry. The test waits for it after creating a view that reads from toA, then
     * calls it to play the link connecting and disconnecting. A future completes once, so only the
     * first registration is kept.
     */
    private final CompletableFuture<RemoteServerListener> toA = new CompletableFuture<>();
    /**
     * Last value published per topic path. The multiplexer's publishValueToReferenceTopic puts
     * into it, and so does publishValue, but only for a DerivedReferenceTopic; each put replaces
     * the previous value. A path with no entry had nothing published through those two calls,
     * which is how several delayed-view tests check that a queued update never reached its topic.
     */
    private final Map<String, IBytes> published = new ConcurrentHashMap<>();
    /**
     * Every object the replication logger is asked to log, in order. Because the partition 0
     * router here calls straight through, a view created through TopicViewServices is logged into
     * this list.
     */
    private final List<SerialisedObject> logged = new CopyOnWriteArrayList<>();
    /**
     * Every object handed to the multiplexer's serialisedObject, in order, so it can be compared
     * with logged.
     */
    private final List<SerialisedObject> broadcast = new CopyOnWriteArrayList<>();
    /**
     * The delay queue's add, update and remove calls, each recorded as an operation to replay on
     * an ApplyDelayedOperations with the same topic id and value. Nothing delayed reaches the tree
     * or the multiplexer until drainDelayed replays and clears this list, which lets each test
     * choose exactly when a delay ends.
     */
    private final List<Consumer<ApplyDelayedOperations>> delayed = new CopyOnWriteArrayList<>();
    /**
     * Tasks handed to the timeout supervisor. The supervisor only records them and never runs
     * them, so the throttle test takes the first one and calls onTimeout itself to release held
     * values.
     */
    private final List<com.dortaria.diffusion.timeout.TimeoutTask> timeouts = new CopyOnWriteArrayList<>();
    /**
     * The hooks are volatile because tests replace them on the test thread while the multiplexer
     * calls them from whichever thread publishes, including the background thread and threads that
     * tests start. onPublish sees addTopic and addDerivedTopic, onPublishReference sees
     * addReferenceTopic and onUnpublish sees removeTopic. Each hook starts as a no-op.
     */
    private volatile Consumer<Topic> onPublish = topic -> { };
    private volatile Consumer<Topic> onPublishReference = topic -> { };
    private volatile Consumer<Topic> onUnpublish = topic -> { };
    /**
     * Runs on the thread that queues a delayed removal, before that removal is recorded in
     * delayed, and while any locks that thread holds are still held. Work started here therefore
     * contends with the removal while it is being queued, not after it.
     */
    private volatile Runnable onQueueRemoval = () -> { };
    /**
     * The multiplexer that topics are published to, reached only through the multiplexer manager's
     * broadcast, which hands each event this object on the calling thread. The hooks therefore run
     * inside the topic manager's own call, under whatever locks it holds. publishValue records the
     * topic's own retained value, not the argument, and only for a DerivedReferenceTopic; for
     * other topics it records nothing. serialisedObject appends to broadcast.
     */
    private final ServerMultiplexerState multiplexer = stub(ServerMultiplexerState.class, Map.of(
        "addTopic", (Answer) args -> {
            onPublish.accept((Topic) args[0]);
            return null;
        },
        "addReferenceTopic", (Answer) args -> {
            onPublishReference.accept((Topic) args[0]);
            return null;
        },
        "addDerivedTopic", (Answer) args -> {
            onPublish.accept((Topic) args[0]);
            return null;
        },
        "removeTopic", (Answer) args -> {
            // The Topic itself is passed on, so tests can tell an old topic from a new one at the
            // same path by identity.
            onUnpublish.accept((Topic) args[0]);
            return null;
        },
        "publishValueToReferenceTopic", (Answer) args -> published.put(((Topic) args[0]).getPath(), (IBytes) args[1]),
        "publishValue", (Answer) args -> args[0] instanceof DerivedReferenceTopic ?
            published.put(((Topic) args[0]).getPath(), ((DerivedReferenceTopic) args[0]).getRetainedBinaryValue()) : null,
        "serialisedObject", (Answer) args -> broadcast.add((SerialisedObject) args[0])));

    /**
     * Registers the code under test by class, and registers everything the tests watch as objects
     * whose answers record into this class's fields. Collaborators given an empty map have no
     * method answered here. After registration, the evaluation is handed its services explicitly,
     * because it needs the built topic manager and view services.
     */
    RemoteTopicsTest() {
        // The TopicViewServices interface is bound to ReplicationTopicViewServicesImpl, so code
        // asking for the interface gets the services that log and broadcast views.
        // TopicViewServicesImpl stays registered under its own class and is used directly by most
        // tests. The Partition0ServiceRouter runs the callable it is given (args[3]) on the
        // calling thread, so cluster view creation completes within the call.
        container
            .addComponent(dataTypes)
            .addComponent(new WeakValueCache<>(30_000))
            .addComponent(stub(ServerThreadPools.class, Map.of("getBackgroundThreadPool", background)))
            .addComponent(new NoAuthorisation())
            .addComponent(stub(com.dortaria.diffusion.licence.LicenceQuery.class, Map.of()))
            .addComponent(stub(com.dortaria.diffusion.multiplexer.server.MultiplexerManager.class, Map.of("broadcast",
                (Answer) args -> {
                    ((BroadcastMultiplexerEvent) args[0]).handleEvent(multiplexer);
                    // Each broadcast event is applied to the one multiplexer at once, on the
                    // caller's thread, and nothing is queued. So when a test sees an add or a set
                    // return, its multiplexer calls have already happened.
                    return null;
                })))
            .addComponent(stub(com.dortaria.diffusion.persistence.file.logging.FileDiagnosticLogger.class, Map.of()))
            .addComponent(stub(com.dortaria.diffusion.timeout.TimeoutSupervisor.class, Map.of("scheduleTimeout",
                (Answer) args -> {
                    // Only recorded: no throttle release fires by time, so a test must run one
                    // itself.
                    timeouts.add((com.dortaria.diffusion.timeout.TimeoutTask) args[0]);
                    return null;
                })))
            .addComponent(stub(com.dortaria.diffusion.sessionlocks.SessionLockQueries.class, Map.of()))
            .addComponent(stub(com.dortaria.diffusion.topics.removal.TopicRemovalManager.class, Map.of()))
            .addComponent(com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsImpl.class)
            .addComponent(com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorIndexImpl.class)
            // A delayed view's operations are kept, in order, for a test to drain
            .addComponent(stub(com.dortaria.diffusion.topics.delay.store.DelayStore.class, Map.of("delayQueueFor",
                stub(com.dortaria.diffusion.topics.delay.store.DelayQueueConsumer.class, Map.of(
                    "add", (Answer) args -> delayed.add(drain -> drain.add((Integer) args[0])),
                    "update", (Answer) args -> delayed.add(drain -> drain.update((Integer) args[0], (IBytes) args[1])),
                    "remove", (Answer) args -> {
                        // The hook runs first, on the queueing thread; the removal is recorded
                        // only after the hook returns.
                        onQueueRemoval.run();
                        return delayed.add(drain -> drain.remove((Integer) args[0]));
                    })))))
            .addComponent(stub(com.dortaria.diffusion.sessiontrees.BranchMappingQuery.class, Map.of()))
            .addComponent(stub(com.dortaria.diffusion.topics.views.management.TopicViewFileStore.class, Map.of()))
            .addComponent(stub(com.dortaria.diffusion.management.ManagementService.class, Map.of()))
            .addComponent(stub(com.dortaria.diffusion.statistics.DiffusionMetricRegistry.class, Map.of()))
            .addComponent(stub(RemoteServerRegistry.class, Map.of("registerListener", (Answer) args -> {
                // args[1] is the listener being registered; args[0] is not used here.
                toA.complete((RemoteServerListener) args[1]);
                return null;
            })))
            .addComponent(TopicTypeToDataType.class)
            .addComponent(CborIndexCacheImpl.class)
            .addComponent(JSONPatcherImpl.class)
            .addComponent(TimeSeriesRangeParserImpl.class)
            .addComponent(ServerTopicSelectorParserImpl.class)
            .addComponent(TopicTreeImpl.class)
            .addComponent(TopicIdGeneratorImpl.class)
            .addComponent(TopicRemovalPolicyServicesImpl.class)
            .addComponent(SessionIndexImpl.class)
            .addComponent(InternalTopicSpecificationFactoryImpl.class)
            .addComponent(ConstraintEvaluator.class)
            .addComponent(TopicViewStore.class)
            .addComponent(TopicViewParserImpl.class)
            .addComponent(TopicViewEvaluationContextFactoryImpl.class)
            .addComponent(ReferenceSourceMappingsImpl.class)
            .addComponent(TopicViewEvaluationImpl.class)
            .addComponent(ReadinessConditionsImpl.class)
            .addComponent(NullFileLogger.class)
            .addComponent(FileRecoveryLogger.class)
            .addComponent(TopicContextImpl.class)
            .addComponent(TopicFactoryImpl.class)
            .addComponent(TopicManagerImpl.class)
            .addComponent(TopicViewServicesImpl.class)
            .addComponent(RemoteServerTopicManagerFactoryImpl.class)
            .addComponent(RemoteTopicViewManagementImpl.class)
            // With session replication, this server owns partition 0
            .addComponent(stub(Partition0ServiceRouter.class, Map.of("callOrRoute",
                (Answer) args -> ((Partition0ServiceRouter.Partition0Callable<?>) args[3]).call())))
            .addComponent(stub(SerialisedObjectReplicationLogger.class, Map.of("logSerialisedObject",
                (Answer) args -> logged.add((SerialisedObject) args[0]))))
            .addComponent(TopicViewPersistenceSerialiser.class)
            .addComponent(TopicViewServices.class, ReplicationTopicViewServicesImpl.class);
        // TopicViewEvaluationImpl receives the topic manager, the view services and the remote
        // view management only after the container has built them, not through its constructor.
        // Views are evaluated through it, and every test creates views, so this is done in the
        // constructor before any test body runs.
        container.getComponent(TopicViewEvaluationImpl.class).setServices(
            container.getComponent(TopicManagerImpl.class),
            container.getComponent(TopicViewServicesImpl.class),
            container.getComponent(RemoteTopicViewManagementImpl.class));
    }

    /**
     * JUnit makes a new instance of this class for each test, each with its own executor.
     * shutdownNow interrupts the single background thread, which would otherwise stay alive as a
     * non-daemon thread, still holding any task blocked on a latch.
     */
    @AfterEach
    void stopThreads() {
        background.shutdownNow();
    }

    /**
     * The remote link is played by hand. The captured listener gets a Session whose feature call
     * returns topicsOfA. Its addTopicStream completes stream with the view's TopicStream
     * (args[1]), and its subscribe succeeds at once. path(1) drops the first path segment, so A's
     * src/a maps to mirror/a.
     */
    @Test
    void aViewOfARemoteServerMakesTopicsOfItsTopicsWithTheirValues() throws Exception {
        final TopicSpecification string = specification(TopicType.STRING);
        final CompletableFuture<InternalTopics.TopicStream> stream = new CompletableFuture<>();
        final InternalTopics topicsOfA = stub(InternalTopics.class, Map.of(
            "addTopicStream", (Answer) args -> stream.complete((InternalTopics.TopicStream) args[1]),
            "subscribe", CompletableFuture.completedFuture(null)));

        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "mirror", "map ?src// from toA to mirror/<path(1)>").get(10, TimeUnit.SECONDS);
        // The link to A connects with a session to A; A's topic src/a is selected and gets a value
        toA.get(10, TimeUnit.SECONDS)
            .onRemoteServerConnected("toA", stub(Session.class, Map.of("feature", topicsOfA)));
        // stream completes only once the view management has asked the session for a topic stream.
        // The subscription announces src/a with its specification, and the encoded value follows
        // separately through onValue.
        stream.get(10, TimeUnit.SECONDS).onSubscription("src/a", string);
        stream.get().onValue("src/a", string, IBytes.toIBytes(dataTypes.string().toBytes("from A").toByteArray()));

        // The view's topic is a ReferenceTopic whose value topic holds what A sent. await polls
        // because the topic may appear only after onValue has returned.
        final ReferenceTopic mirror = (ReferenceTopic) await(() ->
            container.getComponent(TopicTreeImpl.class).findTopic("mirror/a"));
        assertEquals("from A", dataTypes.string().readValue(mirror.getValueTopic().getRetainedBinaryValue().toByteArray()));
        // The link to A is lost: A's topics go, and with them the view's topics
        toA.get().onRemoteServerDisconnected("toA");
        // After the disconnection A's topics go, and the view's topic follows them within about
        // ten seconds.
        awaitRemoved("mirror/a");
    }

    /**
     * A local view has no from clause and reads topics already in the tree, so src/a, set before
     * the view exists, becomes mirror/a retaining a1. The later a2 is checked in published, the
     * record of the multiplexer's publish calls, because it reaches mirror/a through them.
     */
    @Test
    void aLocalViewMirrorsTheTopicsThatExistBeforeItAndTheirUpdates() throws Exception {
        final TopicSpecification string = specification(TopicType.STRING);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        set("src/a", string, string("a1"));

        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "local", "map ?src// to mirror/<path(1)>").get(10, TimeUnit.SECONDS);

        final ReferenceTopic mirror = (ReferenceTopic) await(() ->
            container.getComponent(TopicTreeImpl.class).findTopic("mirror/a"));
        assertEquals(string("a1"), mirror.getRetainedBinaryValue());
        // Adding the topic again with a value sets it; the view publishes the new value to mirror/a
        set("src/a", string, string("a2"));
        assertEquals(string("a2"), await(() -> published.get("mirror/a")));
        // Removing src/a removes mirror/a
        topicManager.removeTopicAsync(container.getComponent(TopicTreeImpl.class).findTopic("src/a"), OperationType.APPLICATION)
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        awaitRemoved("mirror/a");
    }

    /**
     * Two views in a chain. vA maps src/js/e to ca/e, since path(2) drops src and js. vB maps ca/e
     * to cb/e, since path(1) drops ca. Neither view has a source when created, so the single set
     * of src/js/e must flow through vA's new topic into vB for cb/e to appear with e1.
     */
    @Test
    void aViewOfAViewMakesTheTopicOfASourceAddedAfterBothViews() throws Exception {
        final TopicSpecification string = specification(TopicType.STRING);
        final TopicViewServicesImpl views = container.getComponent(TopicViewServicesImpl.class);
        views.createTopicView(null, "vA", "map ?src/js// to ca/<path(2)>").get(10, TimeUnit.SECONDS);
        views.createTopicView(null, "vB", "map ?ca// to cb/<path(1)>").get(10, TimeUnit.SECONDS);

        set("src/js/e", string, string("e1"));

        final ReferenceTopic viewOfView = (ReferenceTopic) await(() ->
            container.getComponent(TopicTreeImpl.class).findTopic("cb/e"));
        assertEquals(string("e1"), viewOfView.getRetainedBinaryValue());
    }

    /**
     * vD delays its topics by 2 seconds and vE reads vD's output, so vE's topic must wait until
     * the delayed dl/a is published. delayedPublish publishes it directly, bypassing the recorded
     * queue. dm/a is looked up straight after that call without polling, so it must be made within
     * the call.
     */
    @Test
    void aViewOfADelayedViewMakesItsTopicOnceTheDelayedTopicIsPublished() throws Exception {
        final TopicSpecification string = specification(TopicType.STRING);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("src/d/a", string, string("d1"));
        final TopicViewServicesImpl views = container.getComponent(TopicViewServicesImpl.class);
        views.createTopicView(null, "vD", "map ?src/d// to dl/<path(2)> delay by 2 seconds").get(10, TimeUnit.SECONDS);
        views.createTopicView(null, "vE", "map ?dl// to dm/<path(1)>").get(10, TimeUnit.SECONDS);

        // Not before the delayed topic is published, as its subscribers get it
        assertNull(tree.findTopic("dm/a"));
        topicManager.delayedPublish((DerivedReferenceTopic) tree.findTopic("dl/a"));
        assertEquals(string("d1"), ((ReferenceTopic) tree.findTopic("dm/a")).getRetainedBinaryValue());
    }

    /**
     * The first drainDelayed publishes ea/k with 41, so later operations start from a published
     * topic. The update to 43 and the source's removal then queue one behind the other. ea/k
     * outlives its source until the next drain, which publishes 43 first and only then removes
     * ea/k.
     */
    @Test
    void aDelayedViewRemovesItsTopicWithItsSourceAfterTheUpdatesDelayedBeforeIt() throws Exception {
        final TopicSpecification string = specification(TopicType.STRING);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("esrc/k", string, string("41"));
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "ea", "map ?esrc// to ea/<path(1)> delay by 2 seconds").get(10, TimeUnit.SECONDS);
        drainDelayed(topicManager);

        // 43 is set, and then the source is removed: both wait their delay, in order
        set("esrc/k", string, string("43"));
        topicManager.removeTopicAsync(tree.findTopic("esrc/k"), OperationType.APPLICATION)
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        assertNotNull(tree.findTopic("ea/k"));
        drainDelayed(topicManager);
        assertEquals(string("43"), published.get("ea/k"));
        awaitRemoved("ea/k");
    }

    /**
     * The source leaves and comes back within the delay, taking 2 and then 3. Until the drain,
     * eb/k is still the topic that existed before, compared by identity. After the drain and a
     * barrier, eb/k is a published ReferenceTopic holding 3, the last value set.
     */
    @Test
    void aDelayedViewsTopicWhoseSourceComesBackWithinTheDelayComesBackAfterItsRemoval() throws Exception {
        final TopicSpecification string = specification(TopicType.STRING);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("bsrc/k", string, string("1"));
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "eb", "map ?bsrc// to eb/<path(1)> delay by 2 seconds").get(10, TimeUnit.SECONDS);
        drainDelayed(topicManager);
        final Topic old = tree.findTopic("eb/k");

        // The source goes, comes back with 2 and takes 3: eb/k stays until its removal, and comes back after it with 3
        topicManager.removeTopicAsync(tree.findTopic("bsrc/k"), OperationType.APPLICATION)
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        set("bsrc/k", string, string("2"));
        set("bsrc/k", string, string("3"));
        // Barrier: any reevaluation the sets queued on the background thread has finished before
        // eb/k is checked.
        background.submit(() -> null).get(10, TimeUnit.SECONDS);
        assertEquals(old, tree.findTopic("eb/k"));
        drainDelayed(topicManager);
        background.submit(() -> null).get(10, TimeUnit.SECONDS);
        final ReferenceTopic k = (ReferenceTopic) tree.findTopic("eb/k");
        assertNotNull(k);
        assertEquals(TopicState.REFERENCE, k.getTopicState());
        assertEquals(string("3"), k.getRetainedBinaryValue());
    }

    /**
     * The removal of eq/k and the add of its replacement are made to race. Only ReferenceTopic
     * events are logged, tagged by identity against old. After the drain, the old topic must be
     * removed before the new one is added.
     */
    @Test
    void aDelayedViewsTopicAddedBehindTheRemovalOfTheTopicAtItsPathIsPublishedAfterThatRemoval() throws Exception {
        final TopicSpecification string = specification(TopicType.STRING);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("qsrc/k", string, string("1"));
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "eq", "map ?qsrc// to eq/<path(1)> delay by 2 seconds").get(10, TimeUnit.SECONDS);
        drainDelayed(topicManager);
        final Topic old = tree.findTopic("eq/k");
        final List<String> multiplexed = new CopyOnWriteArrayList<>();
        onPublish = topic -> {
            if (topic instanceof ReferenceTopic) {
                multiplexed.add(topic == old ? "add old" : "add new");
            }
        };
        onUnpublish = topic -> {
            if (topic instanceof ReferenceTopic) {
                multiplexed.add(topic == old ? "remove old" : "remove new");
            }
        };

        // The source goes and, as eq/k's removal is being queued, comes back on another thread: its
        // topic is queued behind that removal
        final Thread adding = new Thread(() -> {
            try {
                set("qsrc/k", string, string("2"));
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        adding.setDaemon(true);
        // The hook disarms itself first, so a later queued removal in this test cannot start the
        // thread a second time, which would throw because a thread starts only once.
        onQueueRemoval = () -> {
            onQueueRemoval = () -> { };
            adding.start();
            // Returns once adding has ended or cannot go on without the removing thread, so the
            // removal is still being queued while the add contends with it.
            awaitEndedOrBlockedBy(adding, Thread.currentThread());
        };
        topicManager.removeTopicAsync(tree.findTopic("qsrc/k"), OperationType.APPLICATION)
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        // A 10 second join followed by isAlive false turns a deadlock between the add and the
        // removal into a failure rather than a hung test.
        adding.join(10_000);
        assertFalse(adding.isAlive());
        drainDelayed(topicManager);
        assertEquals(List.of("remove old", "add new"), multiplexed);
    }

    /**
     * scalar(/k) builds each topic's path from the source's k field, so kps/1 gives kp/p and kps/2
     * gives kp/q. The drain must end with kp/p published and holding kps/2's whole document with s
     * 22, not kps/1's document.
     */
    @Test
    void aDelayedViewGivesAPathThatASourceLeavesToTheSourceItKeptFromItAfterTheRemoval() throws Exception {
        final TopicSpecification json = specification(TopicType.JSON);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("kps/1", json, json("{\"k\":\"p\",\"s\":1}"));
        set("kps/2", json, json("{\"k\":\"q\",\"s\":2}"));
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "kp", "map ?kps// to kp/<scalar(/k)> delay by 2 seconds").get(10, TimeUnit.SECONDS);
        drainDelayed(topicManager);

        // kps/2 moves to kp/p, which kps/1 holds, then kps/1 moves away: the removals of kp/q and kp/p,
        // the add of kp/r, and the add of kps/2's kp/p behind the removal of kps/1's
        set("kps/2", json, json("{\"k\":\"p\",\"s\":22}"));
        set("kps/1", json, json("{\"k\":\"r\",\"s\":11}"));
        // await returns the list only when it holds exactly four operations; returning null keeps
        // it polling.
        await(() -> delayed.size() == 4 ? delayed : null);
        drainDelayed(topicManager);
        final ReferenceTopic p = (ReferenceTopic) tree.findTopic("kp/p");
        assertEquals(TopicState.REFERENCE, p.getTopicState());
        assertEquals(json("{\"k\":\"p\",\"s\":22}"), p.getRetainedBinaryValue());
    }

    /**
     * The test thread holds the monitor of ReferenceSourceMappingsImpl, so the reevaluation
     * started by the move to b stalls on it. Java monitors are reentrant, so if the test thread's
     * own sets use the mappings they still pass while it holds them. Once released, the stale
     * reevaluation for b must not leave rm/b behind.
     */
    @Test
    void aScalarViewFollowsASourceThatMovesWhileItsReevaluationRuns() throws Exception {
        final TopicSpecification json = specification(TopicType.JSON);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("rms/1", json, json("{\"k\":\"a\"}"));
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "rm", "map ?rms// to rm/<scalar(/k)>").get(10, TimeUnit.SECONDS);
        await(() -> tree.findTopic("rm/a"));
        // Thread::currentThread run on the single-thread executor returns the one thread every
        // later background task runs on, so awaitBlockedOn can watch the reevaluation.
        final Thread reevaluating = background.submit(Thread::currentThread).get(10, TimeUnit.SECONDS);

        // The move to b is reevaluated: it has read b and waits, in the removal of rm/a, for the source
        // mappings while the source moves on to c
        final Object mappings = container.getComponent(ReferenceSourceMappingsImpl.class);
        synchronized (mappings) {
            set("rms/1", json, json("{\"k\":\"b\"}"));
            awaitBlockedOn(reevaluating, mappings);
            set("rms/1", json, json("{\"k\":\"c\"}"));
        }
        await(() -> tree.findTopic("rm/c"));
        awaitRemoved("rm/b");
        assertNull(tree.findTopic("rm/a"));
    }

    /**
     * The first task submitted parks the only background thread on moved, so reevaluations queued
     * by the sets wait behind it. The test runs tryReevaluateTopicViewForAdds on the test thread,
     * which adds rw/b at once. After the move to c and the release, the queued work must take rw/b
     * away again and leave only rw/c.
     */
    @Test
    void aScalarViewTakesAwayATopicThatItGaveASourceAtAKeyLeftBeforeItsReevaluationRan() throws Exception {
        final TopicSpecification json = specification(TopicType.JSON);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("rws/1", json, json("{\"k\":\"a\"}"));
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "rw", "map ?rws// to rw/<scalar(/k)>").get(10, TimeUnit.SECONDS);
        await(() -> tree.findTopic("rw/a"));

        // The reevaluation of the source's move to b waits while the view is evaluated again for adds,
        // as a removal of one of its topics makes it do on another thread of the pool, and the source
        // moves on to c
        final CountDownLatch moved = new CountDownLatch(1);
        background.submit(() -> moved.await(10, TimeUnit.SECONDS));
        set("rws/1", json, json("{\"k\":\"b\"}"));
        container.getComponent(TopicManagerImpl.class).tryReevaluateTopicViewForAdds("rw");
        assertNotNull(tree.findTopic("rw/b"));
        set("rws/1", json, json("{\"k\":\"c\"}"));
        moved.countDown();
        await(() -> tree.findTopic("rw/c"));
        awaitRemoved("rw/b");
        assertNull(tree.findTopic("rw/a"));
    }

    /**
     * expand() makes one topic per key of the source's JSON object, so {"a":1} gives xr/a. The
     * source is removed while the reevaluation for its new key b is stalled on the mappings
     * monitor held by the test thread. After the release and a barrier, neither the stale b nor
     * the old a may remain.
     */
    @Test
    void anExpandViewsReevaluationLeavesNoTopicOfASourceRemovedWhileItRuns() throws Exception {
        final TopicSpecification json = specification(TopicType.JSON);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("xrs/1", json, json("{\"a\":1}"));
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "xr", "map xrs/1 to xr/<expand()>").get(10, TimeUnit.SECONDS);
        await(() -> tree.findTopic("xr/a"));
        final Thread reevaluating = background.submit(Thread::currentThread).get(10, TimeUnit.SECONDS);

        // The source's new key b is reevaluated: it has read the source and waits, in the removals, for
        // the source mappings while the source is removed
        final Object mappings = container.getComponent(ReferenceSourceMappingsImpl.class);
        synchronized (mappings) {
            set("xrs/1", json, json("{\"b\":2}"));
            awaitBlockedOn(reevaluating, mappings);
            container.getComponent(TopicManagerImpl.class)
                .removeTopicAsync(tree.findTopic("xrs/1"), OperationType.APPLICATION)
                .toCompletableFuture().get(10, TimeUnit.SECONDS);
        }
        background.submit(() -> null).get(10, TimeUnit.SECONDS);
        assertNull(tree.findTopic("xr/b"));
        assertNull(tree.findTopic("xr/a"));
    }

    /**
     * createTopicView runs on its own thread and is not awaited, while the test holds the source's
     * lock. awaitBlockedOn waits until that thread is blocked on the lock. The removal runs on the
     * test thread, which can take the lock again because monitors are reentrant. After the
     * release, the view must not make cr/1, the path path(1) gives for crs/1, for a source that is
     * gone.
     */
    @Test
    void aViewCreatedWhileItsSourceIsRemovedLeavesNoTopicOfTheSource() throws Exception {
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("crs/1", specification(TopicType.STRING), string("c1"));
        final Topic source = tree.findTopic("crs/1");

        // The view has matched the source and waits for its lock to attach to it while the source
        // is removed
        final Thread creating = new Thread(() -> container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "cr", "map ?crs// to cr/<path(1)>"));
        creating.setDaemon(true);
        synchronized (source.lock()) {
            creating.start();
            awaitBlockedOn(creating, source.lock());
            container.getComponent(TopicManagerImpl.class)
                .removeTopicAsync(source, OperationType.APPLICATION)
                .toCompletableFuture().get(10, TimeUnit.SECONDS);
        }
        // A creating thread still alive after ten seconds fails the test. It is a daemon, so a
        // stuck thread does not keep the JVM running.
        creating.join(10_000);
        assertFalse(creating.isAlive());
        assertNull(tree.findTopic("cr/1"));
    }

    /**
     * The stalled reevaluation has read b as 2, and the set of 3 arrives for xv/b before the view
     * has added it. xv/b must end holding 3, so the stale read does not overwrite the set made
     * while the reevaluation ran, and xv/a must be gone.
     */
    @Test
    void anExpandViewsReevaluationGivesItsTopicsTheValueOfASetMadeWhileItRuns() throws Exception {
        final TopicSpecification json = specification(TopicType.JSON);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("xvs/1", json, json("{\"a\":1}"));
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "xv", "map xvs/1 to xv/<expand()>").get(10, TimeUnit.SECONDS);
        await(() -> tree.findTopic("xv/a"));
        final Thread reevaluating = background.submit(Thread::currentThread).get(10, TimeUnit.SECONDS);

        // The source's new key b is reevaluated: it has read 2 and waits, in the removals, for the source
        // mappings while b is set to 3, an update of a topic not yet added
        final Object mappings = container.getComponent(ReferenceSourceMappingsImpl.class);
        synchronized (mappings) {
            set("xvs/1", json, json("{\"b\":2}"));
            awaitBlockedOn(reevaluating, mappings);
            set("xvs/1", json, json("{\"b\":3}"));
        }
        // The reevaluation has ended, and then the one that the removal of a and the add of b may both
        // have requested
        background.submit(() -> null).get(10, TimeUnit.SECONDS);
        background.submit(() -> null).get(10, TimeUnit.SECONDS);
        assertEquals(json("3"), ((ReferenceTopic) tree.findTopic("xv/b")).getRetainedBinaryValue());
        assertNull(tree.findTopic("xv/a"));
    }

    /**
     * Straight after creation er/k is in the tree as UNPUBLISHED_REFERENCE: it is made at once,
     * but its add waits in delayed. Removing the view removes er/k without a drain. The later
     * drain replays the queued add, and that add must not bring er/k back.
     */
    @Test
    void aDelayedViewRemovedBeforeItsTopicIsPublishedTakesTheTopicAwayAtOnce() throws Exception {
        final TopicSpecification string = specification(TopicType.STRING);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("rsrc/k", string, string("1"));
        final TopicViewServicesImpl views = container.getComponent(TopicViewServicesImpl.class);
        views.createTopicView(null, "er", "map ?rsrc// to er/<path(1)> delay by 2 seconds").get(10, TimeUnit.SECONDS);
        assertEquals(TopicState.UNPUBLISHED_REFERENCE, tree.findTopic("er/k").getTopicState());

        // The view goes while er/k waits for its delay: er/k goes with it, and its delayed add publishes nothing
        views.removeTopicView(null, "er").get(10, TimeUnit.SECONDS);
        awaitRemoved("er/k");
        drainDelayed(topicManager);
        assertNull(tree.findTopic("er/k"));
    }

    /**
     * After the first drain eg/k is published. The update to 2 and the source's removal are then
     * queued. Removing the view must take eg/k away at once, without waiting for the queued
     * removal. The drain that follows must not publish 2, so published still has no entry for
     * eg/k.
     */
    @Test
    void aDelayedViewRemovedAfterItsSourceTakesAwayTheTopicWhoseRemovalWaitsForItsDelay() throws Exception {
        final TopicSpecification string = specification(TopicType.STRING);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("gsrc/k", string, string("1"));
        final TopicViewServicesImpl views = container.getComponent(TopicViewServicesImpl.class);
        views.createTopicView(null, "eg", "map ?gsrc// to eg/<path(1)> delay by 2 seconds").get(10, TimeUnit.SECONDS);
        drainDelayed(topicManager);

        // 2 is set and the source removed: both wait their delay, and the view goes before them
        set("gsrc/k", string, string("2"));
        topicManager.removeTopicAsync(tree.findTopic("gsrc/k"), OperationType.APPLICATION)
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        views.removeTopicView(null, "eg").get(10, TimeUnit.SECONDS);
        awaitRemoved("eg/k");
        drainDelayed(topicManager);
        assertNull(published.get("eg/k"));
    }

    /**
     * The source leaves, comes back with 2 and leaves again. A second ew/k is therefore queued
     * behind the first one's removal, with its own removal queued after it. After the barrier
     * onPublish records every add. Removing the view and then draining must add nothing and leave
     * ew/k absent.
     */
    @Test
    void aDelayedViewRemovedTakesAwayTheTopicQueuedBehindARemovalWhoseSourceHasGone() throws Exception {
        final TopicSpecification string = specification(TopicType.STRING);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("wsrc/k", string, string("1"));
        final TopicViewServicesImpl views = container.getComponent(TopicViewServicesImpl.class);
        views.createTopicView(null, "ew", "map ?wsrc// to ew/<path(1)> delay by 2 seconds").get(10, TimeUnit.SECONDS);
        drainDelayed(topicManager);

        // The source goes, comes back and goes again: the second topic, queued behind the removal of the
        // first, waits for its own removal too; then the view goes before them
        topicManager.removeTopicAsync(tree.findTopic("wsrc/k"), OperationType.APPLICATION)
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        set("wsrc/k", string, string("2"));
        topicManager.removeTopicAsync(tree.findTopic("wsrc/k"), OperationType.APPLICATION)
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        background.submit(() -> null).get(10, TimeUnit.SECONDS);
        final List<String> multiplexed = new CopyOnWriteArrayList<>();
        onPublish = topic -> multiplexed.add(topic.getPath());
        views.removeTopicView(null, "ew").get(10, TimeUnit.SECONDS);
        drainDelayed(topicManager);
        assertEquals(List.of(), multiplexed);
        assertNull(tree.findTopic("ew/k"));
    }

    /**
     * Two rounds of remove-then-set leave three generations of eu/k queued. Recreating the view
     * with the same name and text makes a fresh eu/k, held as again. After the drain, again must
     * be the only topic the multiplexer adds, so no queued topic of the removed view is published
     * in its place, and eu/k ends published.
     */
    @Test
    void aDelayedViewRemovedTakesAwayATopicQueuedBehindARemovalWhosePlaceALaterTopicTook() throws Exception {
        final TopicSpecification string = specification(TopicType.STRING);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("usrc/k", string, string("1"));
        final TopicViewServicesImpl views = container.getComponent(TopicViewServicesImpl.class);
        views.createTopicView(null, "eu", "map ?usrc// to eu/<path(1)> delay by 2 seconds").get(10, TimeUnit.SECONDS);
        drainDelayed(topicManager);

        // The source goes, comes back, goes and comes back again: the second topic waits behind the removal
        // of the first and for its own removal, the third behind that removal; then the view goes and is
        // made again, with its own topic at the path
        for (String value : List.of("2", "3")) {
            topicManager.removeTopicAsync(tree.findTopic("usrc/k"), OperationType.APPLICATION)
                .toCompletableFuture().get(10, TimeUnit.SECONDS);
            set("usrc/k", string, string(value));
        }
        background.submit(() -> null).get(10, TimeUnit.SECONDS);
        views.removeTopicView(null, "eu").get(10, TimeUnit.SECONDS);
        views.createTopicView(null, "eu", "map ?usrc// to eu/<path(1)> delay by 2 seconds").get(10, TimeUnit.SECONDS);
        final Topic again = tree.findTopic("eu/k");
        final List<Topic> multiplexed = new CopyOnWriteArrayList<>();
        onPublish = multiplexed::add;
        drainDelayed(topicManager);
        assertEquals(List.of(again), multiplexed);
        assertEquals(TopicState.REFERENCE, tree.findTopic("eu/k").getTopicState());
    }

    /**
     * The view model is captured before removal so that addViewToTopic can later be called with
     * it, as if a source's add had read the view list before the removal. The test holds xsrc/a's
     * lock, on which the removing thread blocks while detaching. In that window xsrc/k is added,
     * given the view by hand (which makes ex/k) and removed, queueing ex/k's add and then its
     * removal.
     */
    @Test
    void aDelayedViewRemovedTakesAwayATopicThatASourceMadeAndLostWhileTheViewWasDetached() throws Exception {
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        final TopicViewServicesImpl views = container.getComponent(TopicViewServicesImpl.class);
        set("xsrc/a", specification(TopicType.STRING), string("a"));
        views.createTopicView(null, "ex", "map ?xsrc// to ex/<path(1)> delay by 2 seconds").get(10, TimeUnit.SECONDS);
        final TopicViewModel view = views.getTopicView("ex");
        drainDelayed(topicManager);
        final Object lockOfA = tree.findTopic("xsrc/a").lock();

        // The view's removal waits to detach from xsrc/a while a source whose add read the view before its
        // removal makes a topic of it, ex/k, and is removed again: ex/k's removal is queued behind its add
        final Thread removal = new Thread(() -> views.removeTopicView(null, "ex"));
        removal.setDaemon(true);
        synchronized (lockOfA) {
            removal.start();
            awaitBlockedOn(removal, lockOfA);
            set("xsrc/k", specification(TopicType.STRING), string("k"));
            final ReferenceSource source = (ReferenceSource) tree.findTopic("xsrc/k");
            container.getComponent(TopicViewEvaluationImpl.class).addViewToTopic(source, view);
            topicManager.removeTopicAsync((Topic) source, OperationType.APPLICATION)
                .toCompletableFuture().get(10, TimeUnit.SECONDS);
        }
        // Once the view's removal has finished, the drain must publish nothing queued for the
        // removed view, and ex/k must not be in the tree.
        removal.join(10_000);
        assertFalse(removal.isAlive());
        final List<Topic> multiplexed = new CopyOnWriteArrayList<>();
        onPublish = multiplexed::add;
        drainDelayed(topicManager);
        assertEquals(List.of(), multiplexed);
        assertNull(tree.findTopic("ex/k"));
    }

    /**
     * Creating eh again with a 1 second delay replaces the view. eh/k, whose update and removal
     * are still queued, must go at once, and the drain must publish nothing to it.
     */
    @Test
    void aDelayedViewReplacedAfterItsSourceTakesAwayTheTopicWhoseRemovalWaitsForItsDelay() throws Exception {
        final TopicSpecification string = specification(TopicType.STRING);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("hsrc/k", string, string("1"));
        final TopicViewServicesImpl views = container.getComponent(TopicViewServicesImpl.class);
        views.createTopicView(null, "eh", "map ?hsrc// to eh/<path(1)> delay by 2 seconds").get(10, TimeUnit.SECONDS);
        drainDelayed(topicManager);

        // 2 is set and the source removed: both wait their delay, and the view is replaced before them
        set("hsrc/k", string, string("2"));
        topicManager.removeTopicAsync(tree.findTopic("hsrc/k"), OperationType.APPLICATION)
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        views.createTopicView(null, "eh", "map ?hsrc// to eh/<path(1)> delay by 1 seconds").get(10, TimeUnit.SECONDS);
        awaitRemoved("eh/k");
        drainDelayed(topicManager);
        assertNull(published.get("eh/k"));
    }

    /**
     * expand() gives each key its own topic with that key's value, so ez/a holds 1 and later 2,
     * not the whole document. The set adds key b, which makes the view reevaluate the source. ez/a
     * must survive that reevaluation as the same object and take 2 from the drain, while ez/b is
     * published by the same drain.
     */
    @Test
    void aDelayedViewKeepsTheTopicsThatASourcesNewValueMapsAgain() throws Exception {
        final TopicSpecification json = specification(TopicType.JSON);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("exs/j", json, json("{\"a\":1}"));
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "ez", "map exs/j to ez/<expand()> delay by 2 seconds").get(10, TimeUnit.SECONDS);
        drainDelayed(topicManager);
        final Topic a = tree.findTopic("ez/a");

        // A new key makes the view evaluate the source again: ez/a stays and takes its value after the delay
        set("exs/j", json, json("{\"a\":2,\"b\":3}"));
        await(() -> tree.findTopic("ez/b"));
        // The reevaluation that adds ez/b runs on the background thread: it has ended
        background.submit(() -> null).get(10, TimeUnit.SECONDS);
        drainDelayed(topicManager);
        assertEquals(a, tree.findTopic("ez/a"));
        assertEquals(json("2"), ((ReferenceTopic) a).getRetainedBinaryValue());
        assertEquals(TopicState.REFERENCE, tree.findTopic("ez/b").getTopicState());
    }

    /**
     * Each set is followed by a barrier, so its reevaluation ends before the next set. The three
     * values remove p, bring it back with 10, then set it to 11 and add q. After the drain and a
     * last barrier, the current lk/p is published holding 11, and lk/q is published too.
     */
    @Test
    void aDelayedViewGivesBackAKeyRegainedWithinTheDelayAfterTheDelayOfItsRegain() throws Exception {
        final TopicSpecification json = specification(TopicType.JSON);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("lks/j", json, json("{\"p\":9,\"s\":1}"));
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "lk", "map lks/j to lk/<expand()> delay by 2 seconds").get(10, TimeUnit.SECONDS);
        drainDelayed(topicManager);

        // p goes, comes back with 10 and takes 11 as q comes, each evaluated again before the next:
        // the new lk/p waits behind the removal of the old, and is there with 11 once the delay ends
        for (String value : List.of("{\"s\":1}", "{\"p\":10,\"s\":1}", "{\"p\":11,\"s\":1,\"q\":1}")) {
            set("lks/j", json, json(value));
            background.submit(() -> null).get(10, TimeUnit.SECONDS);
        }
        drainDelayed(topicManager);
        background.submit(() -> null).get(10, TimeUnit.SECONDS);
        final ReferenceTopic p = (ReferenceTopic) tree.findTopic("lk/p");
        assertNotNull(p);
        assertEquals(TopicState.REFERENCE, p.getTopicState());
        assertEquals(json("11"), p.getRetainedBinaryValue());
        assertEquals(TopicState.REFERENCE, tree.findTopic("lk/q").getTopicState());
    }

    /**
     * With throttle to 1 update every 2 seconds, t1 opens the window and t2 is held. The release
     * is the TimeoutTask the throttle scheduled. setting holds the source's lock, starts
     * releasing, waits until releasing is blocked on that lock, then sets t3 while still holding
     * it. Both threads must end within ten seconds, so neither waits on the other for good.
     */
    @Test
    void aThrottledViewsReleaseDuringASetOfItsSourceDoesNotDeadlock() throws Exception {
        final TopicSpecification string = specification(TopicType.STRING);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("tsrc/k", string, string("t0"));
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "tv", "map ?tsrc// to tv/<path(1)> throttle to 1 update every 2 seconds")
            .get(10, TimeUnit.SECONDS);
        await(() -> tree.findTopic("tv/k"));
        // t1 opens the throttling window; t2 is held until the release
        for (String value : List.of("t1", "t2")) {
            set("tsrc/k", string, string(value));
        }
        // Polls until the throttle has scheduled its release, then takes the first task recorded.
        final com.dortaria.diffusion.timeout.TimeoutTask release =
            (com.dortaria.diffusion.timeout.TimeoutTask) await(() -> timeouts.isEmpty() ? null : timeouts.get(0));

        // The release comes while a set of the source holds the source's lock, as a session's set does
        final Object sourceLock = tree.findTopic("tsrc/k").lock();
        // onTimeout is given the current time, as a due timeout would be.
        final Thread releasing = new Thread(() -> release.onTimeout(System.currentTimeMillis()));
        final Thread setting = new Thread(() -> {
            synchronized (sourceLock) {
                releasing.start();
                awaitBlockedOn(releasing, sourceLock);
                topicManager.addTopicAsync("tsrc/k", OperationType.APPLICATION, string, Unconstrained.get(), string("t3"));
            }
        });
        setting.setDaemon(true);
        releasing.setDaemon(true);
        setting.start();
        setting.join(10_000);
        releasing.join(10_000);
        assertFalse(setting.isAlive());
        assertFalse(releasing.isAlive());
        // The release passed on the latest value held, t3
        assertEquals(string("t3"), ((ReferenceTopic) tree.findTopic("tv/k")).getRetainedBinaryValue());
    }

    /**
     * scalar(/n) builds the path from n, but the topic's value is the whole source document. With
     * preserve topics, pp/a stays while n is at b. When n comes back to a with v 3, pp/a still
     * holds v 1 after pp/b exists and after a barrier. Only the drain gives pp/a v 3, and pp/b
     * keeps v 2.
     */
    @Test
    void aDelayedViewThatPreservesTopicsGivesAPreservedTopicItsNewValueAfterTheDelay() throws Exception {
        final TopicSpecification json = specification(TopicType.JSON);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("pj", json, json("{\"n\":\"a\",\"v\":1}"));
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "pp", "map pj to pp/<scalar(/n)> delay by 2 seconds preserve topics")
            .get(10, TimeUnit.SECONDS);
        drainDelayed(topicManager);

        // n moves to b and back to a: the preserved pp/a takes v 3 after the delay, not at once
        set("pj", json, json("{\"n\":\"b\",\"v\":2}"));
        set("pj", json, json("{\"n\":\"a\",\"v\":3}"));
        await(() -> tree.findTopic("pp/b"));
        background.submit(() -> null).get(10, TimeUnit.SECONDS);
        final ReferenceTopic a = (ReferenceTopic) tree.findTopic("pp/a");
        assertEquals(json("{\"n\":\"a\",\"v\":1}"), a.getRetainedBinaryValue());
        drainDelayed(topicManager);
        assertEquals(json("{\"n\":\"a\",\"v\":3}"), a.getRetainedBinaryValue());
        assertEquals(json("{\"n\":\"b\",\"v\":2}"), ((ReferenceTopic) tree.findTopic("pp/b")).getRetainedBinaryValue());
    }

    /**
     * The removal and four sets all fall within one delay: the source comes back with only a, then
     * b returns with 2, leaves, and returns with 4. After barriers before and after the drain,
     * pk/b must be published and hold 4, the value of b's last return.
     */
    @Test
    void aDelayedViewThatPreservesTopicsGivesAKeyThatComesBackToASourceThatCameBackItsValues() throws Exception {
        final TopicSpecification json = specification(TopicType.JSON);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("pks/j", json, json("{\"a\":0,\"b\":0}"));
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "pk", "map pks/j to pk/<expand()> delay by 2 seconds preserve topics")
            .get(10, TimeUnit.SECONDS);
        drainDelayed(topicManager);

        // The source goes and comes back within the delay without b; b comes back with 2, goes, and comes back with 4
        topicManager.removeTopicAsync(tree.findTopic("pks/j"), OperationType.APPLICATION)
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        for (String value : List.of("{\"a\":1}", "{\"a\":2,\"b\":2}", "{\"a\":3}", "{\"a\":4,\"b\":4}")) {
            set("pks/j", json, json(value));
        }
        background.submit(() -> null).get(10, TimeUnit.SECONDS);
        drainDelayed(topicManager);
        background.submit(() -> null).get(10, TimeUnit.SECONDS);
        final ReferenceTopic b = (ReferenceTopic) tree.findTopic("pk/b");
        assertEquals(TopicState.REFERENCE, b.getTopicState());
        assertEquals(json("4"), b.getRetainedBinaryValue());
    }

    /**
     * A time series view keeps each published value as an event. The set changes a to 2 and adds
     * b, which both updates et/a and makes the view reevaluate the source. The events of et/a must
     * be exactly 1 then 2, so the update and the reevaluation together append one event, not two.
     */
    @Test
    void aDelayedTimeSeriesViewAppendsOneEventToAKeptTopicForItsNewValue() throws Exception {
        final TopicSpecification json = specification(TopicType.JSON);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("ets/j", json, json("{\"a\":1}"));
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "et", "map ets/j to et/<expand()> type time_series delay by 2 seconds")
            .get(10, TimeUnit.SECONDS);
        drainDelayed(topicManager);

        // The update and the reevaluation that the new key asks for: et/a takes 2 as one event
        set("ets/j", json, json("{\"a\":2,\"b\":3}"));
        await(() -> tree.findTopic("et/b"));
        background.submit(() -> null).get(10, TimeUnit.SECONDS);
        drainDelayed(topicManager);
        assertEquals(Arrays.asList(json("1"), json("2")),
            ((DerivedTimeSeriesReferenceTopic) tree.findTopic("et/a")).query(RangeQueryParameters.ENTIRE_RANGE)
                .getEvents().stream().map(TimeSeries.Event::value).collect(Collectors.toList()));
    }

    /**
     * The view exists before its source, so eq/k is made by the set. A range query before the
     * drain fails, its future completing with NoSuchTopicException as the cause. After the drain
     * the same query finds one event, e1.
     */
    @Test
    void aDelayedTimeSeriesViewsTopicIsQueriedOnlyOnceItIsPublished() throws Exception {
        final TopicSpecification string = specification(TopicType.STRING);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "eq", "map ?eqs// to eq/<path(1)> type time_series delay by 2 seconds")
            .get(10, TimeUnit.SECONDS);
        set("eqs/k", string, string("e1"));
        final Topic k = (Topic) await(() -> tree.findTopic("eq/k"));

        // Like a fetch or a subscription, a range query sees the topic only after the delay
        final ExecutionException early = assertThrows(ExecutionException.class, () ->
            topicManager.rangeQuery(k, RangeQueryParameters.ENTIRE_RANGE).toCompletableFuture().get(10, TimeUnit.SECONDS));
        assertTrue(early.getCause() instanceof NoSuchTopicException);
        drainDelayed(topicManager);
        assertEquals(1, topicManager.rangeQuery(k, RangeQueryParameters.ENTIRE_RANGE).toCompletableFuture()
            .get(10, TimeUnit.SECONDS).getEvents().size());
    }

    /**
     * k is 1 both times, so scalar(/k) gives ns/1 again. The topic must be the same object, and
     * its time series must hold two events, one for each value of the source.
     */
    @Test
    void aTimeSeriesViewKeepsTheTopicOfAnUnchangedNumericPathScalar() throws Exception {
        final TopicSpecification json = specification(TopicType.JSON);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("nss/j", json, json("{\"k\":1,\"v\":1}"));
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "ns", "map nss/j to ns/<scalar(/k)> type time_series").get(10, TimeUnit.SECONDS);
        final Topic one = (Topic) await(() -> tree.findTopic("ns/1"));

        // k is 1 again: the path is the same, and the topic takes the new value as its next event
        set("nss/j", json, json("{\"k\":1,\"v\":2}"));
        background.submit(() -> null).get(10, TimeUnit.SECONDS);
        assertEquals(one, tree.findTopic("ns/1"));
        assertEquals(2, ((DerivedTimeSeriesReferenceTopic) one).query(RangeQueryParameters.ENTIRE_RANGE).getEvents().size());
    }

    /**
     * evaluation holds the source's lock until release is counted down. replacing adds a topic at
     * dp/k, the view's path, which must remove dp/k first and so blocks on that lock. other must
     * then add other/x within ten seconds, which needs replacing not to hold the tree's lock while
     * it waits. finally frees the lock even if an assertion fails, and dp/k then holds the
     * session's topic, not a ReferenceTopic.
     */
    @Test
    void aTopicAddedInThePlaceOfAViewsTopicLeavesTheTreeFreeWhileTheViewsSourceIsLocked() throws Exception {
        final TopicSpecification string = specification(TopicType.STRING);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("ds/k", string, string("d1"));
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "dp", "map ?ds// to dp/<path(1)>").get(10, TimeUnit.SECONDS);
        await(() -> tree.findTopic("dp/k"));

        // A view's evaluation holds the source's lock, as it does while it adds the view's topics
        final Object sourceLock = tree.findTopic("ds/k").lock();
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch locked = new CountDownLatch(1);
        final Thread evaluation = new Thread(() -> {
            synchronized (sourceLock) {
                locked.countDown();
                try {
                    release.await();
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        final Thread replacing = new Thread(() ->
            topicManager.addTopicAsync("dp/k", OperationType.APPLICATION, string, Unconstrained.get(), string("a1")));
        final Thread other = new Thread(() ->
            topicManager.addTopicAsync("other/x", OperationType.APPLICATION, string, Unconstrained.get(), string("x1")));
        evaluation.setDaemon(true);
        replacing.setDaemon(true);
        other.setDaemon(true);
        try {
            evaluation.start();
            // locked ensures the evaluation thread owns the lock before replacing starts.
            locked.await();
            // A session's topic takes dp/k's place: it waits for the source's lock to remove dp/k
            replacing.start();
            awaitBlockedOn(replacing, sourceLock);
            // Meanwhile another topic is added, which needs the tree's lock
            other.start();
            other.join(10_000);
            assertFalse(other.isAlive());
        }
        finally {
            release.countDown();
        }
        replacing.join(10_000);
        assertFalse(replacing.isAlive());
        assertFalse(tree.findTopic("dp/k") instanceof ReferenceTopic);
    }

    /**
     * evaluation takes the source's lock, starts setting and waits until setting is blocked on
     * that lock, then adds other/x, which needs the tree's lock. If setting held the tree's lock
     * while waiting, each thread would wait on the other. Both ending within ten seconds, with
     * av/k at a2 afterwards, shows the set waited for the source's lock alone and was then
     * applied.
     */
    @Test
    void anAddAndSetOfAViewsSourceWaitsForTheSourcesLockWithoutTheTreesLock() throws Exception {
        final TopicSpecification string = specification(TopicType.STRING);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("as/k", string, string("a1"));
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "av", "map ?as// to av/<path(1)>").get(10, TimeUnit.SECONDS);
        await(() -> tree.findTopic("av/k"));

        // A view's evaluation holds the source's lock and then takes the tree's lock, as it does to add a
        // topic; a session's add-and-set of the source comes in between
        final Object sourceLock = tree.findTopic("as/k").lock();
        final Thread setting = new Thread(() ->
            topicManager.addTopicAsync("as/k", OperationType.APPLICATION, string, Unconstrained.get(), string("a2")));
        final Thread evaluation = new Thread(() -> {
            synchronized (sourceLock) {
                setting.start();
                awaitBlockedOn(setting, sourceLock);
                // A null value adds other/x without a value; only the locking matters here.
                topicManager.addTopicAsync("other/x", OperationType.APPLICATION, string, Unconstrained.get(), null);
            }
        });
        setting.setDaemon(true);
        evaluation.setDaemon(true);
        evaluation.start();
        evaluation.join(10_000);
        setting.join(10_000);
        assertFalse(evaluation.isAlive());
        assertFalse(setting.isAlive());
        assertEquals(string("a2"), ((ReferenceTopic) tree.findTopic("av/k")).getRetainedBinaryValue());
    }

    /**
     * mv/x and mv/y are preserved topics made by ms/a and ms/b. settingB holds ms/b's lock and
     * starts settingA, which moves a to y, the key b's topic holds, and so blocks on that lock.
     * settingB then moves b to x, a's key, still holding its lock. Both ending in time shows
     * neither set takes the other source's lock, and each topic ends with the value of the source
     * that moved to it.
     */
    @Test
    void twoSourcesThatMoveToEachOthersPreservedTopicsDoNotTakeEachOthersLocks() throws Exception {
        final TopicSpecification json = specification(TopicType.JSON);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("ms/a", json, json("{\"k\":\"x\",\"v\":\"a1\"}"));
        set("ms/b", json, json("{\"k\":\"y\",\"v\":\"b1\"}"));
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "mv", "map ?ms// to mv/<scalar(/k)> preserve topics").get(10, TimeUnit.SECONDS);
        await(() -> tree.findTopic("mv/y"));

        // a moves to b's key while b's set, holding b's lock, moves b to a's key
        final Object lockOfB = tree.findTopic("ms/b").lock();
        final Thread settingA = new Thread(() -> topicManager.addTopicAsync(
            "ms/a", OperationType.APPLICATION, json, Unconstrained.get(), json("{\"k\":\"y\",\"v\":\"a2\"}")));
        final Thread settingB = new Thread(() -> {
            synchronized (lockOfB) {
                settingA.start();
                awaitBlockedOn(settingA, lockOfB);
                topicManager.addTopicAsync(
                    "ms/b", OperationType.APPLICATION, json, Unconstrained.get(), json("{\"k\":\"x\",\"v\":\"b2\"}"));
            }
        });
        settingA.setDaemon(true);
        settingB.setDaemon(true);
        settingB.start();
        settingB.join(10_000);
        settingA.join(10_000);
        assertFalse(settingB.isAlive());
        assertFalse(settingA.isAlive());
        assertEquals(json("{\"k\":\"x\",\"v\":\"b2\"}"), ((ReferenceTopic) tree.findTopic("mv/x")).getRetainedBinaryValue());
        assertEquals(json("{\"k\":\"y\",\"v\":\"a2\"}"), ((ReferenceTopic) tree.findTopic("mv/y")).getRetainedBinaryValue());
    }

    /**
     * b's set made pv/x, and then a moves to x as well. Each of a's later sets must reach pv/x, so
     * after a3 the preserved topic holds a's last document, not b's.
     */
    @Test
    void aSourceThatMovedToAnotherSourcesPreservedTopicGivesItTheValuesItSetsThere() throws Exception {
        final TopicSpecification json = specification(TopicType.JSON);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("ps/b", json, json("{\"k\":\"x\",\"v\":\"b1\"}"));
        set("ps/a", json, json("{\"k\":\"y\",\"v\":\"a1\"}"));
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "pv", "map ?ps// to pv/<scalar(/k)> preserve topics").get(10, TimeUnit.SECONDS);
        await(() -> tree.findTopic("pv/y"));

        // a moves to x, whose topic b made, and sets x again: the topic takes each value
        set("ps/a", json, json("{\"k\":\"x\",\"v\":\"a2\"}"));
        set("ps/a", json, json("{\"k\":\"x\",\"v\":\"a3\"}"));
        assertEquals(json("{\"k\":\"x\",\"v\":\"a3\"}"), ((ReferenceTopic) tree.findTopic("pv/x")).getRetainedBinaryValue());
    }

    /**
     * wv/x is first a session's topic, set outside the view's ws// selector, so a's move to x must
     * wait for the path. Two sets are made while it waits. After the session's topic is removed,
     * polling waits until wv/x is a ReferenceTopic, which must hold a3, the later of the two
     * values, not a2.
     */
    @Test
    void aSourceWaitingForAPathHeldByAnotherTopicGivesThePreservedTopicItsLastValue() throws Exception {
        final TopicSpecification json = specification(TopicType.JSON);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("ws/a", json, json("{\"k\":\"y\",\"v\":\"a1\"}"));
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "wv", "map ?ws// to wv/<scalar(/k)> preserve topics").get(10, TimeUnit.SECONDS);
        await(() -> tree.findTopic("wv/y"));
        set("wv/x", json, json("{\"v\":\"session\"}"));

        // a moves to x, which a session's topic holds, and sets x again; then the session's topic goes
        set("ws/a", json, json("{\"k\":\"x\",\"v\":\"a2\"}"));
        set("ws/a", json, json("{\"k\":\"x\",\"v\":\"a3\"}"));
        container.getComponent(TopicManagerImpl.class).removeTopicAsync(tree.findTopic("wv/x"), OperationType.APPLICATION)
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        final ReferenceTopic x = (ReferenceTopic) await(() ->
            tree.findTopic("wv/x") instanceof ReferenceTopic ? tree.findTopic("wv/x") : null);
        assertEquals(json("{\"k\":\"x\",\"v\":\"a3\"}"), x.getRetainedBinaryValue());
    }

    /**
     * The executor records tasks instead of running them: submit records a zero delay, and
     * schedule records its delay argument, args[1]. queueAddOrUpdate for hv/x, which the session's
     * topic holds, submits one try. Running that try by hand fails to add, and must schedule the
     * next try with a positive delay rather than submit it.
     */
    @Test
    void aPreservedAddWhosePathIsHeldIsTriedAgainAfterADelay() throws Exception {
        final TopicSpecification string = specification(TopicType.STRING);
        set("hv/x", string, string("session"));
        final List<Runnable> runs = new CopyOnWriteArrayList<>();
        final List<Long> delays = new CopyOnWriteArrayList<>();
        final ScheduledExecutorService executor = stub(ScheduledExecutorService.class, Map.of(
            "submit", (Answer) args -> {
                runs.add((Runnable) args[0]);
                delays.add(0L);
                return null;
            },
            "schedule", (Answer) args -> {
                runs.add((Runnable) args[0]);
                delays.add((Long) args[1]);
                return null;
            }));
        final TopicViewPreservedAdds adds = container.getComponent(TopicViewEvaluationImpl.class)
            .createTopicViewPreservedAdds(container.getComponent(TopicManagerImpl.class), executor);

        adds.queueAddOrUpdate("hv/x", null, null, null, null, string("a2"));
        // The try fails, as the session's topic holds hv/x: the next waits rather than runs at once
        runs.get(0).run();
        assertEquals(2, runs.size());
        assertTrue(delays.get(1) > 0);
    }

    /**
     * xv nests expand() under path(1), so xs/k holding z gives xv/k/z. The test's reevaluation
     * thread passes {} as the old value, so a and b both count as new keys. The first xv/k/
     * publish starts evaluation, which takes the source's lock. Once the reevaluation blocks on
     * that lock or ends, evaluation takes the tree's lock. Both threads must end in time.
     */
    @Test
    void aReevaluationThatAddsATopicWithItsOwnValueTakesTheSourcesLockWithoutTheTreesLock() throws Exception {
        final TopicSpecification json = specification(TopicType.JSON);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        set("xs/k", json, json("{\"z\":1}"));
        container.getComponent(TopicViewServicesImpl.class)
            .createTopicView(null, "xv", "map ?xs// to xv/<path(1)>/<expand()>").get(10, TimeUnit.SECONDS);
        await(() -> tree.findTopic("xv/k/z"));
        // The source's new keys are evaluated again by the test's thread, as the view's reevaluation does
        final CountDownLatch released = new CountDownLatch(1);
        // Parks the background thread until released is counted down at the end, so the set's own
        // reevaluation cannot run while the test's reevaluation does.
        background.submit(() -> released.await(10, TimeUnit.SECONDS));
        set("xs/k", json, json("{\"a\":1,\"b\":2}"));

        // Between the reevaluation's two topics, a view's evaluation takes the source's lock and then
        // the tree's lock, as it does to add a topic (after the reevaluation, if it holds the source's lock)
        final ReferenceSource source = (ReferenceSource) tree.findTopic("xs/k");
        final Object sourceLock = source.lock();
        final CountDownLatch locked = new CountDownLatch(1);
        final AtomicReference<Thread> reevaluation = new AtomicReference<>();
        final Thread evaluation = new Thread(() -> {
            synchronized (sourceLock) {
                locked.countDown();
                awaitBlockedOn(reevaluation.get(), sourceLock);
                topicManager.addTopicAsync("other/x", OperationType.APPLICATION, json, Unconstrained.get(), null);
            }
        });
        // evaluation starts at most once: before the start it is not alive and locked is still
        // one; after the start it is alive or has counted locked down. A publishing thread that
        // holds the source's lock returns at once, because waiting on locked would wait for a
        // thread that needs that very lock. Otherwise it waits until evaluation holds the lock, so
        // the rest of the reevaluation runs against it.
        onPublish = topic -> {
            if (topic.getPath().startsWith("xv/k/") && !evaluation.isAlive() && locked.getCount() > 0) {
                evaluation.start();
                try {
                    if (Thread.holdsLock(sourceLock)) {
                        return;
                    }
                    locked.await(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        reevaluation.set(new Thread(() -> container.getComponent(TopicViewServicesImpl.class)
            .tryReevaluateTopicAgainstTopicView(source, "xv", json("{}"))));
        reevaluation.get().setDaemon(true);
        evaluation.setDaemon(true);
        reevaluation.get().start();
        reevaluation.get().join(10_000);
        evaluation.join(10_000);
        assertFalse(reevaluation.get().isAlive());
        assertFalse(evaluation.isAlive());
        // Before the set's own reevaluation, which takes the source's topics away and adds them again
        assertNotNull(tree.findTopic("xv/k/b"));
        released.countDown();
    }

    /**
     * Creation goes through TopicViewServices, bound to the replication services, and through the
     * partition 0 router, which runs the call directly. Exactly one object is logged, and
     * broadcast receives the same objects in the same order. After recoverFromCluster is given
     * those logged objects, the local view services still find mirror.
     */
    @Test
    void aViewCreatedInAClusterIsLoggedAndBroadcastAndKeptWhenPartition0IsRecovered() throws Exception {
        container.getComponent(TopicViewServices.class)
            .createTopicView(null, "mirror", "map ?src// from toA to mirror/<path(1)>").get(10, TimeUnit.SECONDS);

        assertEquals(1, logged.size());
        assertEquals(logged, broadcast);
        // A member that takes partition 0 over recovers the views logged there
        container.getComponent(ReplicationTopicViewServicesImpl.class).recoverFromCluster(logged);
        assertNotNull(container.getComponent(TopicViewServicesImpl.class).getTopicView("mirror"));
    }

    /**
     * addFanOutTopic returns a Pair whose second element is the add's result. A new path gives
     * CREATED, and the tree then holds a UniversalTopic at fan/x. The origin passed has an empty
     * answer map.
     */
    @Test
    void aFanOutTopicIsAddedToTheTopicTree() throws Exception {
        final TopicSpecification string = specification(TopicType.STRING);

        final AddTopicResult result = container.getComponent(TopicManagerImpl.class)
            .addFanOutTopic("fan/x", string, stub(RemoteTopicOrigin.class, Map.of())).getSecond();

        assertEquals(AddTopicResult.CREATED, result);
        assertTrue(container.getComponent(TopicTreeImpl.class).findTopic("fan/x") instanceof UniversalTopic);
    }

    /**
     * The three topics are added while NoAuthorisation is still in force. CLIENT has only
     * READ_TOPIC and SELECT_TOPIC, so removeTopics throws AccessDeniedException on the calling
     * thread for a path and for a selector alike, and cfg/a stays. With MODIFY_TOPIC,
     * ADMINISTRATOR's removal of cfg/a counts 1. ?cfg// then counts 2, cfg/b and cfg/c, because
     * cfg/a has already gone.
     */
    @Test
    void aSessionRemovesTopicsOnlyWithModifyTopic(@TempDir Path home) throws Exception {
        final TopicSpecification string = specification(TopicType.STRING);
        final TopicManagerImpl topicManager = container.getComponent(TopicManagerImpl.class);
        for (String path : List.of("cfg/a", "cfg/b", "cfg/c")) {
            topicManager.addTopicAsync(path, OperationType.APPLICATION, string, Unconstrained.get(), null)
                .toCompletableFuture().get(10, TimeUnit.SECONDS);
        }
        authorise(home);
        try {
            final TopicRemovalServicesImpl removal = new TopicRemovalServicesImpl(topicManager);
            final ServerTopicSelectorParserImpl selectors = container.getComponent(ServerTopicSelectorParserImpl.class);
            final AuthenticatedPrincipal client = new AuthenticatedPrincipalImpl("", Set.of("CLIENT"));
            final AuthenticatedPrincipal admin = new AuthenticatedPrincipalImpl("admin", Set.of("ADMINISTRATOR"));
            for (String selector : List.of("cfg/a", "?cfg//")) {
                assertThrows(AccessDeniedException.class, () ->
                    removal.removeTopics(client, selectors.parse(selector), ServiceImplementations.completing(new CompletableFuture<>())));
            }
            assertNotNull(container.getComponent(TopicTreeImpl.class).findTopic("cfg/a"));
            // With MODIFY_TOPIC the same removals are made
            for (Map.Entry<String, Integer> removed : List.of(Map.entry("cfg/a", 1), Map.entry("?cfg//", 2))) {
                final CompletableFuture<Integer> count = new CompletableFuture<>();
                removal.removeTopics(admin, selectors.parse(removed.getKey()), ServiceImplementations.completing(count));
                assertEquals(removed.getValue(), count.get(10, TimeUnit.SECONDS));
            }
        }
        finally {
            // The authorisation is set through a static method, so it is restored to
            // NoAuthorisation even when an assertion fails, before another test runs.
            AccessControl.injectAuthorisation(new NoAuthorisation());
        }
    }

    /**
     * CLIENT's permissions in the store are only READ_TOPIC and SELECT_TOPIC, so creating a view
     * through CreateTopicViewService is refused. The refusal arrives through the callback rather
     * than as a thrown exception: the future completes exceptionally with an ErrorReasonException
     * whose reason is ACCESS_DENIED. try-with-resources restores the previous principal when the
     * block ends.
     */
    @Test
    void aSessionWithoutModifyTopicViewsIsRefusedAViewAsAccessDenied(@TempDir Path home) throws Exception {
        authorise(home);
        try (CurrentPrincipal.RestoreAuthentication client = CurrentPrincipal.withAuthenticatedPrincipal(
            new AuthenticatedPrincipalImpl("", Set.of("CLIENT")))) {
            final CompletableFuture<CreateTopicViewResult> result = new CompletableFuture<>();
            new CreateTopicViewService(container.getComponent(TopicViewServices.class)).onRequest(null,
                new NamedTopicViewSpecification("v", "map ?cfg// to v/<path(0)>"), ServiceImplementations.completing(result));
            final ExecutionException refused = assertThrows(ExecutionException.class, () -> result.get(10, TimeUnit.SECONDS));
            assertEquals(ErrorReason.ACCESS_DENIED, ((ErrorReasonException) refused.getCause()).getErrorReason());
        }
        finally {
            AccessControl.injectAuthorisation(new NoAuthorisation());
        }
    }

    /**
     * owner() is the member owning the only partition, and its ReplicationTopicManagerImpl adds
     * rep/a, rep/b and rep/c/d. toOwner plays another member's link to it. sendCommand writes the
     * request with RemoveOwnedTopicsRequestSerialiser and reads it back, and the owner's service
     * receives that copy. The requesting principal therefore reaches the owner only through its
     * serialised form.
     */
    @Test
    void aReplicatedTopicIsRemovedThroughAMemberByTheOwnerOfItsPartition(@TempDir Path home) throws Exception {
        // The owner of the only partition, with its removal services for the other members
        final MutablePicoContainer owner = owner();
        final ReplicationTopicManagerImpl topics = owner.getComponent(ReplicationTopicManagerImpl.class);
        for (String path : List.of("rep/a", "rep/b", "rep/c/d")) {
            topics.addTopicAsync(path, OperationType.APPLICATION,
                specification(TopicType.STRING), Unconstrained.get(), null)
                .toCompletableFuture().get(10, TimeUnit.SECONDS);
        }
        final ServerTopicSelectorParserImpl selectors = container.getComponent(ServerTopicSelectorParserImpl.class);
        // Services keyed by their ServiceDefinition ID. OWNED_TOPIC_REMOVAL works on the owner's
        // topics directly. OWNED_TOPICS_REMOVAL is also given the selector parser.
        final Map<Integer, CommandService<RemoveOwnedTopicsRequest, ?, Object>> services = Map.of(
            ServerServices.OWNED_TOPIC_REMOVAL.getID(), new OwnedTopicRemovalService(topics),
            ServerServices.OWNED_TOPICS_REMOVAL.getID(), new OwnedTopicsRemovalService(topics, selectors));
        // Another member's connection to the owner sends the request in its serialised form
        final RemoveOwnedTopicsRequestSerialiser serialiser =
            new RemoveOwnedTopicsRequestSerialiser(new AuthenticatedPrincipalSerialiser());
        // definition is obtainService's argument array; definition[0] is the ServiceDefinition
        // whose ID picks the owner's service for each command sent.
        final ServiceLocator toOwner = stub(ServiceLocator.class, Map.of("obtainService", (Answer) definition ->
            stub(ServiceReference.class, Map.of("sendCommand", (Answer) args -> {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                serialiser.write(out, (RemoveOwnedTopicsRequest) args[0]);
                final CompletableFuture<Object> response = new CompletableFuture<>();
                ((CommandService<RemoveOwnedTopicsRequest, Object, Object>) services.get(((ServiceDefinition<?, ?>) definition[0]).getID()))
                    .onRequest(null, serialiser.read(new ByteArrayInputStream(out.toByteArray())), ServiceImplementations.completing(response));
                return response;
            }))));
        final PeerConnectionDispatcher dispatcher =
            dispatcher(stub(ClusterPeerConnection.class, Map.of("getServiceLocator", toOwner)), owner);
        final ReplicationTopicRemovalServices removal = new ReplicationTopicRemovalServices(
            container.getComponent(TopicManagerImpl.class), owner.getComponent(ReplicationPaths.class));
        // The same dispatcher is passed for both of initialise's arguments, so every removal of a
        // replicated path goes over toOwner.
        removal.initialise(dispatcher, dispatcher);

        authorise(home);
        try {
            final AuthenticatedPrincipal client = new AuthenticatedPrincipalImpl("", Set.of("CLIENT"));
            assertThrows(AccessDeniedException.class, () ->
                removal.removeTopics(client, selectors.parse("rep/a"), ServiceImplementations.completing(new CompletableFuture<>())));
            assertNotNull(container.getComponent(TopicTreeImpl.class).findTopic("rep/a"));
            // An administrator removes by path and by selector, a removal policy (the internal principal) by path
            final AuthenticatedPrincipal admin = new AuthenticatedPrincipalImpl("admin", Set.of("ADMINISTRATOR"));
            // Each removal counts 1: rep/a by path for the administrator, rep/b by path for the
            // internal principal, and then ?rep//, which matches only rep/c/d, the one topic left.
            // rep/c/d is afterwards gone from the tree.
            for (Map.Entry<AuthenticatedPrincipal, String> removed : List.of(Map.entry(admin, "rep/a"),
                Map.entry(AuthenticatedPrincipalImpl.NO_AUTHENTICATED_PRINCIPAL, "rep/b"), Map.entry(admin, "?rep//"))) {
                final CompletableFuture<Integer> count = new CompletableFuture<>();
                removal.removeTopics(removed.getKey(), selectors.parse(removed.getValue()), ServiceImplementations.completing(count));
                assertEquals(1, count.get(10, TimeUnit.SECONDS));
            }
            assertNull(container.getComponent(TopicTreeImpl.class).findTopic("rep/c/d"));
        }
        finally {
            AccessControl.injectAuthorisation(new NoAuthorisation());
        }
    }

    /**
     * Both views read rep/ds//, so path(2) maps rep/ds/k to rep/dv/k and rep/pv/k; rdv delays by 2
     * seconds. onPublish removes each topic the multiplexer is told to add as an owned replicated
     * topic, so the source is removed as soon as it is published, while its add is still running.
     * Once the add completes, neither the source nor either view's topic may remain.
     */
    @Test
    void aReplicatedSourceRemovedBeforeItsAddCompletesLeavesNoTopicsOfItsViews() throws Exception {
        final ReplicationTopicManagerImpl topics = owner().getComponent(ReplicationTopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        final TopicViewServicesImpl views = container.getComponent(TopicViewServicesImpl.class);
        views.createTopicView(null, "rdv", "map ?rep/ds// to rep/dv/<path(2)> delay by 2 seconds").get(10, TimeUnit.SECONDS);
        views.createTopicView(null, "rpv", "map ?rep/ds// to rep/pv/<path(2)>").get(10, TimeUnit.SECONDS);

        // As on the owner of the partition, the source's removal is made once the source is
        // published and before its add completes
        onPublish = topic -> topics.removeOwnedReplicatedTopic(topic.getPath());
        topics.addTopicAsync("rep/ds/k", OperationType.APPLICATION, specification(TopicType.STRING),
            Unconstrained.get(), string("k1")).toCompletableFuture().get(10, TimeUnit.SECONDS);
        assertNull(tree.findTopic("rep/ds/k"));
        assertNull(tree.findTopic("rep/pv/k"));
        assertNull(tree.findTopic("rep/dv/k"));
    }

    /**
     * hk and hr exist before the source. While the set of hs/s makes the views' topics, hr is
     * removed and hn created. Afterwards hr/s must be absent and hn/s present, so both changes
     * reach a source that had already read the view list, and hk/s must be unaffected.
     */
    @Test
    void aViewAddedOrRemovedWhileANewSourceTakesTheViewsReachesTheSource() throws Exception {
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        final TopicViewServicesImpl views = container.getComponent(TopicViewServicesImpl.class);
        views.createTopicView(null, "hk", "map ?hs// to hk/<path(1)>").get(10, TimeUnit.SECONDS);
        views.createTopicView(null, "hr", "map ?hs// to hr/<path(1)>").get(10, TimeUnit.SECONDS);

        // Once the new source has read the views, while it makes their topics, hr is removed and hn
        // created, as when a restarted member takes the cluster's views
        final Thread changing = new Thread(() -> {
            views.removeTopicView(null, "hr");
            views.createTopicView(null, "hn", "map ?hs// to hn/<path(1)>");
        });
        changing.setDaemon(true);
        // The hook clears itself first, so only the first reference topic published starts
        // changing. It then waits until changing is blocked on that topic's lock or has ended.
        onPublishReference = topic -> {
            onPublishReference = t -> { };
            changing.start();
            awaitBlockedOn(changing, topic.lock());
        };
        set("hs/s", specification(TopicType.STRING), string("s1"));
        changing.join(10_000);
        assertFalse(changing.isAlive());
        assertNull(tree.findTopic("hr/s"));
        assertNotNull(tree.findTopic("hn/s"));
        assertNotNull(tree.findTopic("hk/s"));
    }

    /**
     * The owner adds rep/s and opens an update stream on it, and the stream id carries partition
     * 0, the only partition. The dispatcher's connection answers onRequest by calling the owner's
     * streamSetValue with args[4] as the value. routeToUpdateStreamId then sends s1 for partition
     * 0. The owner uses the parent container's tree, so the value is read from the tree the test
     * holds.
     */
    @Test
    void anUpdateStreamOfAReplicatedTopicIsRoutedToTheOwnerOfItsPartition() throws Exception {
        final MutablePicoContainer owner = owner().addComponent(ReplicationConditionalUpdater.class);
        owner.getComponent(ReplicationTopicManagerImpl.class).addTopicAsync("rep/s", OperationType.APPLICATION,
            specification(Map.of()), Unconstrained.get(), null).toCompletableFuture().get(10, TimeUnit.SECONDS);
        final CompletableFuture<CreateUpdateStreamResponse> created = new CompletableFuture<>();
        owner.getComponent(ReplicationConditionalUpdater.class).createUpdateStream(
            "rep/s", TopicType.STRING, NoValueConstraint.get(), ServiceImplementations.completing(created));
        final UpdateStreamId stream = created.get(10, TimeUnit.SECONDS).getStreamId();

        // The stream names the partition, so another member sends its updates to the owner, not to itself
        assertEquals(0, stream.getPartitionId());
        final PeerConnectionDispatcher dispatcher = dispatcher(stub(ClusterPeerConnection.class, Map.of("onRequest",
            (Answer) args -> owner.getComponent(ReplicationTopicManagerImpl.class).streamSetValue(stream, (IBytes) args[4])
                .toCompletableFuture())), owner);
        dispatcher.routeToUpdateStreamId(0, null, null, null, null, string("s1"), stream).get(10, TimeUnit.SECONDS);
        assertEquals(string("s1"), ((UniversalTopic) container.getComponent(TopicTreeImpl.class).findTopic("rep/s"))
            .getRetainedBinaryValue());
    }

    /**
     * TOPIC_REMOVAL_SAMPLE_MILLIS is set to 100 before the removal manager is built. B answers
     * each query with a TopicRemovalStateResponse carrying subscriptionsOfB, and the downstream
     * checks report no subscriptions. Under the policy when subscriptions < 1 for 1s, B's count of
     * 1 must keep rep/p. After the count drops to 0, removeTopics is called with a selector whose
     * string is PATH:rep/p.
     */
    @Test
    void aRemovalPolicyOfAReplicatedTopicCountsTheSubscriptionsOfTheOtherMembers() throws Exception {
        System.setProperty(TopicRemovalManager.TOPIC_REMOVAL_SAMPLE_MILLIS, "100");
        final AtomicInteger subscriptionsOfB = new AtomicInteger(1);
        final ClusterPeerConnection toB = member((CommandService<Object, Object, Object>) (session, request, callback) ->
            callback.respond(new TopicRemovalStateResponse(subscriptionsOfB.get())));
        final MutablePicoContainer owner = owner()
            .addComponent(stub(ClusterPeerConnectionManager.class, Map.of("getPeerConnections", List.of(toB))))
            .addComponent(stub(SessionCounts.class, Map.of()))
            .addComponent(stub(SessionIndex.class, Map.of()))
            .addComponent(stub(TopicRemovalDownstreamChecks.class, Map.of(
                "precheck", CompletableFuture.completedFuture(stub(DownstreamTopicRemovalState.class, Map.of())),
                "query", CompletableFuture.completedFuture(TopicRemovalStateResponse.SATISFIED_NO_SUBSCRIPTIONS))))
            .addComponent(ClusterTopicRemovalChecksImpl.class)
            .addComponent(ReplicationTopicRemovalManagerImpl.class);
        final ReplicationTopicRemovalManagerImpl removal = owner.getComponent(ReplicationTopicRemovalManagerImpl.class);
        removal.setTopicRemovalChecks(owner.getComponent(ClusterTopicRemovalChecksImpl.class));
        final CompletableFuture<Object> removed = new CompletableFuture<>();
        // removeTopics only completes removed with its second argument, the selector, so the test
        // sees what would be removed without removing anything.
        removal.setTopicRemovalServices(stub(TopicRemovalServices.class, Map.of("removeTopics", (Answer) args -> removed.complete(args[1]))));
        owner.getComponent(ReplicationTopicManagerImpl.class).addTopicAsync("rep/p", OperationType.APPLICATION,
            specification(Map.of("REMOVAL", "when subscriptions < 1 for 1s")), Unconstrained.get(), null)
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        removal.startMonitoring();

        // A session of B subscribes: the owner, which has none, keeps the topic until B has none either
        Thread.sleep(2000);
        // By now the owner's own count of zero has held for longer than the policy's 1s period, so
        // only B's subscription can be what keeps rep/p.
        assertFalse(removed.isDone());
        subscriptionsOfB.set(0);
        assertEquals("PATH:rep/p", removed.get(10, TimeUnit.SECONDS).toString());
        removal.stopMonitoring();
    }

    /**
     * The router gets local update services with no answers, and a dispatcher whose member runs
     * the owner's ForwardedMQTTPublishService. The value seen in the tree therefore comes from the
     * forwarded publish. The UTF8 bytes of m1 end as rep/m holding the string m1 in the shared
     * tree.
     */
    @Test
    void anMQTTPublishToAReplicatedPathIsAppliedByTheOwnerOfItsPartition() throws Exception {
        final MutablePicoContainer owner = owner()
            .addComponent(MQTTTopicUpdateServicesImpl.class)
            .addComponent(ForwardedMQTTPublishService.class);
        // Another member may add no topic of a replicated path that it does not own
        final ReplicationMQTTTopicUpdateRouterImpl router = new ReplicationMQTTTopicUpdateRouterImpl(
            stub(MQTTTopicUpdateServices.class, Map.of()),
            dispatcher(member(owner.getComponent(ForwardedMQTTPublishService.class)), owner),
            owner.getComponent(ReplicationPaths.class));

        router.mqttPublish("rep/m", MQTTPayloadFormat.UTF8, "m1".getBytes(StandardCharsets.UTF_8))
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
        assertEquals(string("m1"), ((UniversalTopic) container.getComponent(TopicTreeImpl.class).findTopic("rep/m"))
            .getRetainedBinaryValue());
    }

    /**
     * The owner of the only partition, which replicates the topics of the paths under rep/.
     */
    @SuppressWarnings("unchecked")
    private MutablePicoContainer owner() {
        // Each call makes a new child container. Components it lacks, such as the tree and the
        // topic manager, come from the parent, so replicated topics land in the tree the tests
        // read. Every answer uses the same PartitionGeneration(0, 1, true), every path partitions
        // to 0, and only paths under rep/ are replicated. forPartition applies the given function
        // to that generation at once.
        return container.makeChildContainer()
            .addComponent((ReplicationPaths) path -> path.startsWith("rep/"))
            .addComponent(stub(PartitionOwners.class, Map.of("getPartitionCount", 1,
                "forPartition", (Answer) args -> ((PartitionFunction<?, ?>) args[1]).apply(new PartitionGeneration(0, 1, true), true),
                "forAllOwnedPartitions", (Answer) args -> {
                    ((Consumer<PartitionGeneration>) args[0]).accept(new PartitionGeneration(0, 1, true));
                    return null;
                },
                "getPartitionGeneration", Pair.of(new PartitionGeneration(0, 1, true), true))))
            .addComponent((TopicPartitioning) path -> 0)
            .addComponent(stub(ReplicationStreamBroadcaster.class, Map.of()))
            .addComponent(stub(PersistenceConfig.class, Map.of()))
            .addComponent(stub(PartitionLogOperations.class, Map.of()))
            .addComponent(ReplicationTopicManagerImpl.class);
    }

    /**
     * Routes to the owner of every partition over the connection given.
     */
    private static PeerConnectionDispatcher dispatcher(ClusterPeerConnection toOwner, MutablePicoContainer owner) {
        // Every partition maps to a ClusterMember whose UUID is owner, and every path maps to
        // partition 0. The connection manager supplies toOwner for any connection asked for. The
        // partition owners come from owner, so the dispatcher and the owner agree on the one
        // partition.
        return new PeerConnectionDispatcher(
            stub(ClusterRouting.class, Map.of("partitionIdToClusterMember", stub(ClusterMember.class, Map.of("getUuid", "owner")))),
            path -> 0,
            () -> stub(ClusterPeerConnectionManager.class, Map.of("getConnection", toOwner)),
            null,
            owner.getComponent(PartitionOwners.class));
    }

    /**
     * A connection to another member, whose service answers every command sent to it.
     */
    @SuppressWarnings("unchecked")
    private static ClusterPeerConnection member(CommandService<?, ?, Object> service) {
        // obtainService gives the same reference for every service definition. sendCommand passes
        // its first argument to service.onRequest with no session and returns a future completed
        // by the callback. The request is passed as is, without the serialisation done by the
        // removal test's link.
        return stub(ClusterPeerConnection.class, Map.of("getServiceLocator", stub(ServiceLocator.class, Map.of(
            "obtainService", stub(ServiceReference.class, Map.of("sendCommand", (Answer) args -> {
                final CompletableFuture<Object> response = new CompletableFuture<>();
                ((CommandService<Object, Object, Object>) service).onRequest(
                    null, args[0], ServiceImplementations.completing(response));
                return response;
            }))))));
    }

    /**
     * A STRING specification carrying the given properties, such as REMOVAL; an empty map gives a
     * plain string topic.
     */
    private TopicSpecification specification(Map<String, String> properties) {
        return container.getComponent(InternalTopicSpecificationFactoryImpl.class)
            .newInternalTopicSpecification(TopicType.STRING, properties);
    }

    /**
     * Checks permissions against a security store in which CLIENT may read topics and ADMINISTRATOR
     * may modify them.
     */
    private void authorise(Path home) throws Exception {
        // The store file is written under home/etc, which the BootstrapConfig answers as the etc
        // directory, with home as the installation home and empty properties.
        // PermissionIndexesImpl is built on the store before start() is called. The provider built
        // from the indexes is injected into AccessControl through a static call, which is why
        // every caller restores NoAuthorisation in a finally block.
        Files.createDirectories(home.resolve("etc"));
        Files.writeString(home.resolve("etc/Security.store"), "set \"CLIENT\" default path permissions " +
            "[ READ_TOPIC SELECT_TOPIC ]\nset \"ADMINISTRATOR\" default path permissions [ MODIFY_TOPIC ]\n");
        final BootstrapConfig bootstrap = stub(BootstrapConfig.class, Map.of(
            "getDiffusionHome", home, "getEtcDirectory", home.resolve("etc"), "getProperties", new Properties()));
        final SecurityStoreImpl store = new SecurityStoreImpl(bootstrap, new DirectoriesImpl(bootstrap, new ServerConfigImpl()));
        final PermissionIndexesImpl indexes = new PermissionIndexesImpl(store);
        store.start();
        AccessControl.injectAuthorisation(new LoggingAuthorisationProvider().provide(indexes));
    }

    /**
     * The specification for a type with no properties.
     */
    private TopicSpecification specification(TopicType type) {
        return container.getComponent(InternalTopicSpecificationFactoryImpl.class)
            .newInternalTopicSpecification(type, Collections.emptyMap());
    }

    /**
     * Adds a topic with a value, or sets the value of the topic at the path, as a session does.
     */
    private void set(String path, TopicSpecification specification, IBytes value) throws Exception {
        // Waits up to ten seconds for the add's own future, so a failed add or a timeout surfaces
        // in the calling test as an exception.
        container.getComponent(TopicManagerImpl.class)
            .addTopicAsync(path, OperationType.APPLICATION, specification, Unconstrained.get(), value)
            .toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    /**
     * Waits until the thread waits for the lock, or has ended.
     */
    private static void awaitBlockedOn(Thread thread, Object lock) {
        // ThreadMXBean reports the thread's state and the lock it is blocked on, and the lock is
        // matched by identity hash code. getThreadInfo returns null for a thread that is not
        // alive, hence the null check. The loop spins with onSpinWait rather than sleeping and has
        // no time limit of its own: it stops only when the thread blocks on the lock or ends.
        final java.lang.management.ThreadMXBean threads = java.lang.management.ManagementFactory.getThreadMXBean();
        java.lang.management.ThreadInfo info = threads.getThreadInfo(thread.getId());
        while (thread.isAlive() && (info == null || info.getThreadState() != Thread.State.BLOCKED ||
            info.getLockInfo().getIdentityHashCode() != System.identityHashCode(lock))) {
            Thread.onSpinWait();
            info = threads.getThreadInfo(thread.getId());
        }
    }

    /**
     * Waits until the thread has ended, or waits for a lock that the other thread holds.
     */
    private static void awaitEndedOrBlockedBy(Thread thread, Thread other) {
        // Polls like awaitBlockedOn, but matches the id of the blocking lock's owner against
        // other's id instead of the lock, for a caller that holds some lock the watched thread may
        // want without knowing which one.
        final java.lang.management.ThreadMXBean threads = java.lang.management.ManagementFactory.getThreadMXBean();
        java.lang.management.ThreadInfo info = threads.getThreadInfo(thread.getId());
        while (thread.isAlive() && (info == null || info.getThreadState() != Thread.State.BLOCKED ||
            info.getLockOwnerId() != other.getId())) {
            Thread.onSpinWait();
            info = threads.getThreadInfo(thread.getId());
        }
    }

    /**
     * Applies the delayed views' operations queued so far, in order, as their delay queue does.
     */
    private void drainDelayed(TopicManagerImpl topicManager) throws InterruptedException {
        // await waits up to about ten seconds for at least one operation and fails otherwise, so a
        // test calls this only when something has been or is being queued. Operations are replayed
        // in recorded order on one ApplyDelayedOperations bound to the tree and the topic manager.
        // The list is then cleared, and flush is called after all of them.
        await(() -> delayed.isEmpty() ? null : delayed);
        final ApplyDelayedOperations drain = new ApplyDelayedOperations(container.getComponent(TopicTreeImpl.class));
        drain.setDelayedTopicServices(topicManager);
        delayed.forEach(operation -> operation.accept(drain));
        delayed.clear();
        drain.flush();
    }

    private IBytes json(String value) {
        // Encodes JSON text as the JSON data type's bytes, wrapped as IBytes; json("3") is what
        // expand() gives a key holding 3.
        return IBytes.toIBytes(dataTypes.json().fromJsonString(value).toByteArray());
    }

    private IBytes string(String value) {
        // Encodes a string value the way a STRING topic retains it, for byte-for-byte comparison.
        return IBytes.toIBytes(dataTypes.string().toBytes(value).toByteArray());
    }

    /**
     * Polls up to 100 times with 100 ms sleeps, about ten seconds, until found gives a value; a
     * supplier returns null to mean not yet. It then asserts on a fresh call of found and returns
     * another fresh call, so the result is looked up again rather than taken from the loop.
     */
    private static Object await(Supplier<Object> found) throws InterruptedException {
        for (int i = 0; i < 100 && found.get() == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(found.get());
        return found.get();
    }

    /**
     * Polls the same way for a path to leave the tree, failing if it is still there after about
     * ten seconds.
     */
    private void awaitRemoved(String path) throws InterruptedException {
        for (int i = 0; i < 100 && container.getComponent(TopicTreeImpl.class).findTopic(path) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(container.getComponent(TopicTreeImpl.class).findTopic(path));
    }

}
