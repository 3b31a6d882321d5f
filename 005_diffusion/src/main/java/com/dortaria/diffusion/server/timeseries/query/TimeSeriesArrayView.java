package com.dortaria.diffusion.server.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.Point;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.QueryType;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.Range;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongPredicate;

import net.jcip.annotations.Immutable;

/**
 * A view of the events a {@link TimeSeriesArray} held when the view was taken.
 * <p>
 * The arrays are shared with the storage, which copies them before it changes any slot the view
 * covers. The view holds the events from sequence {@code lastSequence - size + 1} to
 * {@code lastSequence}; the slot of sequence {@code s} is {@code s & (length - 1)}.
 * <p>
 * A query's view range selects original events, counted among the original events only; its
 * edit range selects the edit events that are taken into account, counted among the edit events
 * only.
 */
@Immutable
final class TimeSeriesArrayView implements TimeSeriesQueryable {

    private final DataType<?> valueDataType;
    private final long lastSequence;
    private final int size;
    private final long[] timestamps;
    private final String[] authors;
    private final byte[][] values;
    private final long[] originalSequences;
    private final int mask;

    TimeSeriesArrayView(
        DataType<?> valueDataType,
        long lastSequence,
        int size,
        long[] timestamps,
        String[] authors,
        byte[][] values,
        long[] originalSequences) {

        this.valueDataType = valueDataType;
        this.lastSequence = lastSequence;
        this.size = size;
        this.timestamps = timestamps;
        this.authors = authors;
        this.values = values;
        this.originalSequences = originalSequences;
        this.mask = values.length - 1;
    }

    @Override
    public RangeQueryResult query(RangeQueryParameters queryParameters) {
        final List<Long> originals = new ArrayList<>(size);
        final List<Long> edits = new ArrayList<>();
        for (long s = lastSequence - size + 1; s <= lastSequence; s++) {
            if (originalSequences[slot(s)] == s) {
                originals.add(s);
            }
            else {
                edits.add(s);
            }
        }

        final List<Long> selected = select(originals, queryParameters.getViewRange());

        // The edits within the edit range, by the sequence of the event they edit.
        final Map<Long, List<Long>> editsByOriginal = new HashMap<>();
        for (long e : select(edits, queryParameters.getEditRange())) {
            editsByOriginal.computeIfAbsent(originalSequences[slot(e)], k -> new ArrayList<>()).add(e);
        }

        final QueryType queryType = queryParameters.getQueryType();
        final List<TimeSeries.Event<IBytes>> stream = new ArrayList<>();
        for (long s : selected) {
            final List<Long> editsOfEvent = editsByOriginal.get(s);
            if (queryType == QueryType.VALUES) {
                stream.add(editsOfEvent == null ? event(s) : event(editsOfEvent.get(editsOfEvent.size() - 1)));
            }
            else {
                stream.add(event(s));
                if (editsOfEvent != null) {
                    if (queryType == QueryType.LATEST_EDITS) {
                        stream.add(event(editsOfEvent.get(editsOfEvent.size() - 1)));
                    }
                    else {
                        editsOfEvent.forEach(e -> stream.add(event(e)));
                    }
                }
            }
        }

        final long limit = queryParameters.getLimit();
        final List<TimeSeries.Event<IBytes>> events =
            stream.size() > limit ? new ArrayList<>(stream.subList(0, (int) limit)) : stream;
        return new RangeQueryResult(valueDataType, stream.size(), events, queryType);
    }

    /**
     * @return the events of the view in sequence order, with the edits of events it no longer holds, which no query
     *         gives
     */
    List<TimeSeries.Event<IBytes>> events() {
        final List<TimeSeries.Event<IBytes>> events = new ArrayList<>(size);
        for (long s = lastSequence - size + 1; s <= lastSequence; s++) {
            events.add(event(s));
        }
        return events;
    }

    private int slot(long sequence) {
        return (int) (sequence & mask);
    }

    private long timestamp(long sequence) {
        return timestamps[slot(sequence)];
    }

