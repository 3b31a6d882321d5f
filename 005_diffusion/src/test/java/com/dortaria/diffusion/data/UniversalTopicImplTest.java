/*
 * Topic updates, sets, removals and time series events are checked on two rigs. topic() builds one
 * topic through TopicFactoryImpl; its proxied multiplexers run each broadcast at once against a
 * state proxy that records publishes into kinds and sent, and its removal monitor records its own
 * method names into kinds too. topicManager() builds a full topic manager in a caching
 * PicoContainer from real components and stubs. Many tests catch an add, set or removal between
 * its steps, using stubbed file logger or multiplexer callbacks that block on latches, or a spin
 * until another thread is BLOCKED on a topic's lock. Time series results are read back as
 * "sequence author value" strings through events().
 */
package com.dortaria.diffusion.data;

import static com.dortaria.diffusion.Stubs.stub;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.Stubs;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicContextImpl;
import com.dortaria.diffusion.api.internal.topic.TopicIdGeneratorImpl;
import com.dortaria.diffusion.api.internal.topic.TopicManagerImpl;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.cache.WeakValueCache;
import com.dortaria.diffusion.cbor.index.CborIndexCacheImpl;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.control.topics.TopicControl.AddTopicResult;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.clients.properties.SessionIndexImpl;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.comms.connector.ReadinessConditionsImpl;
import com.dortaria.diffusion.constraint.ConstraintEvaluator;
import com.dortaria.diffusion.constraints.NoValueConstraint;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatcherImpl;
import com.dortaria.diffusion.licence.LicenceQuery;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.multiplexer.server.BroadcastMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.server.LoadMessageFactory;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.multiplexer.server.ServerMultiplexerState;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSource;
import com.dortaria.diffusion.persistence.file.NullFileLogger;
import com.dortaria.diffusion.persistence.file.logging.FileDiagnosticLogger;
import com.dortaria.diffusion.persistence.file.logging.FileLogger;
import com.dortaria.diffusion.persistence.replication.logging.FileRecoveryLogger;
import com.dortaria.diffusion.persistence.replication.logging.RecoveryLogger;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.NoAuthorisation;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.sessionlocks.SessionLockQueries;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorIndexImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetrics;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsImpl;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParserImpl;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;
import com.dortaria.diffusion.topics.TopicTreeImpl;
import com.dortaria.diffusion.topics.delay.store.DelayStore;
import com.dortaria.diffusion.topics.removal.TopicRemovalManager;
import com.dortaria.diffusion.topics.removal.TopicRemovalPolicyServicesImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicService;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdaterImpl;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.StreamAddAndSetTopicService;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamAddTopicResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.views.DerivedReferenceTopic;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextFactory;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.TopicViewParserImpl;
import com.dortaria.diffusion.topics.views.management.TopicViewEvaluation;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.picocontainer.DefaultPicoContainer;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.behaviors.Caching;

/**
 * Topic updates on topics made by the topic factory under the topic context, with the recovery
 * logger the controller registers when persistence is off: every value after the first replaces
 * the retained one and goes to the multiplexers whole, or as a delta where the data type has one,
 * and the topic's metrics count it as a value or a delta update.
 */
class UniversalTopicImplTest {

    /**
     * The same instance is added to the container, so values encoded here are read by the same
     * data types the components use.
     */
    private final DataTypes dataTypes = new DataTypesImpl();

    /** What the multiplexers were asked to publish: "value" or "delta", then the bytes sent. */
    private final List<String> kinds = new ArrayList<>();
    /**
     * sent gains an entry only for a publish, not for the removal monitor's calls. So sent.get(1)
     * is the second publish, even when kinds holds more entries before it.
     */
    private final List<IBytes> sent = new ArrayList<>();

    /**
     * Uses no properties and the default recovery logger.
     */
    private UniversalTopic topic(TopicType type) throws Exception {
        return topic(type, Map.of());
    }

    /**
     * A FileRecoveryLogger over a NullFileLogger is the recovery logger used when persistence is
     * off.
     */
    private UniversalTopic topic(TopicType type, Map<String, String> properties) throws Exception {
        return topic(type, properties, new FileRecoveryLogger(new NullFileLogger(new ReadinessConditionsImpl())));
    }

