package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.datatype.Bytes;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/**
 * Client interface for accessing Time Series concepts of Diffusion.
 *
 */
public interface TimeSeries extends Feature {

    /**
     * Appends a new value to the Time Series topic identified by {@code topicPath}. Publishing a value with this
     * call will create an event in the time series.
     * <p>
     * The returned future will be completed with event metadata that describes the event chronologically in the Time
     * Series topic.
     *
     * @param <V> - The java type for the event values.
     * @param topicPath - The path for the Time Series topic to publish to.
     * @param valueType - The Class of values for this event
     * @param value - The value to append.
     * @return A {@link CompletableFuture} that will be completed with event metadata for the new event.
     * @throws IllegalArgumentException if the datatype provided does not match the type of the Time Series topic
     *                                  identified by {@code topicPath}.
     */
    <V> CompletableFuture<EventMetadata> append(String topicPath, Class<V> valueType, V value)
            throws IllegalArgumentException;

    /**
     * Appends a new value to the Time Series topic identified by {@code topicPath}, specifying a custom event
     * timestamp. Publishing a value with this call will create an event in the time series.
     * <p>
     * The returned future will be completed with event metadata that describes the event chronologically in the Time
     * Series topic.
     *
     * @param <V> - The java type for the event values.
     * @param topicPath - The path for the Time Series topic to publish to.
     * @param valueType - The Class of values for this event
     * @param value - The value to append.
     * @param timestamp - The timestamp to assign to this event.
     * @return A {@link CompletableFuture} that will be completed with event metadata for the new event.
     * @throws IllegalArgumentException if the datatype provided does not match the type of the Time Series topic
     *                                  identified by {@code topicPath}.
     */
    <V> CompletableFuture<EventMetadata> append(String topicPath, Class<V> valueType, V value, Instant timestamp)
            throws IllegalArgumentException;

    /**
     * Edits an event in the Time Series topic identified by {@code topicPath}. Editing a value with this call will
     * create a new entry in the edit stream of the Time Series topic but will not change the value of the existing
     * event in the time series event stream.
     * <p>
     * The returned future will be completed with event metadata that describes the edit chronologically in the Time
     * Series topic.
     *
     * @param <V> - The java type for the event values.
     * @param topicPath - The path for the Time Series topic to publish to.
     * @param eventSequence - The sequence number of the event in the event stream to edit.
     * @param valueType - The class type of the provided value.
     * @param value - The new value with which to edit the event.
     * @return A {@link CompletableFuture} that will be completed with event metadata for the edit event.
     * @throws IllegalArgumentException if the datatype provided does not match the type of the Time Series topic
     *                                  identified by {@code topicPath}.
     */
    <V> CompletableFuture<EventMetadata> edit(String topicPath, long eventSequence, Class<V> valueType, V value)
        throws IllegalArgumentException;

    /**
     * Retrieves values and/or edits over a range of an individual Time Series topic. The values are returned as a
     * stream of events. Each {@link Event} in the stream will have attached metadata.
     *
     * @return An empty {@link RangeQuery} instance of the default type that can be used to customise the query.
     */
    RangeQuery<Bytes> rangeQuery();

    /**
     * A query against a collection of Time Series topics.
     *
     * @param <V> the type of event value in the stream.
     */
    interface Query<V> {
        /**
         * Query the topic identified by the {@code topicSelector}.
         *
         * @param topicSelector - The topic selector to obtain the topic to query from.
         * @return The {@link QueryResult} corresponding to the stream of {@link Event}s mapped to the
         *         java type for the topic selected and further information on the form of the stream.
         */
        CompletableFuture<QueryResult<V>> selectFrom(String topicSelector);
    }

    /**
     * A query over a given collection of Time Series topics. The query will be applied over the union of the event
     * stream, edit stream and subsequent combination of the range definitions and selections.
     *
     * @param <V> the type of event value in the stream. For details of java type mapping, reference the individual
     *            methods.
     */
    interface RangeQuery<V> extends Query<V> {

        /**
         * Adds the Time Series event streams to the query.
         *
         * @return this query.
         */
        RangeQuery<V> forValues();

        /**
         * Adds the Time Series edit events streams to the query.
         *
         * @return this query.
         */
        RangeQuery<V> forEdits();

        /**
         * Select the range of edits that most recently edited the range of events.
         *
         * @return this query.
         *
         * @throws IllegalStateException if the query is not currently selecting edit streams.
         */
        RangeQuery<V> editRange() throws IllegalStateException;

        /**
         * Select the range of all available edits that apply to the current event range.
         *
         * @return this query.
         *
         * @throws IllegalStateException if the query is not currently selecting edit streams.
         */
        RangeQuery<V> allEdits() throws IllegalStateException;

        /**
         * Select the range of the most recent editions across the current event range.
         *
         * @return this query.
         *
         * @throws IllegalStateException if the query is not currently selecting edit streams.
         */
        RangeQuery<V> latestEdits() throws IllegalStateException;

        /**
         * Begin the range at the specified event sequence (inclusive).
         *
         * @param sequence the event sequence number.
         *
         * @return this query.
         *
         * @throws IllegalArgumentException if the sequence is negative.
         */
        RangeQuery<V> from(long sequence) throws IllegalArgumentException;

