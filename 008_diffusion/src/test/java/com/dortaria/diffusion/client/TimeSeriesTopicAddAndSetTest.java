/*
 * Exercises the client's handling of time series topics whose event value type is string, as set
 * in the shared specification. The first test replaces the add-and-set service with a stub that
 * records each AddAndSetTopicRequest. It checks that both TopicsImpl.addAndSet and an update
 * stream built from the specification send that specification with the string-encoded first value.
 * The second test routes subscriptions and values for a string series and an int64 series through
 * TopicRoutingImpl on its inbound pool, and checks that a String stream sees only the string
 * series. The third test gives TimeSeriesImpl a canned RangeQueryResult and checks that the raw
 * event values come back.
 */
package com.dortaria.diffusion.client;

import static com.dortaria.diffusion.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.Stubs.Answer;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.topics.TopicControl.AddTopicResult;
import com.dortaria.diffusion.client.features.impl.TimeSeriesImpl;
import com.dortaria.diffusion.client.features.impl.TopicsImpl;
import com.dortaria.diffusion.client.features.impl.update.stream.UpdateStreamBuilder;
import com.dortaria.diffusion.client.impl.ClientThreadPools;
import com.dortaria.diffusion.client.internal.routing.InternedTopicSpecifications;
import com.dortaria.diffusion.client.internal.routing.TopicRoutingImpl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * A session adds a time series topic with its first event value, by add and set and by an update
 * stream built from the specification: the value goes to the server with the specification.
 * A time series stream is given only the series whose events its class can read. A range query of
 * the default type gives the events of a series of any event value type.
 */
class TimeSeriesTopicAddAndSetTest {

    private final DataTypes dataTypes = Diffusion.dataTypes();
    /**
     * The event value type property makes this series carry string events, and the routing test
     * sets it against a second specification whose type is int64.
     */
    private final TopicSpecification specification = Diffusion.newTopicSpecification(TopicType.TIME_SERIES)
        .withProperty("TIME_SERIES_EVENT_VALUE_TYPE", "string");
    /**
     * Collects the requests from every stub that addAndSetService builds, so in the first test it
     * holds the requests from both add paths.
     */
    private final List<AddAndSetTopicRequest> sent = new ArrayList<>();

