/*
 * Tests how ServerMultiplexerStateImpl tracks topics, using real topics from TopicFactoryImpl and
 * leaving most collaborators null. One test adds a topic while no session is registered and
 * expects a multiplexer topic for it. The other replays a late ordering. A session selecting v/ is
 * registered, and the source p/a is added and removed. Its reference topic v/a is added
 * afterwards, and the session unregisters before the reference is removed. The subscriber stub
 * records every topic handed to onSubscribe, and that list must stay empty.
 */
package com.dortaria.diffusion.multiplexer.server;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dortaria.diffusion.Stubs;
import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicContextImpl;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.cbor.index.CborIndexCacheImpl;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.sender.OneWayServiceLocatorImpl;
import com.dortaria.diffusion.data.InternalTopicSpecificationFactoryImpl;
import com.dortaria.diffusion.data.TopicFactoryImpl;
import com.dortaria.diffusion.data.UniversalTopic;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.json.JSONPatcherImpl;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.multiplexer.impl.LoggingMultiplexerReporter;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.server.subscription.SubscriptionFilter;
import com.dortaria.diffusion.multiplexer.server.subscription.SubscriptionFilters;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsImpl;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParserImpl;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;
import com.dortaria.diffusion.topics.views.TopicViewParserImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The state of a multiplexer takes the topics that are added, and subscribes the sessions that select them.
 */
class ServerMultiplexerStateImplTest {

    @Test
    void aMultiplexerWithoutSessionsTakesAnAddedTopic() throws Exception {
        final DataTypes dataTypes = new DataTypesImpl();
        final InternalTopicSpecificationFactoryImpl specifications =
            new InternalTopicSpecificationFactoryImpl(dataTypes, new TopicTypeToDataType(dataTypes));
        // The false after the state is the same removed flag that FilePersistenceManagerImplTest
        // sets from its prefix, so topic 1 at p/a starts live.
        final UniversalTopic topic = new TopicFactoryImpl(
            new TopicContextImpl(null, null, null, null, null, null), new TimeSeriesRangeParserImpl(), specifications)
            .newTopic(1, "p/a", TopicState.initialTopicState(OperationType.APPLICATION, TopicType.STRING, false),
                false, specifications.newInternalTopicSpecification(TopicType.STRING, Map.of()),
                TopicRemovalMonitor.NULL_TOPIC_REMOVAL_MONITOR);
        final ServerMultiplexerStateImpl state = new ServerMultiplexerStateImpl(
            "Client Multiplexer 1",
            new MultiplexerRecorder(LoggingMultiplexerReporter.INSTANCE, 1000),
            null, new OneWayServiceLocatorImpl(null), null, null, null, null);

        state.addTopic(topic, new TopicMetricsImpl(), null, Replicate.UNREPLICATED);

        // A non-null result shows the state made its own entry for the topic even with no session
        // to subscribe it.
        assertNotNull(state.getMultiplexerTopic(topic));
    }

    @Test
    void aReferenceTopicPublishedAfterItsSourceHasLeftTakesNoSubscriber() throws Exception {
        final DataTypes dataTypes = new DataTypesImpl();
        final InternalTopicSpecificationFactoryImpl specifications =
            new InternalTopicSpecificationFactoryImpl(dataTypes, new TopicTypeToDataType(dataTypes));
        final TopicFactoryImpl factory = new TopicFactoryImpl(
            new TopicContextImpl(null, null, null, null, null, null), new TimeSeriesRangeParserImpl(), specifications);
        final UniversalTopic source = factory.newTopic(1, "p/a",
            TopicState.initialTopicState(OperationType.APPLICATION, TopicType.STRING, false), false,
            specifications.newInternalTopicSpecification(TopicType.STRING, Map.of()),
            TopicRemovalMonitor.NULL_TOPIC_REMOVAL_MONITOR);
        // Reference topic 2 at v/a is built over the source topic and the parsed view, and reuses
        // the source's own specification.
        final Topic reference = factory.newReferenceTopic(2, "v/a", source, TopicState.REFERENCE,
            source.getTopicSpecification(), new TopicViewParserImpl(
                new ServerTopicSelectorParserImpl(new SimpleCache<>()), new TimeSeriesRangeParserImpl(), dataTypes,
                new JSONPatcherImpl(new CborIndexCacheImpl(), dataTypes)).parse("v", "map ?p// to v/<path(1)>"));
        // The filters stub answers getSelectedSubscriptionFilter with an empty filter stub, so
        // session selection has a filter to consult; the other collaborators stay null.
        final ServerMultiplexerStateImpl state = new ServerMultiplexerStateImpl(
            "Client Multiplexer 1",
            new MultiplexerRecorder(LoggingMultiplexerReporter.INSTANCE, 1000),
            null, new OneWayServiceLocatorImpl(null),
            stub(SubscriptionFilters.class,
                Map.of("getSelectedSubscriptionFilter", stub(SubscriptionFilter.class, Map.of()))),
            null, null, null);
        // A session that selects ?v//
        final AtomicInteger identity = new AtomicInteger(-1);
        final List<MessageMultiplexerTopic> subscribed = new ArrayList<>();
        // getIdentity reads the holder at call time, so it reports -1 until register's result is
        // stored; each onSubscribe call adds its second argument, the topic, to the list.
        final SubscriberMultiplexerState subscriber = stub(SubscriberMultiplexerState.class, Map.of(
            "getIdentity", (Stubs.Answer) args -> identity.get(),
            "onSubscribe", (Stubs.Answer) args -> subscribed.add((MessageMultiplexerTopic) args[1])));
        // register hands back the identity that the stub then reports and that unregister later
        // takes.
        identity.set(state.register(subscriber));
        state.addToSelectionIndex(subscriber, "v/");

        // The source's removal is told under the tree's lock, and may come before the reference topic
        // that a view gave the source, which is published after the tree's lock is released
        state.addTopic(source, new TopicMetricsImpl(), null, Replicate.UNREPLICATED);
        // Adding and then removing the source before its reference arrives is the ordering under
        // test.
        state.removeTopic(source, null);
        state.addReferenceTopic(reference, source, new TopicMetricsImpl(), null);
        // The session closes before the reference topic's removal comes
        state.unregister(identity.get());
        // Flushing sits between unregister and the reference's removal, keeping the order the
        // comment above describes.
        state.flushUnregistrations();
        state.removeTopic(reference, null);

        // p/a lies outside the selected v/, and the reference arrives after its source has gone,
        // so neither topic may reach onSubscribe.
        assertEquals(List.of(), subscribed);
    }
}
