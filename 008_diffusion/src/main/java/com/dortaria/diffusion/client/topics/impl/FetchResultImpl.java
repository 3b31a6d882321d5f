package com.dortaria.diffusion.client.topics.impl;

import static com.dortaria.diffusion.client.topics.details.TopicType.TIME_SERIES;
import static com.dortaria.diffusion.client.topics.impl.FetchRequestImpl.TIME_SERIES_DATA_TYPE;
import static java.util.Collections.emptyMap;
import static java.util.Objects.hash;

import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.client.features.Topics.FetchResult;
import com.dortaria.diffusion.client.features.Topics.FetchResult.TopicResult;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicResult;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link FetchResult}.
 *
 * @param <V> The type of the topic result values
 */
@Immutable
final class FetchResultImpl<V> implements FetchResult<V> {

    /**
     * Create from command service FetchQueryResult.
     *
     * @param valueClass the class of value requested
     * @param result the FetchQueryResult
     * @param topicTypeToDataType mapping from topic type to data type
     * @param dataTypes the set of available DataTypes
     * @return created instance
     */
    static <V> FetchResult<V> create(
        final Class<? extends V> valueClass,
        final FetchQueryResult result,
        final TopicTypeToDataType topicTypeToDataType,
        final DataTypes dataTypes) {
        // Properties are held once in a shared list, and each topic result points into it by
        // propertiesIndex. An empty list gives every result an empty map and never reads the
        // index.
        final List<Map<String, String>> properties = result.properties();
        final List<TopicResult<V>> resultList = new ArrayList<>();
        for (final FetchTopicResult topicResult : result.results()) {
            // Value may be null when the fetch returned no value bytes for this topic.
            final V value = createValue(valueClass, topicResult, topicTypeToDataType, dataTypes);
            resultList.add(new TopicResultImpl<>(topicResult.path(),
                topicResult.type(),
                value,
                properties.isEmpty() ? emptyMap() : properties.get(topicResult.propertiesIndex()),
                topicResult.sizeInfo())
            );
        }
        // Results keep the order of result.results(). The list is wrapped as unmodifiable so the
        // immutable result cannot be altered through results().
        return new FetchResultImpl<>(Collections.unmodifiableList(resultList), result.hasMore());
    }

    /**
     * Create the TopicResult value.
     *
     * @param valueClass the class of value requested
     * @param topicResult the FetchTopicResult
     * @param topicTypeToDataType mapping from topic type to data type
     * @param dataTypes the set of available DataTypes
     * @return create value, {@code null} if no value
     */
    @SuppressWarnings("unchecked")
    private static <V> V createValue(
        final Class<? extends V> valueClass,
        final FetchTopicResult topicResult,
        final TopicTypeToDataType topicTypeToDataType,
        final DataTypes dataTypes) {
        final TopicType type = topicResult.type();
        final IBytes bytesValue = topicResult.value();
        // Missing bytes give a null value for every topic type, before any decoding is attempted.
        if (bytesValue == null) {
            return null;
        }
        if (type == TIME_SERIES) {
            // Time series bytes hold a whole Event, so they are always decoded with the time
            // series type first, whatever valueClass is.
            final Event<IBytes> e = TIME_SERIES_DATA_TYPE.readValue(bytesValue);
            // Asking for Object or Event returns the full event with its value still as IBytes.
            // Any other class decodes only the event's value, through the data type registered for
            // that class, and the rest of the event is dropped.
            if (valueClass != Object.class && valueClass != Event.class) {
                return (V) dataTypes.getByClass(valueClass).readAs(valueClass, e.value());
            }
            return (V) e;
        }
        // Other topic types decode with the data type mapped from the topic type, and readAs
        // converts to the requested class.
        return topicTypeToDataType.get(type).readAs(valueClass, bytesValue);
    }

    private final List<TopicResult<V>> results;

    private final boolean hasMore;

    /**
     * Constructor.
     * @param results The {@link TopicResult} instances
     * @param hasMore {@code true} iff not all values were retrieved
     */
    private FetchResultImpl(
        final List<TopicResult<V>> results,
        final boolean hasMore) {

        this.results = results;
        this.hasMore = hasMore;
    }

    @Override
    public List<TopicResult<V>> results() {
        return results;
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public int size() {
        return results().size();
    }

    @Override
    public boolean isEmpty() {
        return results.isEmpty();
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            results,
            hasMore);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FetchResultImpl<?> other = (FetchResultImpl<?>) obj;
        return hasMore == other.hasMore
            && results.equals(other.results);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append("FetchResult [results=")
            .append(results)
            .append(", hasMore=")
            .append(hasMore)
            .append(']');
        return sb.toString();
    }

    /**
     * Implementation of {@link TopicResult}.
     *
     * @param <T> the type of the topic result value
     */
    @Immutable
    static final class TopicResultImpl<T> implements TopicResult<T> {

        private final String path;

        private final TopicType type;

        private final T value;

        private final Map<String, String> properties;

        private final FetchTopicSizeInfo topicSizeInfo;

        /**
         * Constructor.
         * @param path The path at which this topic was located
         * @param type The type of this topic
         * @param value The value of this topic, or {@code null} if none.
         * @param properties The properties of this topic
         * @param topicSizeInfo the size info
         */
        TopicResultImpl(
            final String path,
            final TopicType type,
            final T value,
            final Map<String, String> properties,
            final FetchTopicSizeInfo topicSizeInfo) {

            this.path = path;
            this.type = type;
            this.value = value;
            this.properties = properties;
            this.topicSizeInfo = topicSizeInfo;
        }

        @Override
        public String path() {
            return path;
        }

        @Override
        public TopicType type() {
            return type;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public TopicSpecification specification() {
            // A new specification is built on each call from the type and the shared properties
            // map.
            return new TopicSpecificationImpl(type, properties);
        }

        @Override
        public int valueSize() {
            // All size figures come from the size info supplied at construction; a null size info
            // makes these calls throw.
            return topicSizeInfo.valueSize();
        }

        @Override
        public int valueCount() {
            return topicSizeInfo.valueCount();
        }

        @Override
        public long valueTotalSize() {
            return topicSizeInfo.valueTotalSize();
        }

        @Override
        public int hashCode() {
            // Hashes the same five fields that equals compares, so equal results hash alike.
            return hash(path, properties, type, value, topicSizeInfo);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            TopicResultImpl<?> other = (TopicResultImpl<?>) obj;
            return Objects.equals(path, other.path)
                && Objects.equals(properties, other.properties)
                && type == other.type
                && Objects.equals(value, other.value)
                && Objects.equals(topicSizeInfo, other.topicSizeInfo);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder(100);
            sb.append("TopicResult [path=")
                .append(path)
                .append(", type=")
                .append(type)
                .append(", value=")
                .append(value)
                .append(", topicSizeInfo=")
                .append(topicSizeInfo)
                .append(", properties=")
                .append(properties)
                .append(']');
            return sb.toString();
        }
    }
}