    @SuppressWarnings("rawtypes")
    private ServiceReference addAndSetService(CompletableFuture<?> response) {
        // Each call to sendCommand records its first argument and returns the given future
        // unchanged, which lets a test choose whether the command appears to complete.
        return stub(ServiceReference.class, Map.of("sendCommand", (Answer) args -> {
            sent.add((AddAndSetTopicRequest) args[0]);
            return response;
        }));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aTimeSeriesTopicIsAddedWithItsFirstEventValue() throws Exception {
        final TopicsImpl topics = new TopicsImpl(
            stub(Session.class, Map.of("getAttributes", stub(SessionAttributes.class, Map.of()))),
            stub(InternalSession.class, Map.of("getProtocolVersion", ProtocolVersion.CURRENT_VERSION, "getServiceLocator",
                stub(ServiceLocator.class, Map.of("obtainService",
                    addAndSetService(CompletableFuture.completedFuture(AddTopicResult.CREATED)))))),
            dataTypes, new TopicTypeToDataType(dataTypes), null, null);
        // The stub answers CREATED at once, and addAndSet must turn that into
        // TopicCreationResult.CREATED.
        assertEquals(TopicCreationResult.CREATED, topics.addAndSet("ts", specification, String.class, "e1").get());

        // This stub's future never completes, so the stream's set only has to send its request for
        // the check below to see it.
        new UpdateStreamBuilder(null, null, null, addAndSetService(new CompletableFuture<>()), null, null, null,
            new TopicTypeToDataType(dataTypes), dataTypes)
            .specification(specification).build("s", String.class).set("e1");

        // There is one request from addAndSet and one from the stream's first set.
        assertEquals(2, sent.size());
        for (AddAndSetTopicRequest request : sent) {
            assertEquals(specification, request.getTopicSpecification());
            // Each request's value is compared with the string data type's encoding of e1 wrapped
            // as IBytes, so both paths must send the plain encoded value.
            assertEquals(IBytes.toIBytes(dataTypes.string().toBytes("e1")), request.getValue());
        }
    }

    @Test
    void aTimeSeriesStreamIsGivenOnlyTheSeriesOfItsEventValueType() throws Exception {
        final ClientThreadPools pools = new ClientThreadPools();
        // The pools are started so that the inbound pool can run the routing task, and they are
        // stopped once the latch wait ends.
        pools.start();
        final TopicRoutingImpl routing = new TopicRoutingImpl(dataTypes, pools, new InternedTopicSpecifications());
        final List<String> seen = new ArrayList<>();
        // The stream selects the topics under ts and reads String events, so only ts/s, whose
        // event value type is string, should reach it.
        routing.addTimeSeriesStream(Diffusion.topicSelectors().parse("?ts//"), String.class,
            new Topics.ValueStream.Default<TimeSeries.Event<String>>() {
                @Override
                public void onSubscription(String path, TopicSpecification spec) {
                    seen.add(path);
                }

                @Override
                public void onValue(String path, TopicSpecification spec, TimeSeries.Event<String> old,
                    TimeSeries.Event<String> event) {
                    seen.add(path + "=" + event.value());
                }
            });
        final EventMetadataImpl metadata = new EventMetadataImpl(0, 0, "a");
        final CountDownLatch routed = new CountDownLatch(1);
        // The notifications run as one task on the inbound thread pool, with routing passed as the
        // first argument, and the latch releases the test thread when the task ends.
        pools.getInboundThreadPool().execute(routing, () -> {
            // Topic ids tie each later value to its subscription: 1 is the string series and 2 is
            // the int64 series.
            routing.notifySubscription(1, "ts/s", specification);
            routing.notifySubscription(2, "ts/i", Diffusion.newTopicSpecification(TopicType.TIME_SERIES)
                .withProperty("TIME_SERIES_EVENT_VALUE_TYPE", "int64"));
            // Each value is an event encoded with an event data type built over that series' own
            // value type, so id 2 carries an int64 event.
            routing.notifyValue(null, 1, IBytes.toIBytes(TimeSeriesEventDataType.create(dataTypes.string())
                .toBytes(EventImpl.createEvent(metadata, metadata, "e1"))));
            routing.notifyValue(null, 2, IBytes.toIBytes(TimeSeriesEventDataType.create(dataTypes.int64())
                .toBytes(EventImpl.createEvent(metadata, metadata, 1L))));
            routed.countDown();
        });
        // If the latch times out, the assertion below still runs and fails on whatever was seen.
        routed.await(5, TimeUnit.SECONDS);
        pools.stop();
        // The int64 series produces neither a subscription nor a value, so only the string series'
        // path and then its e1 event are seen.
        assertEquals(List.of("ts/s", "ts/s=e1"), seen);
    }

    @Test
    void aRangeQueryOfTheDefaultTypeGivesTheEventsOfAStringSeries() throws Exception {
        final EventMetadataImpl metadata = new EventMetadataImpl(0, 0, "a");
        final IBytes e1 = IBytes.toIBytes(dataTypes.string().toBytes("e1"));
        // The result declares the string type and holds one event whose value is the raw bytes e1,
        // not a decoded string.
        final RangeQueryResult result =
            new RangeQueryResult(dataTypes.string(), 1, List.of(EventImpl.createEvent(metadata, metadata, e1)));
        // Every command sent returns the already completed result, so the query needs no server.
        final TimeSeries timeSeries = new TimeSeriesImpl(null, stub(InternalSession.class, Map.of("getServiceLocator",
            stub(ServiceLocator.class, Map.of("obtainService", stub(ServiceReference.class,
                Map.of("sendCommand", CompletableFuture.completedFuture(result))))))), dataTypes);
        // A query of the default type hands back each event's value as the bytes held in the
        // result, equal to e1.
        assertEquals(List.of(e1), timeSeries.rangeQuery().selectFrom("ts").get().stream()
            .map(TimeSeries.Event::value).collect(Collectors.toList()));
    }
}