        /**
         * Begin the range at the first event in the stream.
         *
         * @return this query.
         */
        RangeQuery<V> fromStart();

        /**
         * Begin the range from the first event after the timestamp (inclusive).
         *
         * @param timestamp the start time (inclusive).
         *
         * @return this query.
         *
         * @throws ArithmeticException if the value represented by the timestamp does not fit in a long, i.e.,
         * {@link Instant#toEpochMilli()}.
         */
        RangeQuery<V> from(Instant timestamp) throws ArithmeticException;

        /**
         * Begin the range from the date specified. Equivalent to {@code from(date.toInstant())}.
         *
         * @param date the java date that specifies the start time of the range.
         * @return this query.
         */
        RangeQuery<V> from(Date date);

        /**
         * Begin the range at the specified inverse event sequence.
         *
         * @param sequence the event sequence number (1 = last event).
         *
         * @return this query.
         *
         * @throws IllegalArgumentException if the sequence is less than 1.
         */
        RangeQuery<V> fromLast(long sequence) throws IllegalArgumentException;

        /**
         * Begin the range at the specified inverse time period.
         *
         * @param offset the duration to go back from the current time.
         *
         * @return this query.
         *
         * @throws ArithmeticException if the value represented by {@code offset} does not fit in a long, i.e.,
         * {@link Duration#toMillis()}.
         * @throws IllegalArgumentException if the {@code offset} is negative.
         */
        RangeQuery<V> fromLast(Duration offset) throws ArithmeticException, IllegalArgumentException;

        /**
         * Begin the range at the specified inverse event timestamp.
         *
         * @param offset the age to go back from the current time. This is the same as #fromLast(Duration) but with an
         * {@code offset} specified directly as milliseconds.
         *
         * @return this query.
         *
         * @throws IllegalArgumentException if the {@code offset} is less than 1.
         */
        RangeQuery<V> fromLastMillis(long offset) throws IllegalArgumentException;

        /**
         * End the range at the specified event sequence (inclusive).
         *
         * @param sequence the event sequence number.
         *
         * @return this query.
         *
         * @throws IllegalArgumentException if the sequence is negative.
         */
        RangeQuery<V> to(long sequence) throws IllegalArgumentException;

        /**
         * Select the range up to and including the first event in the stream.
         *
         * @return this query.
         */
        RangeQuery<V> toStart();

        /**
         * Select the range up to and including the the last event before the timestamp (inclusive).
         *
         * @param timestamp the end time.
         *
         * @return this query.
         *
         * @throws ArithmeticException if the value represented by the timestamp does not fit in a long, i.e.,
         * {@link Instant#toEpochMilli()}.
         */
        RangeQuery<V> to(Instant timestamp) throws ArithmeticException;

        /**
         * Select the range up to and including the last event on or before the date specified.
         * Equivalent to {@code to(date.toInstant())}.
         *
         * @param date the java date that specifies the end time of the range.
         * @return this query.
         */
        RangeQuery<V> to(Date date);

        /**
         * Select the specified number of events following the start of the range.
         *
         * @param count the offset from the current position.
         *
         * @return this query.
         *
         * @throws IllegalArgumentException if the resulting sequence is negative.
         */
        RangeQuery<V> next(long count) throws IllegalArgumentException;

        /**
         * Select the specified duration following the start of the range.
         *
         * @param offset the offset from the current position.
         *
         * @return this query.
         *
         * @throws ArithmeticException if the value represented by {@code offset} does not fit in a long, i.e.,
         * {@link Duration#toMillis()}.
         */
        RangeQuery<V> next(Duration offset) throws ArithmeticException, IllegalArgumentException;

        /**
         * Select the specified duration following the start of the range.
         *
         * @param offset the offset from the current position. This is the same as #next(Duration) but with an
         * {@code offset} specified directly as milliseconds.
         *
         * @return this query.
         */
        RangeQuery<V> nextMillis(long offset) throws IllegalArgumentException;

        /**
         * Select the specified number of events preceding the end of the range.
         *
         * @param count the offset from the current position.
         *
         * @return this query.
         *
         * @throws IllegalArgumentException if the resulting sequence is negative.
         */
        RangeQuery<V> previous(long count) throws IllegalArgumentException;

        /**
         * Select the specified duration preceding the end of the range.
         *
         * @param offset the offset from the current position.
         *
         * @return this query.
         *
         * @throws ArithmeticException if the value represented by {@code offset} does not fit in a long, i.e.,
         * {@link Duration#toMillis()}.
         */
        RangeQuery<V> previous(Duration offset) throws ArithmeticException, IllegalArgumentException;

        /**
         * Select the specified duration preceding the end of the range.
         *
         * @param offset the offset from the current position. This is the same as #previous(Duration) but with an
         * {@code offset} specified directly as milliseconds.
         *
         * @return this query.
         */
        RangeQuery<V> previousMillis(long offset) throws IllegalArgumentException;

