/*
 * Exercises TimeSeriesStorage, sized from a retained range written in the time series range
 * language: "limit N" retains by count and "last 1h" by age. Events are appended with sequence
 * numbers and timestamps. An edit carries the metadata of the original event it replaces. Queries
 * go through a view typed by BytesDataType. The tests cover retention, how edits appear in value
 * and raw queries, which appends are refused, how storage restarts after a sequence gap, and that
 * a view taken earlier keeps its events.
 */
package com.dortaria.diffusion.server.timeseries.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.internal.BytesDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.server.timeseries.query.TimeSeriesStorage.AppendResult;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParserImpl;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The events of a time series topic: storage sized from the retained range of the topic
 * specification, appended and edited as the topic does it, and read by range queries.
 */
class TimeSeriesArrayTest {

    /**
     * When original is null the event is its own original; otherwise it is an edit of that
     * original. The author is fixed and the value is the string's UTF-8 bytes.
     */
    private static TimeSeries.Event<IBytes> event(long sequence, long time, TimeSeries.EventMetadata original,
        String value) {
        final TimeSeries.EventMetadata metadata = new EventMetadataImpl(sequence, time, "author");
        return EventImpl.createEvent(metadata, original == null ? metadata : original,
            IBytes.toIBytes(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Queries through a fresh view of the storage.
     */
    private static List<String> values(TimeSeriesStorage storage, RangeQueryParameters query) {
        return values(storage.view(BytesDataType.INSTANCE), query);
    }

    private static List<String> values(TimeSeriesQueryable view, RangeQueryParameters query) {
        // Renders each result as "sequence=value" in the order the query returns them.
        return view.query(query).getEvents().stream()
            .map(e -> e.sequence() + "=" + new String(e.value().toByteArray(), StandardCharsets.UTF_8))
            .collect(Collectors.toList());
    }

    private static TimeSeriesStorage storage(String retainedRange) {
        // The parsed range supplies a count limit and a duration; create receives both.
        final TimeSeriesRangeParser.Range range = new TimeSeriesRangeParserImpl().parse(retainedRange);
        return TimeSeriesStorage.create(range.getLimit(), range.getDuration());
    }

    @Test
    void appendsEditsAndAnswersRangeQueriesWithinTheRetainedRange() {
        final TimeSeriesStorage storage = storage("limit 3");
        // Appends sequences 0 to 3 at times 100 to 103 with values v0 to v3, each taking the
        // number nextSequenceNumber offers.
        for (int i = 0; i < 4; i++) {
            assertEquals(AppendResult.SUCCESS,
                storage.append(event(storage.nextSequenceNumber(), 100 + i, null, "v" + i)));
        }
        // With limit 3, the fourth append pushed out event 0, so its original metadata is gone.
        assertNull(storage.getOriginalEventMetadata(0));
        final TimeSeries.EventMetadata original = storage.getOriginalEventMetadata(2);
        // The metadata equals what event() built for sequence 2 at time 102.
        assertEquals(new EventMetadataImpl(2, 102, "author"), original);
        // Appends an edit of event 2 as sequence 4 at time 104, leaving events 2, 3 and 4 stored.
        assertEquals(AppendResult.SUCCESS, storage.append(event(4, 104, original, "e2")));
        // Null here because 4 is an edit, not an original event.
        assertNull(storage.getOriginalEventMetadata(4));

        // Only 3 events are retained, so event 1 has fallen off after the edit.
        // A value stream gives the latest edit in place of the event it edits.
        assertEquals(List.of("4=e2", "3=v3"), values(storage, RangeQueryParameters.DEFAULT_RANGE_QUERY));
        // The entire range lists raw events, with the edit 4 placed right after its original 2 and
        // before 3.
        assertEquals(List.of("2=v2", "4=e2", "3=v3"), values(storage, RangeQueryParameters.ENTIRE_RANGE));
        // fromLast(1) narrows the default value query to its last event, which is 3=v3.
        final RangeQueryParameters last = RangeQueryParameters.DEFAULT_RANGE_QUERY.withViewRange(
            RangeQueryParameters.DEFAULT_RANGE_QUERY.getViewRange().fromLast(1));
        assertEquals(List.of("3=v3"), values(storage, last));
        // The stored count includes edits: 2, 3 and 4 make 3.
        assertEquals(3, storage.storedEvents());
    }

    @Test
    void refusesDuplicateAndEarlierEventsAndRestartsAfterAGap() {
        // "last 1h" retains by age rather than by count.
        final TimeSeriesStorage storage = storage("last 1h");
        storage.append(event(0, 100, null, "a"));
        storage.append(event(1, 200, null, "b"));

        // Sequence 1 is already stored, so the append is refused as DUPLICATE even with a later
        // time.
        assertEquals(AppendResult.DUPLICATE, storage.append(event(1, 300, null, "c")));
        // Sequence 2 is the next one, but time 150 is earlier than 200, so it is
        // INVALID_TIMESTAMP.
        assertEquals(AppendResult.INVALID_TIMESTAMP, storage.append(event(2, 150, null, "c")));
        // Sequence 5 skips 2 to 4: the event is still accepted, but storage restarts holding only
        // it, and 6 is offered next.
        assertEquals(AppendResult.SEQUENCE_GAP, storage.append(event(5, 300, null, "d")));
        assertEquals(List.of("5=d"), values(storage, RangeQueryParameters.ENTIRE_RANGE));
        assertEquals(6, storage.nextSequenceNumber());

        // Events older than the retained duration are dropped.
        storage.append(event(6, 300 + 3_600_001L, null, "e"));
        // Event 6 at 3,600,301 is 3,600,001 after "d" at 300, one more than an hour in
        // milliseconds, so "d" is dropped.
        assertEquals(List.of("6=e"), values(storage, RangeQueryParameters.ENTIRE_RANGE));
    }

    @Test
    void aViewTakenBeforeASequenceGapKeepsItsEvents() {
        // limit 4 leaves room for every event appended here, so nothing is lost to retention.
        final TimeSeriesStorage storage = storage("limit 4");
        storage.append(event(0, 100, null, "a"));
        storage.append(event(1, 200, null, "b"));
        // The view is taken while events 0 and 1 are stored.
        final TimeSeriesQueryable view = storage.view(BytesDataType.INSTANCE);

        // Jumping from 2 to 64 is a gap, so storage restarts from 64.
        assertEquals(AppendResult.SEQUENCE_GAP, storage.append(event(64, 300, null, "d")));
        // The earlier view still answers with 0 and 1, so the restart does not alter a view
        // already handed out.
        assertEquals(List.of("0=a", "1=b"), values(view, RangeQueryParameters.ENTIRE_RANGE));
    }
}
