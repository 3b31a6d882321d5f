package com.dortaria.diffusion.client.topics.impl;

import static java.util.Objects.requireNonNull;

import com.dortaria.diffusion.client.features.Topics.FetchRequest;
import com.dortaria.diffusion.client.features.Topics.FetchResult;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchRange;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.internal.BytesDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Fetch request support. Each method that changes the request returns a new
 * request; the request it is called on is left unchanged.
 *
 * @param <V> the type of the values fetched
 */
@Immutable
public final class FetchRequestImpl<V> implements FetchRequest<V> {

    /**
     * Reads the fetched value of a time series topic as an event whose value is left as bytes.
     */
    public static final TimeSeriesEventDataType<IBytes> TIME_SERIES_DATA_TYPE =
        new TimeSeriesEventDataType<>("event data type", BytesDataType.INSTANCE);

    private final FetchContext theContext;
    private final FetchRange.Limit theFrom;
    private final FetchRange.Limit theTo;
    private final Set<TopicType> theTopicTypes;
    private final Class<? extends V> theValueClass;
    private final boolean isWithProperties;
    private final int theLimit;
    private final int theMaximumResultSize;

    /**
     * Constructor of a request for all topics of all types, without values
     * or properties.
     *
     * @param context the fetch context of the session
     */
    public FetchRequestImpl(FetchContext context) {
        this(
            context,
            null,
            null,
            ALL_TYPES,
            null,
            false,
            0,
            context.getMaximumMessageSize());
    }

    private FetchRequestImpl(
        FetchContext context,
        FetchRange.Limit from,
        FetchRange.Limit to,
        Set<TopicType> topicTypes,
        Class<? extends V> valueClass,
        boolean withProperties,
        int limit,
        int maximumResultSize) {

        theContext = context;
        theFrom = from;
        theTo = to;
        theTopicTypes = topicTypes;
        theValueClass = valueClass;
        isWithProperties = withProperties;
        theLimit = limit;
        theMaximumResultSize = maximumResultSize;
    }

    private FetchRequestImpl<V> withRange(FetchRange.Limit from, FetchRange.Limit to) {
        return new FetchRequestImpl<>(
            theContext, from, to, theTopicTypes, theValueClass, isWithProperties, theLimit, theMaximumResultSize);
    }

    @Override
    public FetchRequest<V> from(String from) {
        return withRange(new FetchRange.Limit(requireNonNull(from, "from is null"), true), theTo);
    }

    @Override
    public FetchRequest<V> after(String after) {
        return withRange(new FetchRange.Limit(requireNonNull(after, "after is null"), false), theTo);
    }

    @Override
    public FetchRequest<V> to(String to) {
        return withRange(theFrom, new FetchRange.Limit(requireNonNull(to, "to is null"), true));
    }

    @Override
    public FetchRequest<V> before(String before) {
        return withRange(theFrom, new FetchRange.Limit(requireNonNull(before, "before is null"), false));
    }

    @Override
    public FetchRequest<V> topicTypes(Set<TopicType> types) {
        if (requireNonNull(types, "types is null").isEmpty()) {
            throw new IllegalArgumentException("No topic types specified");
        }
        if (!ALL_TYPES.containsAll(types)) {
            throw new IllegalArgumentException("Invalid topic types " + types);
        }
        return new FetchRequestImpl<>(
            theContext,
            theFrom,
            theTo,
            Collections.unmodifiableSet(EnumSet.copyOf(types)),
            theValueClass,
            isWithProperties,
            theLimit,
            theMaximumResultSize);
    }

    /**
     * Values are fetched only for the topics whose values can be read as the
     * value type: the topic types are narrowed to those. The events of time
     * series topics are kept; their values are read as the value type.
     */
    @Override
    public <T> FetchRequest<T> withValues(Class<? extends T> valueType) {
        requireNonNull(valueType, "valueType is null");
        final Set<TopicType> types = EnumSet.noneOf(TopicType.class);
        for (TopicType type : theTopicTypes) {
            if (type == TopicType.TIME_SERIES || readableAs(type, valueType)) {
                types.add(type);
            }
        }
        if (types.isEmpty()) {
            throw new IllegalArgumentException(
                "No topic type of " + theTopicTypes + " has values of " + valueType);
        }
        return new FetchRequestImpl<>(
            theContext,
            theFrom,
            theTo,
            Collections.unmodifiableSet(types),
            valueType,
            isWithProperties,
            theLimit,
            theMaximumResultSize);
    }