    /**
     * The topic has id 1 and path "t", which is why refusals below read "No topic is bound to path
     * t".
     */
    private UniversalTopic topic(TopicType type, Map<String, String> properties, RecoveryLogger recoveryLogger)
        throws Exception {
        // a[2] is taken as the delta bytes handed to publishDelta. A whole value is recorded as
        // null, since only deltas are decoded later.
        final ServerMultiplexerState state = (ServerMultiplexerState) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {ServerMultiplexerState.class}, (p, m, a) -> {
                if (m.getName().equals("publishDelta")) {
                    kinds.add("delta");
                    sent.add((IBytes) a[2]);
                }
                else if (m.getName().equals("publishValue")) {
                    kinds.add("value");
                    sent.add(null);
                }
                return null;
            });
        // Every call on this manager is treated as a broadcast: its first argument is run against
        // state on the calling thread, so publishes are recorded before the call returns.
        final MultiplexerManager multiplexers = (MultiplexerManager) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {MultiplexerManager.class}, (p, m, a) -> {
                ((BroadcastMultiplexerEvent) a[0]).handleEvent(state);
                return null;
            });
        final InternalTopicSpecificationFactoryImpl specifications =
            new InternalTopicSpecificationFactoryImpl(dataTypes, new TopicTypeToDataType(dataTypes));
        // Only the multiplexers and the recovery logger are given to the topic context; its other
        // arguments are null.
        final TopicFactoryImpl factory = new TopicFactoryImpl(
            new TopicContextImpl(multiplexers, null, null, recoveryLogger, null, null),
            new TimeSeriesRangeParserImpl(),
            specifications);
        // Every method called on the removal monitor proxy adds its name to kinds; this is the
        // source of the "onUpdate" entries between publishes.
        return factory.newTopic(1, "t", TopicState.initialTopicState(OperationType.APPLICATION, type, false), false,
            specifications.newInternalTopicSpecification(type, properties),
            (TopicRemovalMonitor) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TopicRemovalMonitor.class}, (p, m, a) -> kinds.add(m.getName())));
    }

    @Test
    void aSecondStringValueReplacesTheFirstWhole() throws Exception {
        final UniversalTopic topic = topic(TopicType.STRING);
        topic.updateAsync(OperationType.APPLICATION, IBytes.toIBytes(dataTypes.string().toBytes("v1")));
        topic.updateAsync(OperationType.APPLICATION, IBytes.toIBytes(dataTypes.string().toBytes("v2")));
        // The same value again is no change
        topic.updateAsync(OperationType.APPLICATION, IBytes.toIBytes(dataTypes.string().toBytes("v2")));

        // Each update restarts a "no updates for" removal policy's time
        assertEquals(List.of("onUpdate", "value", "onUpdate", "value", "onUpdate"), kinds);
        // The retained value is read back through the string type; the repeated "v2" changed
        // nothing.
        assertEquals("v2", dataTypes.string().readValue(topic.getRetainedBinaryValue()));
    }

    @Test
    void aSecondJsonValueGoesAsADeltaAndAStreamDeltaIsApplied() throws Exception {
        // A JSON topic, whose data type has a binary delta, unlike the string topic above.
        final UniversalTopic topic = topic(TopicType.JSON);
        // The topic's metrics count its value and delta updates
        final List<String> counted = new ArrayList<>();
        // Only TopicMetrics methods whose names end in "Update" are recorded, in call order.
        topic.initialiseTopicMetrics((TopicMetrics) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {TopicMetrics.class}, (p, m, a) -> {
                if (m.getName().endsWith("Update")) {
                    counted.add(m.getName());
                }
                return null;
            }));
        // The three values differ only in "a", so each is a small change from the one before.
        final JSON v1 = dataTypes.json().fromJsonString("{\"a\":1,\"b\":\"a text long enough to be kept\"}");
        final JSON v2 = dataTypes.json().fromJsonString("{\"a\":2,\"b\":\"a text long enough to be kept\"}");
        final JSON v3 = dataTypes.json().fromJsonString("{\"a\":3,\"b\":\"a text long enough to be kept\"}");
        topic.updateAsync(OperationType.APPLICATION, IBytes.toIBytes(dataTypes.json().toBytes(v1)));
        topic.updateAsync(OperationType.APPLICATION, IBytes.toIBytes(dataTypes.json().toBytes(v2)));

        // The delta a subscriber applies to the value it has, as the session client does.
        final DeltaType<Bytes, BinaryDelta> serialised = dataTypes.binary().serializedBinaryDeltaType();
        // The first value has nothing to diff against and goes whole; the second goes as a delta.
        assertEquals(List.of("onUpdate", "value", "onUpdate", "delta"), kinds);
        // sent.get(1) is the delta of the second publish. Applied to v1 with the serialised binary
        // delta type, it must give exactly the bytes of v2.
        assertArrayEquals(v2.toByteArray(),
            IBytes.toByteArray(serialised.apply(v1, serialised.readDelta(sent.get(1)))));

        // An update stream sends the delta that the client computes.
        final DeltaType<JSON, BinaryDelta> client = dataTypes.json().binaryDeltaType();
        // The delta from v2 to v3, made the way a client makes it, is applied to the topic's
        // retained v2.
        final IBytes delta = IBytes.toIBytes(client.toBytes(client.diff(v2, v3)));
        topic.applyDeltaAsync(OperationType.APPLICATION, delta);
        // The same value again: the client's delta has no changes, and is no change
        topic.applyDeltaAsync(OperationType.APPLICATION, IBytes.toIBytes(client.toBytes(client.diff(v3, v3))));

        // The retained value is now v3, so the stream's delta was applied to the value the topic
        // held.
        assertArrayEquals(v3.toByteArray(), topic.getRetainedBinaryValue().toByteArray());
        assertEquals(List.of("onUpdate", "value", "onUpdate", "delta", "onUpdate", "delta", "onUpdate"), kinds);
        // The bytes published are the same bytes the stream gave, so the topic passes the delta on
        // as it came.
        assertEquals(delta, sent.get(2));
        // The first update counts as a value and the two applied deltas as delta updates; the
        // empty delta from v3 to v3 is not counted.
        assertEquals(List.of("addValueUpdate", "addDeltaUpdate", "addDeltaUpdate"), counted);
    }

    /**
     * An update stream's delta is computed from the value the stream set: it is not applied to a value that
     * another session has set since, and the stream is no longer valid.
     */
    @Test
    void anUpdateStreamDeltaAfterAnotherSessionSetTheTopicGivesTheStreamsValue() throws Exception {
        // The two values differ in every field, so a delta meant for one cannot reproduce a result
        // from the other.
        final UniversalTopic topic = topic(TopicType.JSON);
        final JSON mine = dataTypes.json().fromJsonString("{\"name\":\"alice\",\"qty\":1,\"note\":\"first\"}");
        final JSON other = dataTypes.json().fromJsonString("{\"name\":\"bobby\",\"qty\":9,\"note\":\"other\"}");
        // The update stream is created before its first value, so the stream's own value is mine.
        final UpdateStreamId stream = topic.createUpdateStream(-1, -1);
        topic.internalStreamSetValue(OperationType.APPLICATION, stream, IBytes.toIBytes(dataTypes.json().toBytes(mine)));
        // An ordinary update from another session replaces mine as the retained value.
        topic.updateAsync(OperationType.APPLICATION, IBytes.toIBytes(dataTypes.json().toBytes(other)));

        final DeltaType<JSON, BinaryDelta> client = dataTypes.json().binaryDeltaType();
        final JSON next = dataTypes.json().fromJsonString("{\"name\":\"alice\",\"qty\":2,\"note\":\"first\"}");
        // The delta is computed from mine, not from other, and the test waits for it to complete.
        topic.internalStreamApplyDelta(OperationType.APPLICATION, stream,
            IBytes.toIBytes(client.toBytes(client.diff(mine, next)))).toCompletableFuture().get();
        // Byte equality with next shows the delta was applied to mine, the stream's value, not to
        // other.
        assertArrayEquals(next.toByteArray(), topic.getRetainedBinaryValue().toByteArray());
    }

    /**
     * values[0] sums every addValues argument, so additions and removals of held values net out.
     */
    @Test
    void theTopicsMetricsCountTheValuesItStores() throws Exception {
        // diffusion_topics_values: the values a topic holds, the events a time series retains
        final int[] values = {0};
        final TopicMetrics metrics = (TopicMetrics) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {TopicMetrics.class}, (p, m, a) -> {
                if (m.getName().equals("addValues")) {
                    values[0] += (Integer) a[0];
                }
                return null;
            });
        final UniversalTopic topic = topic(TopicType.STRING);
        topic.initialiseTopicMetrics(metrics);
        topic.updateAsync(OperationType.APPLICATION, string("v1"));
        topic.updateAsync(OperationType.APPLICATION, string("v2"));
        // The string topic holds one value. After "v1" and then "v2" the net count is 1, because
        // the second value replaces the first.
        assertEquals(1, values[0]);

        // "limit 2" retains at most two events. The same metrics object is used, so this topic's
        // count adds to the 1 already held.
        final TimeSeriesTopic series = (TimeSeriesTopic) topic(TopicType.TIME_SERIES,
            Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string", "TIME_SERIES_RETAINED_RANGE", "limit 2"));
        series.initialiseTopicMetrics(metrics);
        series.append("admin", dataTypes.string(), string("e0"));
        series.append("admin", dataTypes.string(), string("e1"));
        series.append("admin", dataTypes.string(), string("e2"));
        // 3 is the string topic's 1 plus the 2 events retained after three appends; the event that
        // fell out of the range was taken off again.
        assertEquals(3, values[0]);
    }

    @Test
    void aTopicThatValidatesValuesRefusesAnInvalidValueASessionSets() throws Exception {
        // VALIDATE_VALUES makes the topic check a value before storing it.
        final UniversalTopic topic = topic(TopicType.JSON, Map.of("VALIDATE_VALUES", "true"));
        final IBytes valid = IBytes.toIBytes(dataTypes.json().fromJsonString("{\"a\":1}").toByteArray());
        // A valid first value goes through, giving a retained value to compare against after the
        // refusal.
        topic.updateAsync(OperationType.APPLICATION, valid);

        // Not CBOR: an array that is never closed
        final CompletableFuture<?> set =
            topic.setAsync(OperationType.APPLICATION, IBytes.toIBytes(new byte[] {(byte) 0x9f, 0x01}))
                .toCompletableFuture();
        final ExecutionException failure = assertThrows(ExecutionException.class, set::get);
        // The session is told INVALID_DATA, as an add and set of such a value is
        assertEquals(ErrorReason.INVALID_DATA, ErrorReasonException.localExceptionToErrorReason(failure));
        // The refused set leaves the first value retained.
        assertEquals(valid, topic.getRetainedBinaryValue());
        // Only the first update's entries: the refused set neither restarts the removal policy's
        // time nor publishes.
        assertEquals(List.of("onUpdate", "value"), kinds);
    }

    @Test
    void aSetOfATimeSeriesTopicAndItsUpdateStreamsSetsAppendEventsBySession() throws Exception {
        // A time series topic whose events hold strings; a plain set or stream value on it becomes
        // an event.
        final TimeSeriesTopic topic =
            (TimeSeriesTopic) topic(TopicType.TIME_SERIES, Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string"));
        final CompletableFuture<Void> set = new CompletableFuture<>();
        final CompletableFuture<CreateUpdateStreamResponse> created = new CompletableFuture<>();
        // Events appended in this scope are authored by the principal "admin".
        try (CurrentPrincipal.RestoreAuthentication r =
                 CurrentPrincipal.withAuthenticatedPrincipal(new AuthenticatedPrincipalImpl("admin", Set.of()))) {
            // The first event, sequence 0.
            topic.append("admin", dataTypes.string(), string("e1"));
            // As the server takes a session's set, and an update stream's first value
            new ConditionalUpdaterImpl(
                null, new ConstraintEvaluator(dataTypes, null, new CborIndexCacheImpl()), null, null) {
                {
                    set(topic, string("e2"), Unconstrained.get(), callback(set));
                    createUpdateStreamAndSet(topic, string("e3"), Unconstrained.get(), -1, -1, callback(created));
                }
            };
            // The stream's next value, sent through the stream id the creation response gave.
            topic.internalStreamSetValue(OperationType.APPLICATION, created.get().getStreamId(), string("e4"));
        }
        // Completes only if the session's set was answered rather than failed.
        set.get();
        // The stream sends its later values whole, not as deltas to an event
        assertFalse(created.get().isRetainsValue());
        // The set, the stream's first value and its later value each became the next event, with
        // sequences 1 to 3 authored "admin".
        assertEquals(List.of("0 admin e1", "1 admin e2", "2 admin e3", "3 admin e4"),
            topic.query(RangeQueryParameters.ENTIRE_RANGE).getEvents().stream()
                .map(e -> e.sequence() + " " + e.author() + " " + dataTypes.string().readValue(e.value()))
                .collect(Collectors.toList()));
    }

    @Test
    void aSetOfATopicWhoseRemovalHasBegunFindsNoTopic() throws Exception {
        // As a replicated topic is from its removal until the partition log takes it from the tree
        final UniversalTopic topic = topic(TopicType.STRING);
        // The topic is marked removed before the updater looks it up.
        topic.markRemoved();
        final CompletableFuture<Void> set = new CompletableFuture<>();
        // The tree stub returns the marked topic for any findTopic, so the updater does find it
        // and has to reject it itself.
        new ConditionalUpdaterImpl(stub(TopicTree.class, Map.of("findTopic", topic)),
            new ConstraintEvaluator(dataTypes, null, new CborIndexCacheImpl()), null, null)
            .set("t", TopicType.STRING, string("v"), Unconstrained.get(), callback(set));
        // callback() fails with "reason: description", so this text is the same refusal a session
        // gets for a path with no topic.
        assertEquals(ErrorReasonException.MISSING_TOPIC + ": No topic is bound to path t",
            assertThrows(ExecutionException.class, set::get).getCause().getMessage());
        // Neither the removal monitor nor the multiplexers were called.
        assertEquals(List.of(), kinds);
    }

    @Test
    void aSetOfATopicWhoseRemovalBeginsAfterTheUpdaterFoundItIsRefusedAsOnNoTopic() throws Exception {
        final UniversalTopic topic = topic(TopicType.STRING);
        // Another session's removal marks the topic between the updater's lookup and its set
        topic.markRemoved();
        // Here the set goes straight to the topic, without the updater's lookup.
        final CompletableFuture<?> set = topic.setAsync(OperationType.APPLICATION, string("v")).toCompletableFuture();
        final Throwable refused = assertThrows(ExecutionException.class, set::get).getCause();
        // The reason and message are put together in callback()'s "reason: description" form, so
        // they can be compared with the refusal text of the test above.
        assertEquals(ErrorReasonException.MISSING_TOPIC + ": No topic is bound to path t",
            ErrorReasonException.localExceptionToErrorReason(refused) + ": " + refused.getMessage());
        // The refused set reached neither the removal monitor nor the multiplexers.
        assertEquals(List.of(), kinds);
    }

    @Test
    void aPatchOfATopicWhoseRemovalBeginsAfterTheUpdaterFoundItIsRefusedAsOnNoTopic() throws Exception {
        final UniversalTopic topic = topic(TopicType.JSON);
        final JSON v1 = dataTypes.json().fromJsonString("{\"v\":1}");
        // A first value is stored, so the patch's delta has a value to apply to.
        topic.updateAsync(OperationType.APPLICATION, IBytes.toIBytes(dataTypes.json().toBytes(v1)));
        // Another session's removal marks the topic between the updater's lookup and its patch
        topic.markRemoved();
        final DeltaType<JSON, BinaryDelta> client = dataTypes.json().binaryDeltaType();
        final CompletableFuture<?> patched = topic.applyPatchDelta(OperationType.APPLICATION, IBytes.toIBytes(
            client.toBytes(client.diff(v1, dataTypes.json().fromJsonString("{\"v\":2}"))))).toCompletableFuture();
        assertEquals(ErrorReasonException.MISSING_TOPIC, ErrorReasonException.localExceptionToErrorReason(
            assertThrows(ExecutionException.class, patched::get).getCause()));
        // Only the first update's entries: the refused patch neither published nor restarted the
        // removal time.
        assertEquals(List.of("onUpdate", "value"), kinds);
    }

    @Test
    void anAddAndSetAtThePathOfATopicWhoseRemovalHasBegunAddsATopicPublishedAfterTheRemoval() throws Exception {
        // Multiplexer calls come from the removal's thread as well as this one, so the list is
        // synchronised.
        final List<String> published = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch removing = new CountDownLatch(1);
        final CountDownLatch logged = new CountDownLatch(1);
        // The removal waits in the file logger once it has marked the topic removed
        final MutablePicoContainer container = topicManager(stub(FileLogger.class, Map.of("removeNonReplicatedTopics",
            (Stubs.Answer) a -> { removing.countDown(); logged.await(); return null; })), recording(published, null));
        final TopicManagerImpl topics = container.getComponent(TopicManagerImpl.class);
        final TopicSpecification specification = container.getComponent(InternalTopicSpecificationFactoryImpl.class)
            .newInternalTopicSpecification(TopicType.STRING, Map.of());
        // getFirst is the topic the add created.
        final UniversalTopic old = topics.addTopicAsync("p", OperationType.APPLICATION, specification,
            Unconstrained.get(), string("old")).toCompletableFuture().get().getFirst();
        // The removal runs on a pool thread, because it blocks until logged is opened.
        final CompletableFuture<Integer> removed = CompletableFuture.supplyAsync(
            () -> topics.removeNonReplicatedNonReferenceTopics(List.of(old), OperationType.APPLICATION));
        // From here the old topic is marked removed, but the removal has not returned.
        removing.await();
        final CompletableFuture<AddTopicResult> added = new CompletableFuture<>();
        new AddAndSetTopicService(topics, container.getComponent(TopicRemovalPolicyServicesImpl.class),
            container.getComponent(TopicTypeToDataType.class)).onRequest(stub(SessionDescription.class, Map.of()),
            new AddAndSetTopicRequest("p", specification, string("v"), Unconstrained.get()), callback(added));
        // The marked topic counts as absent, so the add-and-set creates a topic rather than
        // finding one.
        assertEquals(AddTopicResult.CREATED, added.get(10, TimeUnit.SECONDS));
        logged.countDown();
        // Once released, the removal reports the one topic it removed.
        assertEquals(1, removed.get(10, TimeUnit.SECONDS));
        final UniversalTopic now = (UniversalTopic) container.getComponent(TopicTreeImpl.class).findTopic("p");
        assertEquals("v", dataTypes.string().readValue(now.getRetainedBinaryValue()));
        // The multiplexers never hold two topics at "p": the old topic's removal comes before the
        // new topic's add.
        assertEquals(List.of("add " + old.getTopicId(), "remove " + old.getTopicId(), "add " + now.getTopicId()), published);
    }

    @Test
    void anAddAndSetThatFoundTheTopicBeforeItsRemovalBeganAddsTheTopicAnewWithItsValue() throws Exception {
        final List<String> published = Collections.synchronizedList(new ArrayList<>());
        // With the plain NullFileLogger, neither the add nor the removal pauses in the file
        // logger.
        final MutablePicoContainer container = topicManager(NullFileLogger.class, recording(published, null));
        final TopicManagerImpl topics = container.getComponent(TopicManagerImpl.class);
        final TopicSpecification specification = container.getComponent(InternalTopicSpecificationFactoryImpl.class)
            .newInternalTopicSpecification(TopicType.STRING, Map.of());
        final UniversalTopic old = topics.addTopicAsync("p", OperationType.APPLICATION, specification,
            Unconstrained.get(), string("old")).toCompletableFuture().get().getFirst();
        final CompletableFuture<AddTopicResult> added = new CompletableFuture<>();
        // The add-and-set finds the topic and waits for its lock to set it (as while a view's evaluation
        // holds it); meanwhile another session removes the topic
        synchronized (old.lock()) {
            final Thread adder = new Thread(() -> new AddAndSetTopicService(topics,
                container.getComponent(TopicRemovalPolicyServicesImpl.class), container.getComponent(TopicTypeToDataType.class))
                .onRequest(stub(SessionDescription.class, Map.of()),
                    new AddAndSetTopicRequest("p", specification, string("v"), Unconstrained.get()), callback(added)));
            adder.start();
            // Spins until the adder is BLOCKED waiting for a monitor, or has finished.
            while (adder.isAlive() && adder.getState() != Thread.State.BLOCKED) {
                Thread.onSpinWait();
            }
            // The removal runs on the thread that holds the lock, so it goes ahead while the adder
            // waits.
            assertEquals(1, topics.removeNonReplicatedNonReferenceTopics(List.of(old), OperationType.APPLICATION));
        }
        // Once the lock is released, the adder finds its topic removed and adds a new topic,
        // answering CREATED.
        assertEquals(AddTopicResult.CREATED, added.get(10, TimeUnit.SECONDS));
        final UniversalTopic now = (UniversalTopic) container.getComponent(TopicTreeImpl.class).findTopic("p");
        assertEquals("v", dataTypes.string().readValue(now.getRetainedBinaryValue()));
        // The old topic's removal comes before the new topic's add; the add-and-set did not set
        // the removed topic.
        assertEquals(List.of("add " + old.getTopicId(), "remove " + old.getTopicId(), "add " + now.getTopicId()), published);
    }

    @Test
    void theRemovalOfATopicReachesTheMultiplexersBeforeATopicAddedAtItsPathAfterIt() throws Exception {
        final List<String> published = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch removing = new CountDownLatch(1);
        final CountDownLatch told = new CountDownLatch(1);
        // The multiplexers take the removal slowly, once the topic is out of the tree
        final MutablePicoContainer container = topicManager(NullFileLogger.class, recording(published, () -> {
            removing.countDown();
            return told.await(10, TimeUnit.SECONDS);
        }));
        final TopicManagerImpl topics = container.getComponent(TopicManagerImpl.class);
        final TopicSpecification specification = container.getComponent(InternalTopicSpecificationFactoryImpl.class)
            .newInternalTopicSpecification(TopicType.STRING, Map.of());
        final UniversalTopic old = topics.addTopicAsync("p", OperationType.APPLICATION, specification,
            Unconstrained.get(), string("old")).toCompletableFuture().get().getFirst();
        // The removal runs on a pool thread, because its multiplexer call blocks.
        final CompletableFuture<Boolean> removed = CompletableFuture.supplyAsync(
            () -> topics.removeTopicAsync(old, OperationType.APPLICATION).toCompletableFuture().join());
        // From here the old topic is out of the tree and its removal is held inside the
        // multiplexers.
        removing.await();
        // Another session adds a topic at the path: it completes, or waits for the removal
        final CompletableFuture<UniversalTopic> added = new CompletableFuture<>();
        // An add at the same path, on its own thread, so it can block on whatever the removal
        // holds.
        final Thread adder = new Thread(() -> added.complete(topics.addTopicAsync("p", OperationType.APPLICATION,
            specification, Unconstrained.get(), string("new")).toCompletableFuture().join().getFirst()));
        adder.start();
        // Spins until the adder blocks or finishes; either way the order checked below must hold.
        while (adder.isAlive() && adder.getState() != Thread.State.BLOCKED) {
            Thread.onSpinWait();
        }
        // Lets the multiplexers finish taking the removal.
        told.countDown();
        assertEquals(Boolean.TRUE, removed.get(10, TimeUnit.SECONDS));
        // The removal reaches the multiplexers before the topic added after it.
        assertEquals(
            List.of("add " + old.getTopicId(), "remove " + old.getTopicId(), "add " + added.get(10, TimeUnit.SECONDS).getTopicId()),
            published);
    }

    @Test
    void aTopicWhoseRemovalBeganBeforeItsPublicationIsNotPublishedAfterItsRemoval() throws Exception {
        final List<String> published = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch adding = new CountDownLatch(1);
        final CountDownLatch logged = new CountDownLatch(1);
        // Only the first add pauses; later adds to the stub go straight through.
        final AtomicBoolean first = new AtomicBoolean(true);
        // The first add waits in the file logger once its topic is in the tree
        final MutablePicoContainer container = topicManager(stub(FileLogger.class, Map.of("addTopicAsync",
            (Stubs.Answer) a -> {
                if (first.getAndSet(false)) {
                    adding.countDown();
                    logged.await();
                }
                return CompletableFuture.completedFuture(null);
            })), recording(published, null));
        final TopicManagerImpl topics = container.getComponent(TopicManagerImpl.class);
        final TopicSpecification specification = container.getComponent(InternalTopicSpecificationFactoryImpl.class)
            .newInternalTopicSpecification(TopicType.STRING, Map.of());
        // The add runs on a pool thread, because it blocks until logged is opened.
        final CompletableFuture<UniversalTopic> added = CompletableFuture.supplyAsync(() -> topics.addTopicAsync("p",
            OperationType.APPLICATION, specification, Unconstrained.get(), string("A1"))
            .toCompletableFuture().join().getFirst());
        // From here the topic is in the tree but not yet published to the multiplexers.
        adding.await();
        // Another session removes the topic it finds in the tree, and a third adds one at the path afterwards
        final Topic removed = container.getComponent(TopicTreeImpl.class).findTopic("p");
        // The topic in the tree is removed before the add that made it has published it.
        assertEquals(1, topics.removeNonReplicatedNonReferenceTopics(List.of(removed), OperationType.APPLICATION));
        logged.countDown();
        // The paused add still returns its topic, which is the one removed meanwhile.
        assertEquals(removed, added.get(10, TimeUnit.SECONDS));
        // A later add at the path, whose topic the multiplexers must receive.
        final UniversalTopic next = topics.addTopicAsync("p", OperationType.APPLICATION, specification,
            Unconstrained.get(), string("A2")).toCompletableFuture().get().getFirst();
        // The multiplexers are told of the removal and never have the removed topic
        assertEquals(List.of("remove " + removed.getTopicId(), "add " + next.getTopicId()), published);
    }

    @Test
    void aTopicAddedAtThePathOfARemovedTopicAfterTheTopicThatTookItsPlaceIsPublishedAfterItsRemoval() throws Exception {
        final List<String> published = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch removing = new CountDownLatch(1);
        final CountDownLatch logged = new CountDownLatch(1);
        final AtomicBoolean first = new AtomicBoolean(true);
        // Holds a one-off action for the tree's sessionPathsFor call; null means no action.
        final AtomicReference<Runnable> onPath = new AtomicReference<>();
        // The first removal waits in the file logger once it has marked its topic removed; the tree asks for
        // the session paths of a path once a topic is bound to it
        final MutablePicoContainer container = topicManager(stub(FileLogger.class, Map.of("removeNonReplicatedTopics",
            (Stubs.Answer) a -> {
                if (first.getAndSet(false)) {
                    removing.countDown();
                    logged.await();
                }
                return null;
            })), recording(published, null), stub(BranchMappingQuery.class, Map.of("sessionPathsFor", (Stubs.Answer) a -> {
                final Runnable r = onPath.get();
                if (r != null) {
                    r.run();
                }
                return null;
            })));
        final TopicManagerImpl topics = container.getComponent(TopicManagerImpl.class);
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        final TopicSpecification specification = container.getComponent(InternalTopicSpecificationFactoryImpl.class)
            .newInternalTopicSpecification(TopicType.STRING, Map.of());
        final UniversalTopic old = topics.addTopicAsync("p", OperationType.APPLICATION, specification,
            Unconstrained.get(), string("A1")).toCompletableFuture().get().getFirst();
        // The removal runs on a pool thread, because it blocks until logged is opened.
        final CompletableFuture<Integer> removed = CompletableFuture.supplyAsync(
            () -> topics.removeNonReplicatedNonReferenceTopics(List.of(old), OperationType.APPLICATION));
        // From here A1 is marked removed but its removal has not finished.
        removing.await();
        // Once an add has bound its topic in place of the removed one, another session removes that topic and a
        // third adds one at the path, before the add goes on
        final AtomicReference<UniversalTopic> third = new AtomicReference<>();
        onPath.set(() -> {
            final Topic held = tree.findTopic("p");
            // Acts only when a topic other than A1 is bound. Taking onPath out first makes the
            // action run once, so the nested add below, which also binds a topic, does not set it
            // off again.
            if (held != null && held != old && onPath.getAndSet(null) != null) {
                // Removes the topic the A2 add has just bound, while that add is still inside the
                // tree's call.
                assertEquals(1, topics.removeNonReplicatedNonReferenceTopics(List.of(held), OperationType.APPLICATION));
                // A third add at the path, made before the A2 add goes on.
                third.set(topics.addTopicAsync("p", OperationType.APPLICATION, specification, Unconstrained.get(),
                    string("A3")).toCompletableFuture().join().getFirst());
            }
        });
        // The A2 add binds its topic, which sets off the action above before the add returns.
        final UniversalTopic added = topics.addTopicAsync("p", OperationType.APPLICATION, specification,
            Unconstrained.get(), string("A2")).toCompletableFuture().get(10, TimeUnit.SECONDS).getFirst();
        // Lets A1's removal finish.
        logged.countDown();
        // A1's removal still reports one topic removed.
        assertEquals(1, removed.get(10, TimeUnit.SECONDS));
        // The multiplexers never have two topics of the path: the removed topic goes before the third comes
        assertEquals(List.of("add " + old.getTopicId(), "remove " + old.getTopicId(), "remove " + added.getTopicId(),
            "add " + third.get().getTopicId()), published);
    }

    @Test
    void theInitialValueOfATopicThatDoesNotRetainItsValueReachesItsSubscribersBeforeItsRemoval() throws Exception {
        final List<String> published = Collections.synchronizedList(new ArrayList<>());
        // Set once the container is built, so the stub below can reach the manager.
        final AtomicReference<TopicManagerImpl> topics = new AtomicReference<>();
        final AtomicReference<Thread> remover = new AtomicReference<>();
        final ServerMultiplexerState state = stub(ServerMultiplexerState.class, Map.of(
            // Another session removes the topic as the multiplexers take it
            "addTopic", (Stubs.Answer) a -> {
                final Topic topic = (Topic) a[0];
                remover.set(new Thread(() ->
                    topics.get().removeNonReplicatedNonReferenceTopics(List.of(topic), OperationType.APPLICATION)));
                remover.get().start();
                // The answer is the list's add result, which the stub returns as the call's
                // result.
                return published.add("add " + topic.getTopicId());
            },
            "removeTopic", (Stubs.Answer) a -> published.add("remove " + ((Topic) a[0]).getTopicId()),
            // The initial value comes after the removal unless the removal waits for a lock that the add holds
            "publishValueStateless", (Stubs.Answer) a -> {
                // Waits until either the removal has already been recorded (two entries) or the
                // remover is blocked on a lock that this thread owns. ThreadMXBean reports the id
                // of the thread owning the lock another thread waits for.
                while (published.size() < 2 && ManagementFactory.getThreadMXBean().getThreadInfo(remover.get().getId())
                    .getLockOwnerId() != Thread.currentThread().getId()) {
                    Thread.onSpinWait();
                }
                // The initial value is recorded only after that wait, so it comes before the
                // removal only if the removal waits for the add's lock.
                return published.add("value " + dataTypes.string().readValue((IBytes) a[1]));
            }));
        final MutablePicoContainer container = topicManager(NullFileLogger.class, stub(MultiplexerManager.class,
            Map.of("broadcast", (Stubs.Answer) a -> { ((BroadcastMultiplexerEvent) a[0]).handleEvent(state); return null; })));
        topics.set(container.getComponent(TopicManagerImpl.class));
        // DONT_RETAIN_VALUE makes the initial value go out through the stateless publish.
        final UniversalTopic topic = topics.get().addTopicAsync("p", OperationType.APPLICATION,
            container.getComponent(InternalTopicSpecificationFactoryImpl.class).newInternalTopicSpecification(
                TopicType.STRING, Map.of("DONT_RETAIN_VALUE", "true")), Unconstrained.get(), string("v"))
            .toCompletableFuture().get(10, TimeUnit.SECONDS).getFirst();
        // Waits up to ten seconds for the remover, so its removal is recorded before the check.
        remover.get().join(10_000);
        // The initial value reaches subscribers between the add and the removal.
        assertEquals(List.of("add " + topic.getTopicId(), "value v", "remove " + topic.getTopicId()), published);
    }

    @Test
    void aTopicSetBetweenItsAddToTheTreeAndItsPublicationIsPublishedWithTheValueSet() throws Exception {
        final List<String> published = Collections.synchronizedList(new ArrayList<>());
        final ServerMultiplexerState state = stub(ServerMultiplexerState.class, Map.of(
            "addTopic", (Stubs.Answer) a -> published.add("add " + dataTypes.string().readValue(((LoadMessageFactory) a[4])
                .apply(stub(MessageMultiplexerTopic.class, Map.of("getTopicSpecification",
                    ((UniversalTopic) a[0]).getTopicSpecification()))).latestValue().valueOrDelta())),
            // The multiplexers publish a value of a topic that they have
            "publishValue", (Stubs.Answer) a -> !published.isEmpty() && published.add("value")));
        final CountDownLatch adding = new CountDownLatch(1);
        final CountDownLatch logged = new CountDownLatch(1);
        // The add waits in the file logger once the topic is in the tree
        final MutablePicoContainer container = topicManager(stub(FileLogger.class, Map.of("addTopicAsync",
            (Stubs.Answer) a -> { adding.countDown(); logged.await(); return CompletableFuture.completedFuture(null); })),
            stub(MultiplexerManager.class,
                Map.of("broadcast", (Stubs.Answer) a -> { ((BroadcastMultiplexerEvent) a[0]).handleEvent(state); return null; })));
        final TopicManagerImpl topics = container.getComponent(TopicManagerImpl.class);
        // The add runs on a pool thread, because it blocks until logged is opened.
        final CompletableFuture<?> added = CompletableFuture.runAsync(() -> topics.addTopicAsync("p",
            OperationType.APPLICATION, container.getComponent(InternalTopicSpecificationFactoryImpl.class)
                .newInternalTopicSpecification(TopicType.STRING, Map.of()), Unconstrained.get(), string("v0"))
            .toCompletableFuture().join());
        adding.await();
        // Another session's set finds the topic in the tree
        final CompletableFuture<Void> set = new CompletableFuture<>();
        // The updater is the container's, so it finds the paused topic in the same tree the
        // manager uses.
        container.getComponent(ConditionalUpdaterImpl.class)
            .set("p", TopicType.STRING, string("v1"), Unconstrained.get(), callback(set));
        // The set completes while the add is still paused.
        set.get(10, TimeUnit.SECONDS);
        logged.countDown();
        added.get(10, TimeUnit.SECONDS);
        // The topic was published carrying v1. The set's own publish came before the add, so it
        // was dropped and nothing else was recorded.
        assertEquals(List.of("add v1"), published);
    }

    /**
     * Multiplexers that record the topics added and removed (a topic they no longer have is not
     * removed again), running {@code beforeFirstRemoval} (if not null) before they take the first
     * removal.
     */
    private static MultiplexerManager recording(List<String> published, Callable<?> beforeFirstRemoval) {
        // true only when a callable is given, so a null beforeFirstRemoval is never called.
        final AtomicBoolean first = new AtomicBoolean(beforeFirstRemoval != null);
        final ServerMultiplexerState state = stub(ServerMultiplexerState.class, Map.of(
            "addTopic", (Stubs.Answer) a -> published.add("add " + ((Topic) a[0]).getTopicId()),
            "removeTopic", (Stubs.Answer) a -> {
                if (first.getAndSet(false)) {
                    beforeFirstRemoval.call();
                }
                final String removal = "remove " + ((Topic) a[0]).getTopicId();
                // A repeated removal of the same id is not recorded again, and its call returns
                // false.
                return !published.contains(removal) && published.add(removal);
            }));
        // Each broadcast runs at once against the recording state on the calling thread.
        return stub(MultiplexerManager.class,
            Map.of("broadcast", (Stubs.Answer) a -> { ((BroadcastMultiplexerEvent) a[0]).handleEvent(state); return null; }));
    }

    @Test
    void anAddAndSetOfATimeSeriesTopicBySessionCreatesItWithTheEvent() throws Exception {
        // With an empty multiplexer stub, publishes go nowhere; this test checks only events and
        // results.
        final MutablePicoContainer container = topicManager(NullFileLogger.class);
        final TopicManagerImpl topics = container.getComponent(TopicManagerImpl.class);
        final TopicSpecification specification = container.getComponent(InternalTopicSpecificationFactoryImpl.class)
            .newInternalTopicSpecification(TopicType.TIME_SERIES,
                Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string", "VALIDATE_VALUES", "true"));
        final AddAndSetTopicService addAndSet = new AddAndSetTopicService(topics,
            container.getComponent(TopicRemovalPolicyServicesImpl.class), container.getComponent(TopicTypeToDataType.class));
        final SessionDescription session = stub(SessionDescription.class, Map.of());
        final List<CompletableFuture<AddTopicResult>> added = List.of(new CompletableFuture<>(), new CompletableFuture<>());
        final CompletableFuture<UpdateStreamAddTopicResponse> stream = new CompletableFuture<>();
        try (CurrentPrincipal.RestoreAuthentication r =
                 CurrentPrincipal.withAuthenticatedPrincipal(new AuthenticatedPrincipalImpl("admin", Set.of()))) {
            // As the server takes a session's add and set, and an update stream's first value
            addAndSet.onRequest(session, new AddAndSetTopicRequest("ts", specification, string("e1"), Unconstrained.get()),
                callback(added.get(0)));
            // The second finds the topic (EXISTS), but its value is still appended as event 1.
            addAndSet.onRequest(session, new AddAndSetTopicRequest("ts", specification, string("e2"), Unconstrained.get()),
                callback(added.get(1)));
            // An update stream's add-and-set at its own path "s" creates that topic with e1 as its
            // only event.
            new StreamAddAndSetTopicService(topics, container.getComponent(TopicRemovalPolicyServicesImpl.class),
                container.getComponent(TopicTypeToDataType.class)).onRequest(session,
                new AddAndSetTopicRequest("s", specification, string("e1"), Unconstrained.get()), callback(stream));
        }
        assertEquals(AddTopicResult.CREATED, added.get(0).get());
        assertEquals(AddTopicResult.EXISTS, added.get(1).get());
        // The stream sends its later values whole, not as deltas to an event
        assertFalse(stream.get().isRetainsValue());
        assertEquals(List.of("0 admin e1", "1 admin e2"), events(container.getComponent(TopicTreeImpl.class).findTopic("ts")));
        assertEquals(List.of("0 admin e1"), events(container.getComponent(TopicTreeImpl.class).findTopic("s")));
    }

    @Test
    void anAddAndSetWhoseConstraintIsNotSatisfiedIsRefusedAsAnUnsatisfiedConstraint() throws Exception {
        // The topic manager is built with no topics, so nothing exists at path "c".
        final MutablePicoContainer container = topicManager(NullFileLogger.class);
        final TopicSpecification specification = container.getComponent(InternalTopicSpecificationFactoryImpl.class)
            .newInternalTopicSpecification(TopicType.STRING, Map.of());
        final CompletableFuture<ErrorReason> refused = new CompletableFuture<>();
        new AddAndSetTopicService(container.getComponent(TopicManagerImpl.class),
            container.getComponent(TopicRemovalPolicyServicesImpl.class), container.getComponent(TopicTypeToDataType.class))
            .onRequest(stub(SessionDescription.class, Map.of()), new AddAndSetTopicRequest("c", specification, string("v"),
                NoValueConstraint.get()), new CommandService.ServiceCallback<AddTopicResult>() {
                    public void respond(AddTopicResult response) { refused.complete(null); }
                    public void fail(ErrorReason errorReason, String description) { refused.complete(errorReason); }
                });
        // NoValueConstraint is not met here, and the reason given is UNSATISFIED_CONSTRAINT.
        assertEquals(ErrorReasonException.UNSATISFIED_CONSTRAINT, refused.get(10, TimeUnit.SECONDS));
    }

    @Test
    void aTopicThatDoesNotRetainItsValueGivesItsInitialValueToNoLaterSubscriber() throws Exception {
        final List<Object> published = new ArrayList<>();
        // The load messages are what a later subscriber would get; they are built by the load
        // message factory (a[4]) for a multiplexer topic stub that answers only its specification.
        final ServerMultiplexerState state = stub(ServerMultiplexerState.class, Map.of(
            "addTopic", (Stubs.Answer) a -> published.add(((LoadMessageFactory) a[4]).apply(
                stub(MessageMultiplexerTopic.class, Map.of("getTopicSpecification", ((UniversalTopic) a[0]).getTopicSpecification())))),
            "publishValueStateless", (Stubs.Answer) a -> published.add(a[1])));
        final MutablePicoContainer container = topicManager(NullFileLogger.class, stub(MultiplexerManager.class,
            Map.of("broadcast", (Stubs.Answer) a -> { ((BroadcastMultiplexerEvent) a[0]).handleEvent(state); return null; })));
        container.getComponent(TopicManagerImpl.class).addTopicAsync("d", OperationType.APPLICATION,
            container.getComponent(InternalTopicSpecificationFactoryImpl.class).newInternalTopicSpecification(
                TopicType.STRING, Map.of("DONT_RETAIN_VALUE", "true")), Unconstrained.get(), string("v0"))
            .toCompletableFuture().get();
        // Subscribers present at the add get the value; a later subscriber gets no load message
        assertEquals(List.of(TopicLoadMessages.NO_MESSAGES, string("v0")), published);
    }

    /** The topic manager and what it needs, with the file logger given (the recovery logger's). */
    private MutablePicoContainer topicManager(Object fileLogger) {
        return topicManager(fileLogger, stub(MultiplexerManager.class, Map.of()));
    }

    /**
     * Multiplexers default to an empty stub, whose every call returns null.
     */
    private MutablePicoContainer topicManager(Object fileLogger, MultiplexerManager multiplexers) {
        return topicManager(fileLogger, multiplexers, stub(BranchMappingQuery.class, Map.of()));
    }

    /**
     * Branch mappings default to an empty stub, so the tree's sessionPathsFor returns null.
     */
    private MutablePicoContainer topicManager(
        Object fileLogger, MultiplexerManager multiplexers, BranchMappingQuery branchMappings) {

        // With Caching, each component is built once and shared, so getComponent returns the same
        // tree, updater and specification factory the manager uses. Components added by class are
        // built by the container from the others. An empty stub returns null from every method,
        // while TopicViewEvaluation answers topicRemoved with an empty set.
        return new DefaultPicoContainer(new Caching())
            .addComponent(dataTypes)
            .addComponent(new WeakValueCache<>(30_000))
            .addComponent(stub(ServerThreadPools.class, Map.of()))
            .addComponent(new NoAuthorisation())
            .addComponent(stub(LicenceQuery.class, Map.of()))
            .addComponent(multiplexers)
            .addComponent(stub(TimeoutSupervisor.class, Map.of()))
            .addComponent(stub(TopicRemovalManager.class, Map.of()))
            .addComponent(stub(DelayStore.class, Map.of()))
            .addComponent(branchMappings)
            .addComponent(stub(TopicViewEvaluation.class, Map.of("topicRemoved", Set.of())))
            .addComponent(stub(TopicViewEvaluationContextFactory.class, Map.of()))
            .addComponent(stub(FileDiagnosticLogger.class, Map.of()))
            .addComponent(stub(SessionLockQueries.class, Map.of()))
            .addComponent(TopicMetricsImpl.class)
            .addComponent(TopicMetricCollectorIndexImpl.class)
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
            .addComponent(ConditionalUpdaterImpl.class)
            .addComponent(ReadinessConditionsImpl.class)
            .addComponent(fileLogger)
            .addComponent(FileRecoveryLogger.class)
            .addComponent(TopicContextImpl.class)
            .addComponent(TopicFactoryImpl.class)
            .addComponent(TopicManagerImpl.class);
    }

    @Test
    void aViewOfAStringTopicAsATimeSeriesAppendsAnEventOfEachValueByTheViewsPrincipal() throws Exception {
        // The view parser is added to the same container, so it shares the container's components.
        final MutablePicoContainer container = topicManager(NullFileLogger.class).addComponent(TopicViewParserImpl.class);
        final TopicManagerImpl topics = container.getComponent(TopicManagerImpl.class);
        final InternalTopicSpecificationFactoryImpl specifications =
            container.getComponent(InternalTopicSpecificationFactoryImpl.class);
        // The source topic at src/s/a starts with v0.
        topics.addTopicAsync("src/s/a", OperationType.APPLICATION,
            specifications.newInternalTopicSpecification(TopicType.STRING, Map.of()), Unconstrained.get(), string("v0"))
            .toCompletableFuture().get();
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        final TopicViewModel view;
        try (CurrentPrincipal.RestoreAuthentication r =
                 CurrentPrincipal.withAuthenticatedPrincipal(new AuthenticatedPrincipalImpl("admin", Set.of()))) {
            // The view is parsed under "admin", and its time series events are authored by that
            // principal.
            view = container.getComponent(TopicViewParserImpl.class).parse("vs", "map ?src/s// to vs/<path(2)> type time_series");
        }
        // As the view's chain gives the source's value unchanged to its time series topic, on adding it and on an update
        topics.addReferenceTopic("vs/a", (ReferenceSource) tree.findTopic("src/s/a"),
            specifications.newInternalTopicSpecification(TopicType.TIME_SERIES, Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string")),
            view, string("v0"));
        ((DerivedReferenceTopic) tree.findTopic("vs/a")).newValue(null, string("v1"));
        // Both events are authored by the view's principal, "admin".
        assertEquals(List.of("0 admin v0", "1 admin v1"), events(tree.findTopic("vs/a")));
    }

    @Test
    void aViewOfADerivedTimeSeriesViewGivesTheEventCountOfItsValueTopic() throws Exception {
        final MutablePicoContainer container = topicManager(NullFileLogger.class).addComponent(TopicViewParserImpl.class);
        final TopicManagerImpl topics = container.getComponent(TopicManagerImpl.class);
        final TopicViewParserImpl views = container.getComponent(TopicViewParserImpl.class);
        final TopicSpecification specification = container.getComponent(InternalTopicSpecificationFactoryImpl.class)
            .newInternalTopicSpecification(TopicType.TIME_SERIES, Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "json"));
        // firstEvent wraps the JSON value as the series' first event, so the source holds one
        // event.
        topics.addTopicAsync("s2/a", OperationType.APPLICATION, specification, Unconstrained.get(), TimeSeriesTopicImpl
            .firstEvent(IBytes.toIBytes(dataTypes.json().fromJsonString("{\"p\":0}").toByteArray())))
            .toCompletableFuture().get();
        final TopicTreeImpl tree = container.getComponent(TopicTreeImpl.class);
        final ReferenceSource source = (ReferenceSource) tree.findTopic("s2/a");
        final TopicViewModel w3 = views.parse("w3", "map ?s2// to w3/<path(1)> as <value(/p)>");
        // The w3 topic takes the source's latest event mapped by the view's "as <value(/p)>".
        topics.addReferenceTopic("w3/a", source, specification, w3,
            w3.getEvaluator().mapTimeSeriesValue(source.getRetainedBinaryValue()));
        final ReferenceSource derived = (ReferenceSource) tree.findTopic("w3/a");
        // w8 views a topic of the derived w3 view and is given w3/a's retained value.
        topics.addReferenceTopic("w8/a", derived, specification, views.parse("w8", "map ?w3// to w8/<path(1)>"),
            derived.getRetainedBinaryValue());

        // As a fetch with values or sizes reads it
        assertEquals(1, tree.findTopic("w8/a").getSizeInfo().valueCount());
    }

    @Test
    void anAddAndSetOfARestoredTimeSeriesTopicAppendsTheEventByTheSession() throws Exception {
        // The file logger writes a restored topic's mapping record later, on its own thread
        final MutablePicoContainer container = topicManager(stub(FileLogger.class, Map.of("addTopicAsync",
            (Stubs.Answer) a -> CompletableFuture.runAsync(() -> { }, CompletableFuture.delayedExecutor(50, TimeUnit.MILLISECONDS)))));
        final TopicManagerImpl topics = container.getComponent(TopicManagerImpl.class);
        final TopicSpecification specification = container.getComponent(InternalTopicSpecificationFactoryImpl.class)
            .newInternalTopicSpecification(TopicType.TIME_SERIES, Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string"));
        final CompletableFuture<AddTopicResult> added = new CompletableFuture<>();
        try (CurrentPrincipal.RestoreAuthentication r =
                 CurrentPrincipal.withAuthenticatedPrincipal(new AuthenticatedPrincipalImpl("admin", Set.of()))) {
            // As persistence restores the topic with its event at start
            topics.addTopicAsync("ts", OperationType.FILE_RECOVERY, specification, Unconstrained.get(),
                TimeSeriesTopicImpl.firstEvent(string("e0"))).toCompletableFuture().get();
            new AddAndSetTopicService(topics, container.getComponent(TopicRemovalPolicyServicesImpl.class),
                container.getComponent(TopicTypeToDataType.class)).onRequest(stub(SessionDescription.class, Map.of()),
                new AddAndSetTopicRequest("ts", specification, string("e1"), Unconstrained.get()), callback(added));
        }
        // The topic already exists, so the add-and-set answers EXISTS.
        assertEquals(AddTopicResult.EXISTS, added.get());
        // Its value is still appended, as event 1 by "admin".
        assertEquals(List.of("0 admin e0", "1 admin e1"), events(container.getComponent(TopicTreeImpl.class).findTopic("ts")));
    }

    @Test
    void theEventsOfATimeSeriesTopicPromotedToTheClusterGoInSequenceOrder() throws Exception {
        final TimeSeriesTopicImpl topic =
            (TimeSeriesTopicImpl) topic(TopicType.TIME_SERIES, Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string"));
        topic.append("admin", dataTypes.string(), string("e0"));
        topic.append("admin", dataTypes.string(), string("e1"));
        // Editing event 0 appends the edit as event 2.
        topic.edit("admin", dataTypes.string(), string("e0x"), 0, e -> { });
        // As TopicRecoveryLogger logs them to the partition log, which takes them in the order they were appended
        assertEquals(List.of(0L, 1L, 2L), topic.allEvents()
            .map(e -> TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE.readValue(e).sequence()).collect(Collectors.toList()));
    }

    @Test
    void theEventsOfATimeSeriesTopicPromotedToTheClusterKeepAnEditOfAnEventNoLongerRetained() throws Exception {
        // "limit 3" retains at most three events.
        final TimeSeriesTopicImpl topic = (TimeSeriesTopicImpl) topic(TopicType.TIME_SERIES,
            Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string", "TIME_SERIES_RETAINED_RANGE", "limit 3"));
        topic.append("admin", dataTypes.string(), string("e0"));
        topic.append("admin", dataTypes.string(), string("e1"));
        topic.edit("admin", dataTypes.string(), string("e0x"), 0, e -> { });
        // Events 0 to 3, with 2 the edit of 0: four in all, so event 0 drops out.
        topic.append("admin", dataTypes.string(), string("e3"));
        // Event 0 has gone, its edit 2 is retained: the partition log takes a gap in the sequences as a new series
        assertEquals(List.of(1L, 2L, 3L), topic.allEvents()
            .map(e -> TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE.readValue(e).sequence()).collect(Collectors.toList()));
    }

    @Test
    void theEventsOfATimeSeriesTopicRetainingNoEventsPromotedToTheClusterAreItsLatestEvent() throws Exception {
        // "limit 0" retains no events, only the latest.
        final TimeSeriesTopicImpl topic = (TimeSeriesTopicImpl) topic(TopicType.TIME_SERIES,
            Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string", "TIME_SERIES_RETAINED_RANGE", "limit 0"));
        topic.append("admin", dataTypes.string(), string("e0"));
        topic.append("admin", dataTypes.string(), string("e1"));
        // The partition log takes the topic's value and its next sequence from it
        assertEquals(List.of(topic.getRetainedBinaryValue()), topic.allEvents().collect(Collectors.toList()));
        // e1 is the second append, so its sequence is 1.
        assertEquals(1L, TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE.readValue(topic.allEvents().findFirst().get())
            .sequence());
    }

    @Test
    void aPartitionsClusterRecoveryStoresAndPublishesOnlyTheEventsATimeSeriesTopicDoesNotHold() throws Exception {
        final TimeSeriesTopicImpl topic =
            (TimeSeriesTopicImpl) topic(TopicType.TIME_SERIES, Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string"));
        topic.append("admin", dataTypes.string(), string("e0"));
        topic.append("admin", dataTypes.string(), string("e1"));
        // Event 2 is the edit of event 0.
        topic.edit("admin", dataTypes.string(), string("e0x"), 0, e -> { });
        // The member that gains the topic's partition holds its events as a replica, and the partition's log one more
        topic.assertAndSetState(TopicState.APPLICATION, TopicState.CLUSTER);
        // Sequence 3 follows the three events the topic holds.
        final TimeSeries.EventMetadata next = new EventMetadataImpl(3, System.currentTimeMillis(), "admin");
        // The log holds the topic's own events plus one event, e3, that it does not hold.
        final List<IBytes> log = Stream.concat(topic.allEvents(), Stream.of(IBytes.toIBytes(
            TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE.toBytes(EventImpl.createEvent(next, next, string("e3"))))))
            .collect(Collectors.toList());
        // Clears the entries made while the events were appended, so only the replay's entries
        // stay.
        kinds.clear();

        // As the partition's recovery replays its log onto the topic
        for (IBytes event : log) {
            // Each event is replayed in log order, and each waits for the one before it to
            // complete.
            topic.updateAsync(OperationType.CLUSTER_RECOVERY, event).toCompletableFuture().get();
        }
        // Only e3 is stored and published; the three events already held give no entry.
        assertEquals(List.of("onUpdate", "delta"), kinds);
        // The query lists edit 2 beside event 0, the event it edits, ahead of event 1.
        assertEquals(List.of("0 admin e0", "2 admin e0x", "1 admin e1", "3 admin e3"), events(topic));
    }

    @Test
    void anEventThatAReplicaHoldsSentAgainByTheOwnersStreamIsNeitherStoredNorPublished() throws Exception {
        final TimeSeriesTopicImpl topic =
            (TimeSeriesTopicImpl) topic(TopicType.TIME_SERIES, Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string"));
        topic.append("admin", dataTypes.string(), string("e0"));
        topic.append("admin", dataTypes.string(), string("e1"));
        final IBytes first = topic.allEvents().findFirst().get();
        // The latest event, which should stay the retained value.
        final IBytes latest = topic.getRetainedBinaryValue();
        // A replica: the owner, coming back, sends the events of the series it replays from the partition's log
        topic.assertAndSetState(TopicState.APPLICATION, TopicState.REPLICA);
        kinds.clear();

        // Event 0, which the replica already holds, sent again.
        topic.updateAsync(OperationType.REPLICA, first).toCompletableFuture().get();
        // Nothing was stored, published or passed to the removal monitor.
        assertEquals(List.of(), kinds);
        assertEquals(latest, topic.getRetainedBinaryValue());
        assertEquals(List.of("0 admin e0", "1 admin e1"), events(topic));
        // Its update from the stream is logged: the partition's recovery does not take its value for a stale one
        assertEquals(TopicState.REPLICA_UPDATED, topic.getTopicState());
    }

    @Test
    void aValuesOnlyTimeSeriesRetainingNoEventsGivenItsLatestEventAgainByTheOwnersStreamPublishesNothing()
        throws Exception {
        final TimeSeriesTopicImpl topic = (TimeSeriesTopicImpl) topic(TopicType.TIME_SERIES,
            Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string", "PUBLISH_VALUES_ONLY", "true",
                "TIME_SERIES_RETAINED_RANGE", "limit 0"));
        // With "limit 0", the topic's value is its only event.
        topic.append("admin", dataTypes.string(), string("e0"));
        // A replica: the owner, coming back, sends the latest event, all that the partition's log holds of it
        topic.assertAndSetState(TopicState.APPLICATION, TopicState.REPLICA);
        kinds.clear();

        // Its own latest event sent back to it gives no entry, neither an update nor a publish.
        topic.updateAsync(OperationType.REPLICA, topic.getRetainedBinaryValue()).toCompletableFuture().get();
        assertEquals(List.of(), kinds);
    }

    @Test
    void anAppendWaitingForTheLockOfTheTopicWhileAnotherSessionAppendsIsNotRefusedForItsTime() throws Exception {
        // Appends without a given timestamp are stamped by the topic.
        final TimeSeriesTopic topic =
            (TimeSeriesTopic) topic(TopicType.TIME_SERIES, Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string"));
        final CompletableFuture<TimeSeries.EventMetadata> waiting = new CompletableFuture<>();
        // One session's append waits for the topic's lock while another session's append, a millisecond later, takes it
        synchronized (topic.lock()) {
            final Thread appender = new Thread(() -> topic.append("admin", dataTypes.string(), string("e1"))
                .whenComplete((m, e) -> { if (e == null) { waiting.complete(m); } else { waiting.completeExceptionally(e); } }));
            appender.start();
            // Spins until the appender is BLOCKED on a monitor, or has finished.
            while (appender.isAlive() && appender.getState() != Thread.State.BLOCKED) {
                Thread.onSpinWait();
            }
            final long now = System.currentTimeMillis();
            // Spins until the clock moves on, so e2 is stamped at least a millisecond after the
            // waiting append began.
            while (System.currentTimeMillis() == now) {
                Thread.onSpinWait();
            }
            // e2 goes through while e1 waits, so e2 takes sequence 0.
            topic.append("admin", dataTypes.string(), string("e2"));
        }
        // The waiting append is not refused for being earlier than e2; it follows with sequence 1.
        assertEquals(1, waiting.get(10, TimeUnit.SECONDS).sequence());
    }

    @Test
    void theLoadMessagesOfAnEventHoldNoLaterEvent() throws Exception {
        final TimeSeriesTopic topic =
            (TimeSeriesTopic) topic(TopicType.TIME_SERIES, Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string"));
        topic.append("admin", dataTypes.string(), string("e1"));
        // The first event, taken while it is the latest.
        final IBytes first = topic.getRetainedBinaryValue();
        // The multiplexers take the topic with its first event after the second is stored
        topic.append("admin", dataTypes.string(), string("e2"));
        final List<TopicMessageSource> messages = new ArrayList<>();
        // The factory is built for the first event and applied to a stub that answers only the
        // specification; the subscription-scope messages are collected.
        topic.createLoadMessageFactory(first)
            .apply(stub(MessageMultiplexerTopic.class, Map.of("getTopicSpecification", topic.getTopicSpecification())))
            .forEach(TopicLoadMessages.Scope.SUBSCRIPTION_MESSAGES, messages::add);
        // The second event goes to subscribers with its own update, not in the load too
        assertEquals(1, messages.size());
    }

    @Test
    void theLoadMessagesOfATimeSeriesWithAnEditEndWithTheLatestEvent() throws Exception {
        final TimeSeriesTopic topic = (TimeSeriesTopic) topic(TopicType.TIME_SERIES,
            Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string", "PUBLISH_VALUES_ONLY", "true",
                "TIME_SERIES_RETAINED_RANGE", "limit 4"));
        topic.append("admin", dataTypes.string(), string("e0"));
        topic.append("admin", dataTypes.string(), string("e1"));
        topic.append("admin", dataTypes.string(), string("e2"));
        // The edit of event 1 is event 3.
        topic.edit("admin", dataTypes.string(), string("e1x"), 1, e -> { });
        // An edit whose event then falls out of the retained range
        topic.edit("admin", dataTypes.string(), string("e0x"), 0, e -> { });
        // Five events in all, sequences 0 to 4. "limit 4" drops event 0.
        final List<Long> sequences = new ArrayList<>();
        topic.createLoadMessageFactory(topic.getRetainedBinaryValue())
            .apply(stub(MessageMultiplexerTopic.class, Map.of("getTopicSpecification", topic.getTopicSpecification())))
            .forEach(TopicLoadMessages.Scope.SUBSCRIPTION_MESSAGES, m -> sequences.add(TimeSeriesTopicImpl
                .IBYTES_EVENT_DATA_TYPE.readValue(IBytes.toIBytes(m.valueOrDelta())).sequence()));
        // A subscriber's value is the topic's latest event (the last edit), which later deltas apply to
        assertEquals(List.of(2L, 3L, 4L), sequences);
    }

    @Test
    void anEditAfterAnEventTimestampedLaterIsRefusedAndTheEventsAreKept() throws Exception {
        final TimeSeriesTopic topic =
            (TimeSeriesTopic) topic(TopicType.TIME_SERIES, Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string"));
        topic.append("admin", dataTypes.string(), string("e0"));
        // e1 is stamped 3,600,000 ms (one hour) ahead, so an edit stamped now would be earlier
        // than it.
        topic.append("admin", dataTypes.string(), string("e1"), System.currentTimeMillis() + 3_600_000L);
        // The edit would be timestamped now, before the latest event, as an append without a timestamp
        final CompletableFuture<?> edit =
            topic.edit("admin", dataTypes.string(), string("e0x"), 0, e -> { }).toCompletableFuture();
        // The future fails, and its cause is an IllegalArgumentException.
        assertEquals(IllegalArgumentException.class, assertThrows(ExecutionException.class, edit::get).getCause().getClass());
        // An append stamped after e1 is still accepted.
        topic.append("admin", dataTypes.string(), string("e2"), System.currentTimeMillis() + 3_600_001L);
        // The refused edit took no sequence, so e2 is 2, and e0 and e1 are unchanged.
        assertEquals(List.of("0 admin e0", "1 admin e1", "2 admin e2"), events(topic));
    }

    @Test
    void anEventAppendedButNotYetLoggedCanBeEdited() throws Exception {
        // As the partition log of a replicated topic, which commits each event once it is logged
        final List<Runnable> logged = new ArrayList<>();
        final TimeSeriesTopic topic = (TimeSeriesTopic) topic(TopicType.TIME_SERIES,
            Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string"), stub(RecoveryLogger.class, Map.of("updateValueAsync",
                (Stubs.Answer) a -> CompletableFuture.runAsync((Runnable) a[3], logged::add))));
        // e0 is appended, but its commit is still queued.
        topic.append("admin", dataTypes.string(), string("e0"));
        // The edit is made while event 0 is not yet committed.
        final CompletableFuture<TimeSeries.EventMetadata> edit =
            topic.edit("admin", dataTypes.string(), string("e0x"), 0, e -> { }).toCompletableFuture();
        // Runs the queued commits in order, which lets both futures complete.
        logged.forEach(Runnable::run);
        // The edit is accepted and is event 1.
        assertEquals(1L, edit.get().sequence());
        assertEquals(List.of("0 admin e0", "1 admin e0x"), events(topic));
    }

    /**
     * Reads every event of a time series and decodes its value as a string. Events with values of
     * other types cannot be read this way.
     */
    private List<String> events(Object topic) {
        return ((TimeSeriesQueryable) topic).query(RangeQueryParameters.ENTIRE_RANGE).getEvents().stream()
            .map(e -> e.sequence() + " " + e.author() + " " + dataTypes.string().readValue(e.value()))
            .collect(Collectors.toList());
    }

    @Test
    void aTimeSeriesTopicThatValidatesValuesRefusesAnInvalidEventValue() throws Exception {
        // A JSON event time series that checks each event value before appending it.
        final TimeSeriesTopic topic = (TimeSeriesTopic) topic(TopicType.TIME_SERIES,
            Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "json", "VALIDATE_VALUES", "true"));
        final IBytes valid = IBytes.toIBytes(dataTypes.json().fromJsonString("{\"a\":1}").toByteArray());
        topic.append("admin", dataTypes.json(), valid);

        // Not CBOR: an array that is never closed
        final CompletableFuture<?> append = topic
            .append("admin", dataTypes.json(), IBytes.toIBytes(new byte[] {(byte) 0x9f, 0x01}))
            .toCompletableFuture();
        final ExecutionException failure = assertThrows(ExecutionException.class, append::get);
        // The append fails with InvalidDataException itself, not a wrapped cause.
        assertEquals(InvalidDataException.class, failure.getCause().getClass());

        // A refused event takes no sequence: the next follows on and the first is kept
        topic.append("admin", dataTypes.json(), valid);
        // Sequences 0 and 1: the refused event took no sequence in between.
        assertEquals(List.of(0L, 1L), topic.query(RangeQueryParameters.ENTIRE_RANGE).getEvents().stream()
            .map(e -> e.sequence()).collect(Collectors.toList()));
    }

    /**
     * Encodes a string value in the form string topics and string event series expect.
     */
    private IBytes string(String value) {
        return IBytes.toIBytes(dataTypes.string().toBytes(value).toByteArray());
    }

    /**
     * Turns a service callback into a future. A failure becomes an IllegalStateException whose
     * message is "reason: description", which is the text some tests compare.
     */
    private static <T> CommandService.ServiceCallback<T> callback(CompletableFuture<T> result) {
        return new CommandService.ServiceCallback<T>() {
            public void respond(T response) { result.complete(response); }
            public void fail(ErrorReason errorReason, String description) {
                result.completeExceptionally(new IllegalStateException(errorReason + ": " + description));
            }
        };
    }
}
