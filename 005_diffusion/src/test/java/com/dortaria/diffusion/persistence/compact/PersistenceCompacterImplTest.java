/*
 * Feeds a fresh compacter the records a partition log holds for one time series topic, in log
 * order: its specification, its add, then three value updates. It then checks what
 * compactedRecords keeps. The specification's retained range is "limit 0", so no events are
 * retained by range, yet exactly one update must survive, carrying the latest event.
 */
package com.dortaria.diffusion.persistence.compact;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.data.InternalTopicSpecificationFactoryImpl;
import com.dortaria.diffusion.data.TimeSeriesTopicImpl;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.persistence.PersistenceCompacter;
import com.dortaria.diffusion.persistence.records.AddTopicRecord;
import com.dortaria.diffusion.persistence.records.TopicSpecificationRecord;
import com.dortaria.diffusion.persistence.records.UpdateTopicRecord;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorIndexImpl;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricsImpl;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParserImpl;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The compaction of a partition log, as a member that claims a partition makes it.
 */
class PersistenceCompacterImplTest {

    private final DataTypesImpl dataTypes = new DataTypesImpl();
    private final TopicTypeToDataType topicTypeToDataType = new TopicTypeToDataType(dataTypes);

    @Test
    void aTimeSeriesThatRetainsNoEventsKeepsItsLatestEvent() throws Exception {
        // The event value type is string, matching the string values the updates carry; the
        // retained range "limit 0" is the case under test.
        final InternalTopicSpecification<?> limit0 = new InternalTopicSpecificationFactoryImpl(dataTypes, topicTypeToDataType)
            .newInternalTopicSpecification(TopicType.TIME_SERIES,
                Map.of("TIME_SERIES_EVENT_VALUE_TYPE", "string", "TIME_SERIES_RETAINED_RANGE", "limit 0"));
        final PersistenceCompacter compacter = new PersistenceCompacterFactoryImpl(topicTypeToDataType,
            new TimeSeriesRangeParserImpl(), new TopicMetricCollectorIndexImpl(new TopicMetricsImpl())).newCompacter();
        compacter.compact(new TopicSpecificationRecord(OperationType.APPLICATION, TopicState.APPLICATION, 2, 1, limit0));
        compacter.compact(new AddTopicRecord(OperationType.APPLICATION, TopicState.APPLICATION, 2, 7, 2, 1, "rep/e"));
        // After the loop, filtering to UpdateTopicRecords and mapping each to its event sequence
        // must give [2]. Three surviving updates would give [0, 1, 2] and none would give [], so
        // this pins a single update holding e2.
        for (long sequence = 0; sequence < 3; sequence++) {
            // Events carry sequences 0, 1 and 2, each with 1000 plus its sequence and the author
            // admin; the same metadata fills both metadata arguments of createEvent.
            final EventMetadataImpl metadata = new EventMetadataImpl(sequence, 1000 + sequence, "admin");
            // Each update's data is the event encoded with IBYTES_EVENT_DATA_TYPE around the
            // string e0, e1 or e2; the assertion decodes it with the same type to read the
            // sequence.
            compacter.compact(new UpdateTopicRecord(OperationType.APPLICATION, TopicState.APPLICATION, 2, 7,
                UpdateTopicRecord.UpdateType.VALUE, IBytes.toIBytes(TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE.toBytes(
                    EventImpl.createEvent(metadata, metadata, IBytes.toIBytes(dataTypes.string().toBytes("e" + sequence).toByteArray()))))));
        }

        // The member that recovers the topic from the compacted log takes its value and next sequence from it
        assertEquals(List.of(2L), compacter.compactedRecords().stream()
            .filter(r -> r instanceof UpdateTopicRecord)
            .map(r -> TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE.readValue(((UpdateTopicRecord) r).getData()).sequence())
            .collect(Collectors.toList()));
    }
}