    private boolean readableAs(TopicType type, Class<?> valueType) {
        if (valueType == Object.class) {
            return true;
        }
        try {
            final DataType<?> dataType = theContext.getTopicTypeToDataType().get(type);
            return dataType.canReadAs(valueType);
        }
        catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The fetch query of this protocol carries no option for value sizes,
     * so the request is returned unchanged.
     */
    @Override
    public FetchRequest<V> withSizes() {
        return this;
    }

    @Override
    public FetchRequest<V> withProperties() {
        return new FetchRequestImpl<>(
            theContext, theFrom, theTo, theTopicTypes, theValueClass, true, theLimit, theMaximumResultSize);
    }

    /**
     * The fetch query of this protocol carries no option for unpublished
     * delayed topics, so the request is returned unchanged.
     */
    @Override
    public FetchRequest<V> withUnpublishedDelayedTopics() {
        return this;
    }

    @Override
    public FetchRequest<V> first(int count) {
        if (count < 0) {
            throw new IllegalArgumentException("Negative count: " + count);
        }
        return new FetchRequestImpl<>(
            theContext, theFrom, theTo, theTopicTypes, theValueClass, isWithProperties, count, theMaximumResultSize);
    }

    /**
     * A negative limit asks for the last topics of the range.
     */
    @Override
    public FetchRequest<V> last(int count) {
        if (count < 0) {
            throw new IllegalArgumentException("Negative count: " + count);
        }
        return new FetchRequestImpl<>(
            theContext, theFrom, theTo, theTopicTypes, theValueClass, isWithProperties, -count, theMaximumResultSize);
    }

    /**
     * The result size is at most the maximum message size of the session.
     */
    @Override
    public FetchRequest<V> maximumResultSize(int size) {
        return new FetchRequestImpl<>(
            theContext,
            theFrom,
            theTo,
            theTopicTypes,
            theValueClass,
            isWithProperties,
            theLimit,
            Math.min(size, theContext.getMaximumMessageSize()));
    }

    /**
     * The fetch query of this protocol carries no option for deep branches,
     * so only the arguments are checked and the request is returned unchanged.
     */
    @Override
    public FetchRequest<V> limitDeepBranches(int depth, int leafEntries) {
        if (depth < 0 || leafEntries < 0) {
            throw new IllegalArgumentException("Negative depth or leaf entries");
        }
        return this;
    }

    @Override
    public CompletableFuture<FetchResult<V>> fetch(String selector) {
        return fetch(theContext.getSelectorParser().parse(requireNonNull(selector, "selector is null")));
    }

    @Override
    public CompletableFuture<FetchResult<V>> fetch(TopicSelector selector) {
        final FetchRange range =
            theFrom == null && theTo == null ? FetchRange.UNBOUNDED : new FetchRange(theFrom, theTo);

        final FetchQuery query = new FetchQuery(
            requireNonNull(selector, "selector is null").getExpression(),
            range,
            theTopicTypes,
            theValueClass != null,
            isWithProperties,
            theLimit,
            theMaximumResultSize);

        return theContext.getFetchService()
            .sendCommand(query)
            .thenApply(result -> FetchResultImpl.create(
                theValueClass,
                result,
                theContext.getTopicTypeToDataType(),
                theContext.getDataTypes()));
    }

    @Override
    public String toString() {
        return "FetchRequest [From=" + theFrom + ", To=" + theTo + ", TopicTypes=" + theTopicTypes +
            ", ValueClass=" + theValueClass + ", WithProperties=" + isWithProperties +
            ", Limit=" + theLimit + ", MaximumResultSize=" + theMaximumResultSize + "]";
    }
}
