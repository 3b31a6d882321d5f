package com.dortaria.diffusion.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;

/**
 * The result of a time series query.
 * <P>
 * Note that this is not Serializable.
 *
 * @param <V> the type of value encoded in the Time Series
 */
@Immutable
final class QueryResultImpl<V> implements TimeSeries.QueryResult<V> {

    /**
     * The count of the events selected in this query.
     * This is the count of events that the query selected,
     * which may be larger than the number of events in this result.
     */
    private final long selectedCount;

    /**
     * The count of events in this particular result.
     */
    private final long eventCount;

    /**
     * The structure of the stream returned from this query.
     */
    private final TimeSeries.QueryResult.StreamStructure streamStructure;

    /**
     * Invoked again on every stream() call, so the result can be streamed more than once.
     */
    private final Supplier<Stream<TimeSeries.Event<V>>> streamFactory;

    /**
     * Constructor that takes input of a different value type and
     * performs a read and conversion operation on each event before
     * returning the value stream.
     *
     * @param selectedCount the number of events selected by the query
     * @param streamStructure the structure of the resulting stream
     * @param events the list of events in this result set
     * @param readValue an operation to read and convert the values from
     * the input type to the output type
     * @param <T> the input value type
     */
    <T> QueryResultImpl(
        long selectedCount,
        TimeSeries.QueryResult.StreamStructure streamStructure,
        List<TimeSeries.Event<T>> events,
        Function<TimeSeries.Event<T>, TimeSeries.Event<V>> readValue) {
        // eventCount is the number of events received. readValue runs lazily, again for every
        // stream taken.
        this(selectedCount, events.size(), streamStructure, () -> events.stream().map(readValue));
    }

    private QueryResultImpl(
            long selectedCount, long eventCount,
            TimeSeries.QueryResult.StreamStructure streamStructure,
            Supplier<Stream<TimeSeries.Event<V>>> streamFactory) {
        this.selectedCount = selectedCount;
        this.eventCount = eventCount;
        this.streamStructure = streamStructure;
        this.streamFactory = streamFactory;
    }

    @Override
    public long selectedCount() {
        return selectedCount;
    }

    @Override
    public Stream<TimeSeries.Event<V>> stream() {
        return streamFactory.get();
    }

    @Override
    public boolean isComplete() {
        // False when the query selected more events than this result holds. For example,
        // selectedCount 100 with 20 events is incomplete.
        return selectedCount == eventCount;
    }

    @Override
    public TimeSeries.QueryResult.StreamStructure streamStructure() {
        return streamStructure;
    }

    @Override
    public TimeSeries.QueryResult<V> merge(TimeSeries.QueryResult<V> other) {
        // Both results are streamed twice: once to sort and map, and once to build the latest-edit
        // map. A stream can only be consumed once.
        List<TimeSeries.Event<V>> merged = Stream.concat(stream(), other.stream())
            .sorted(comparingSequenceNumbers())
            .map(replaceWithLatest(Stream.concat(stream(), other.stream())))
            .filter(Objects::nonNull)
            .toList();
        // Both counts are the merged size, so a merged result always reports itself complete and
        // as a value event stream.
        int count = merged.size();
        return new QueryResultImpl<>(count, count, TimeSeries.QueryResult.StreamStructure.VALUE_EVENT_STREAM,
            merged::stream);
    }

    /**
     * Return a comparator that imposes a lexicographic ordering on Events by ordering them by their original event
     * sequence, and then by their sequence.
     * @return a comparator for Events
     */
    private static Comparator<TimeSeries.Event<?>> comparingSequenceNumbers() {
        // The sort groups each value event with its edits, value event first. For example, value
        // 5, edit 7 of 5, edit 9 of 5 and value 6 sort as (5,5), (5,7), (5,9), (6,6).
        return Comparator.comparingLong((TimeSeries.Event<?> e) -> e.originalEvent().sequence())
            .thenComparing(Comparator.comparingLong(TimeSeries.EventMetadata::sequence));
    }

    /**
     * Need to sort the events by edited sequence before being able to
     * determine if an event is an edit of another event, so all events for a query must be known before
     * determining which events need filtering out.
     * Since we cannot inspect the supplied event for information about following events, a passed in reference to the
     * consolidated list of all edit events is necessary to do an additional search.
     */
    private static <V> Function<TimeSeries.Event<V>, TimeSeries.Event<V>> replaceWithLatest(
        Stream<TimeSeries.Event<V>> allEvents) {
        // For each original sequence this keeps the event with the highest sequence. On equal
        // sequences, such as the same event present in both results, the second wins.
        Map<Long, TimeSeries.Event<V>> latestByOriginalSequence = allEvents.collect(
            Collectors.toMap(e -> e.originalEvent().sequence(), Function.identity(),
                (first, second) -> first.sequence() > second.sequence()
                ? first
                : second));
        // This function is stateful: entries are removed as events pass through. It therefore
        // depends on the sorted order and must see each event once, in sequence.
        return e -> {
            Long originalSequence = e.originalEvent().sequence();
            TimeSeries.Event<V> latest = latestByOriginalSequence.get(originalSequence);
            // Also null for any later event of a group whose entry has already been removed,
            // including duplicates of the same event. The filter drops these.
            if (latest == null) {
                return null; // Can't happen
            } else if (!e.isEditEvent()) {
                // This is a value event, so we have no further use for the sequence key
                latestByOriginalSequence.remove(originalSequence);
                // The value event is replaced by its latest edit, or by itself when it has none.
                // The group's later events then find no entry and are dropped.
                return latest;
            } else if (e.sequence() == latest.sequence()) {
                latestByOriginalSequence.remove(originalSequence);
                // Reached when a group has no value event in the stream. Its latest edit is
                // emitted and the earlier ones are dropped.
                return e;
            }
            return null; // don't include this event in the result, there's a later edit
        };
    }

    @Override
    public String toString() {
        return "QueryResult selected count=" + selectedCount
                + " event count=" + eventCount
                + " structure=" + streamStructure;
    }

}
