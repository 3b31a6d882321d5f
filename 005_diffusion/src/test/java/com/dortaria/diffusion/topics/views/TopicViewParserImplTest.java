/*
 * Builds topic view parsers over a selector parser, a time series range parser, shared data types
 * and a JSON patcher. Specifications are parsed into models, and the resulting evaluator's adds
 * are run against stubbed view contexts and reference sources. The added topics are collected by
 * path. One test checks model fields and a refusal; three check the paths and values added for
 * JSON and time series sources.
 */
package com.dortaria.diffusion.topics.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import static com.dortaria.diffusion.Stubs.stub;

import com.dortaria.diffusion.Stubs;
import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.cbor.index.CborIndexCacheImpl;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.dsl.ParserException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatcherImpl;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParserImpl;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParserImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The topic view specification grammar, read through the view parser into the model that the
 * topic view services keep.
 */
class TopicViewParserImplTest {

    /**
     * A single instance encodes the test values, serves the parser and patcher, and reads the
     * results back.
     */
    private final DataTypesImpl dataTypes = new DataTypesImpl();

    /**
     * A fresh parser on each call, sharing only the data types.
     */
    private TopicViewParser parser() {
        return new TopicViewParserImpl(
            new ServerTopicSelectorParserImpl(new SimpleCache<>()),
            new TimeSeriesRangeParserImpl(),
            dataTypes,
            new JSONPatcherImpl(new CborIndexCacheImpl(), dataTypes));
    }

    /**
     * Parses the specification, evaluates adds for a JSON source at "s1/a" whose value is
     * {"price":10}, and returns each added path with its value.
     */
    private Map<String, IBytes> addsOfAJsonSource(String name, String specification) throws Exception {
        final Evaluator evaluator = parser().parse(name, specification).getEvaluator();
        final IBytes value = IBytes.toIBytes(dataTypes.json().fromJsonString("{\"price\":10}").toByteArray());
        final Map<String, IBytes> added = new HashMap<>();
        // The stub records the first argument as the path and the third as the value of each
        // addReferenceTopic call.
        final TopicViewContext viewContext = stub(TopicViewContext.class,
            Map.of("addReferenceTopic", (Stubs.Answer) a -> added.put((String) a[0], (IBytes) a[2])));
        final ReferenceSource source =
            stub(ReferenceSource.class, Map.of("getPath", "s1/a", "getTopicType", TopicType.JSON));

        // A JSON source is evaluated with cursors on its value
        evaluator.evaluateAdds(new TopicViewEvaluationContextFactoryImpl(new CborIndexCacheImpl())
            .createForAdd(source, value, true), viewContext, value);
        return added;
    }

    @Test
    void parsesASpecificationIntoAModelAndRejectsAnUnknownDirective() throws Exception {
        TopicViewParser parser = parser();

        // The prefix is the literal text before the first directive, "b/", and 5 seconds is held
        // as 5000 ms.
        TopicViewModel model = parser.parse("v", "map ?a// to b/<path(1)> delay by 5 seconds");
        assertEquals("?a//", model.getSourceSelector().getExpression());
        assertEquals("b/", model.getPathPrefix());
        assertEquals(5000, model.getDelayBy());

        // Three bare words after "map" are refused with a ParserException.
        assertThrows(ParserException.class, () -> parser.parse("v", "map a b c"));
    }

    @Test
    void aViewOfATimeSeriesAsAValueAddsItsTopicWithTheLatestEventMapped() throws Exception {
        // path(1) drops the first part of "s2/a" to give "a", so the view adds "w3/a" with the
        // event's "p" field as its value.
        final Evaluator evaluator = parser().parse("w3", "map ?s2// to w3/<path(1)> as <value(/p)>").getEvaluator();
        // Sequence 2, timestamp 1000 and author "admin", used as both the original and the latest
        // metadata.
        final TimeSeries.EventMetadata metadata = new EventMetadataImpl(2, 1000, "admin");
        final IBytes event = IBytes.toIBytes(TimeSeriesValueMapping.IBYTES_EVENT_DATA_TYPE.toBytes(EventImpl.createEvent(
            metadata, metadata, IBytes.toIBytes(dataTypes.json().fromJsonString("{\"p\":2,\"q\":0}").toByteArray()))));
        final Map<String, IBytes> added = new HashMap<>();
        // Mapping a time series value is routed back to the evaluator itself, while adds are
        // recorded by path.
        final TopicViewContext viewContext = stub(TopicViewContext.class, Map.of(
            "mapTimeSeriesValue", (Stubs.Answer) a -> evaluator.mapTimeSeriesValue((IBytes) a[0]),
            "addReferenceTopic", (Stubs.Answer) a -> added.put((String) a[0], (IBytes) a[2])));
        final ReferenceSource source =
            stub(ReferenceSource.class, Map.of("getPath", "s2/a", "getTopicType", TopicType.TIME_SERIES));

        // A time series source is evaluated without cursors, as its updates are
        evaluator.evaluateAdds(new TopicViewEvaluationContextAdd(source, null), viewContext, event);

        // The added value is still an event with sequence 2, but its value is only "p", giving
        // "2".
        final TimeSeries.Event<IBytes> value = TimeSeriesValueMapping.IBYTES_EVENT_DATA_TYPE.readValue(added.get("w3/a"));
        assertEquals(2, value.sequence());
        assertEquals("2", dataTypes.json().readValue(value.value()).toJsonString());
    }

    @Test
    void aViewOfAJsonTopicAsAValueOfTypeJsonAddsItsTopicWithTheValue() throws Exception {
        // path(1) maps "s1/a" to "v2/a", and value(/price) of {"price":10} gives the JSON value
        // 10.
        final Map<String, IBytes> added =
            addsOfAJsonSource("v2", "map ?s1// to v2/<path(1)> as <value(/price)> type json");

        assertEquals(Set.of("v2/a"), added.keySet());
        assertEquals("10", dataTypes.json().readValue(added.get("v2/a")).toJsonString());
    }

    @Test
    void aPathOfOneFragmentLosesBothItsLeadingAndTrailingSlash() throws Exception {
        // With no path directive, every source maps to this one fragment, added as "v4" with
        // neither slash.
        final Map<String, IBytes> added = addsOfAJsonSource("v4", "map ?s1// to /v4/");

        assertEquals(Set.of("v4"), added.keySet());
    }
}