    private TimeSeries.Event<IBytes> event(long sequence) {
        final int i = slot(sequence);
        final TimeSeries.EventMetadata metadata = new EventMetadataImpl(sequence, timestamps[i], authors[i]);
        final long originalSequence = originalSequences[i];
        final TimeSeries.EventMetadata originalMetadata;
        if (originalSequence == sequence) {
            originalMetadata = metadata;
        }
        else if (originalSequence <= lastSequence - size) {
            // An edit of an event no longer held (only events() gives one): the storage keeps only that event's
            // sequence, so the edit's own time and author stand for the rest
            originalMetadata = new EventMetadataImpl(originalSequence, timestamps[i], authors[i]);
        }
        else {
            final int o = slot(originalSequence);
            originalMetadata = new EventMetadataImpl(originalSequence, timestamps[o], authors[o]);
        }
        return EventImpl.createEvent(metadata, originalMetadata, IBytes.toIBytes(values[i]));
    }

    /**
     * @param sequences events in sequence order
     * @return the events the range selects
     */
    private List<Long> select(List<Long> sequences, Range range) {
        final int n = sequences.size();
        if (n == 0) {
            return sequences;
        }
        final Point anchor = range.getAnchor();
        final Point span = range.getSpan();
        final int a = anchorIndex(sequences, anchor);
        final long anchorTime = anchor.getType() == Point.Type.ABSOLUTE_TIME
            ? anchor.getValue()
            : a < n ? timestamp(sequences.get(a)) : Long.MAX_VALUE;
        final long v = span.getValue();
        final long latest = timestamp(sequences.get(n - 1));
        int from = a;
        final int to;
        switch (span.getType()) {
        case ABSOLUTE_START:
            to = a;
            break;
        case ABSOLUTE_SEQUENCE:
            to = countWhile(sequences, s -> s <= v);
            break;
        case ABSOLUTE_TIME:
            to = countWhile(sequences, s -> timestamp(s) <= v);
            break;
        case OFFSET_SEQUENCE:
            to = (int) Math.max(0L, n - v);
            break;
        case OFFSET_TIME:
            to = countWhile(sequences, s -> timestamp(s) <= latest - v);
            break;
        case NEXT_COUNT:
            to = (int) Math.min(n, a + v);
            break;
        case NEXT_TIME:
            to = countWhile(sequences, s -> timestamp(s) < anchorTime + v);
            break;
        case PREVIOUS_COUNT:
            // The range ends with the anchor event.
            to = Math.min(n, a + 1);
            from = (int) Math.max(0L, to - v);
            break;
        case PREVIOUS_TIME:
            to = countWhile(sequences, s -> timestamp(s) <= anchorTime);
            from = countWhile(sequences, s -> timestamp(s) <= anchorTime - v);
            break;
        default:
            throw new IllegalArgumentException("Unknown range end " + span);
        }
        return from < to ? sequences.subList(from, to) : new ArrayList<>();
    }

    /**
     * @return the index of the first event at or after the anchor
     */
    private int anchorIndex(List<Long> sequences, Point anchor) {
        final int n = sequences.size();
        final long v = anchor.getValue();
        switch (anchor.getType()) {
        case ABSOLUTE_SEQUENCE:
            return countWhile(sequences, s -> s < v);
        case ABSOLUTE_TIME:
            return countWhile(sequences, s -> timestamp(s) < v);
        case OFFSET_SEQUENCE:
            return (int) Math.max(0L, n - v);
        case OFFSET_TIME:
            final long latest = timestamp(sequences.get(n - 1));
            return countWhile(sequences, s -> timestamp(s) < latest - v);
        default:
            return 0;
        }
    }

    /**
     * @return the number of leading events that satisfy the condition
     */
    private static int countWhile(List<Long> sequences, LongPredicate condition) {
        int i = 0;
        while (i < sequences.size() && condition.test(sequences.get(i))) {
            i++;
        }
        return i;
    }

    @Override
    public String toString() {
        return "TimeSeriesArrayView[lastSequence=" + lastSequence + ", size=" + size + ']';
    }
}