        /**
         * End the range back the specified event sequence.
         *
         * @param sequence the event sequence number.
         *
         * @return this query.
         *
         * @throws IllegalArgumentException if the sequence is less than 1.
         */
        RangeQuery<V> untilLast(long sequence) throws IllegalArgumentException;

        /**
         * End the range at the specified time.
         *
         * @param offset the duration to go back from the current time.
         *
         * @return this query.
         *
         * @throws ArithmeticException if the value represented by {@code offset} does not fit in a long, i.e.,
         * {@link Duration#toMillis()}.
         * @throws IllegalArgumentException if the {@code offset} is negative.
         */
        RangeQuery<V> untilLast(Duration offset) throws ArithmeticException, IllegalArgumentException;

        /**
         * End the range at the specified event timestamp.
         *
         * @param offset the age to go back from the current time. This is the same as #untilLast(Duration) but with
         * an {@code offset} specified directly as milliseconds.
         *
         * @return this query.
         *
         * @throws IllegalArgumentException if the {@code offset} is less than 1.
         */
        RangeQuery<V> untilLastMillis(long offset) throws IllegalArgumentException;

        /**
         * Set a limit on the number of events selected.
         *
         * @param limit the maximum number of events selected.
         *
         * @return this query.
         *
         * @throws IllegalArgumentException if the limit is less than 1.
         */
        RangeQuery<V> limit(long limit) throws IllegalArgumentException;

        /**
         * Map the values of the stream to the provided java type.
         *
         * @param valueType - The provided class of the type of the events in the stream.
         * @param <T> - The java type to be mapped to the values of the stream.
         * @return a new query with its own mapping types.
         */
        <T> RangeQuery<T> as(Class<T> valueType);
    }

    /**
     * Time Series event metadata that describes the position of an event in its sequence of events.
     */
    interface EventMetadata {

        /**
         * @return The sequence number of an event in the event stream.
         */
         long sequence();

        /**
         * @return The epoch timestamp (milliseconds) for this {@link Event}.
         */
        long timestamp();

        /**
         * @return The identity of the publisher of the event.
         */
        String author();
    }

    /**
     * An event in the Time Series value stream of a time series topic.
     *
     * @param <V> the type of the event value.
     */
    interface Event<V> extends EventMetadata {

        /**
         * @return The Value associated with this event.
         */
        V value();

        /**
         * @return The metadata of the original event that this event edits.
         */
        EventMetadata originalEvent();

        /**
         * @return {@code true} if this is an edit event.
         */
        boolean isEditEvent();

        /**
         * Creates a copy of this event with a different value.
         *
         * @param newValue the value for the copy.
         * @param <T> the type of the new value.
         * @return the new event.
         */
        <T> Event<T> withValue(T newValue);
    }

    /**
     * A stream of events that matches a Time Series query.
     *
     * @param <V> the type of event value in the stream.
     */
    interface QueryResult<V> {

        /**
         * @return The count of selected events.
         */
        long selectedCount();

        /**
         * @return A {@link Stream} that may be used to access the selected events.
         */
        Stream<Event<V>> stream();

        /**
         * @return {@code true} if the result set is complete.
         */
        boolean isComplete();

        /**
         * If the result is a stream containing only events, it will be a
         * {@link QueryResult.StreamStructure#VALUE_EVENT_STREAM}. In queries requesting edit streams, the structure
         * of the stream will be different.
         *
         * @return event stream structure
         */
        StreamStructure streamStructure();

        /**
         * Combines this query result with another query result.
         *
         * @param other The result to combine with this result.
         *
         * @return A merge of this result with the {@code other} result.
         */
        QueryResult<V> merge(QueryResult<V> other);

        /**
         * The type of stream contained within the QueryResult.
         */
        enum StreamStructure {
            /**
             * The result is in the structure of an event stream.
             */
            VALUE_EVENT_STREAM,
            /**
             * The result is in the structure of a stream of time series edit events.
             */
            EDIT_EVENT_STREAM
        }
    }

    /**
     * An exception describing that an event could not be found based on the provided details.
     */
    final class NoSuchEventException extends SessionException {

        /**
         * Fixed identifier for Java serialization. Changing it makes instances serialized under
         * the current value fail to deserialize with InvalidClassException. Each exception class
         * here carries its own value; the two need not relate.
         */
        private static final long serialVersionUID = -6796182903526667279L;

        /**
         * Constructor that takes a message.
         *
         * @param message the message for this exception.
         */
        public NoSuchEventException(String message) {
            // The class is final and adds no fields, so the message is the only detail it
            // contributes beyond what SessionException holds.
            super(message);
        }
    }

    /**
     * An exception describing that a query was not possible based on the provided details.
     */
    final class InvalidQueryException extends SessionException {

        /**
         * Same rule as for NoSuchEventException: keep the value fixed, or instances serialized
         * under it will no longer deserialize.
         */
        private static final long serialVersionUID = 3932960724502537357L;

        /**
         * Constructor that takes a message.
         *
         * @param message the message for this exception.
         */
        public InvalidQueryException(String message) {
            // Like NoSuchEventException this adds no fields. Catch sites can tell the two apart
            // only by type, not by any extra data.
            super(message);
        }
    }
}
