package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.OperationType;
import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.command.commands.fetch.TimeSeriesSizeInfo;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.BytesDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.multiplexer.server.LoadMessageFactory;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.timeseries.query.TimeSeriesStorage;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A time series topic. Its value is the latest event; the events within the retained range are
 * kept in a {@link TimeSeriesStorage}.
 * <p>
 * Topic type: TIME_SERIES
 */
@ThreadSafe
public class TimeSeriesTopicImpl extends UniversalTopicImpl<TimeSeries.Event<IBytes>> implements TimeSeriesTopic {

    /**
     * Events are handled with raw bytes as their value, whatever the topic's value data type.
     */
    public static final TimeSeriesEventDataType<IBytes> IBYTES_EVENT_DATA_TYPE =
        new TimeSeriesEventDataType<>("event data type", BytesDataType.INSTANCE);

    @GuardedBy("lock()")
    private final TimeSeriesStorage theStorage;

    private final RangeQueryParameters theSubscriptionRange;

    /**
     * The sequence after that of the latest accepted event, which may not be in the storage yet
     * because updates are committed after they are logged.
     */
    @GuardedBy("lock()")
    private long thePendingSequence;

    /**
     * The accepted events that are not in the storage yet, by sequence, which an edit may name.
     */
    @GuardedBy("lock()")
    private final Map<Long, TimeSeries.EventMetadata> thePendingEvents = new HashMap<>();

    /**
     * Constructor.
     *
     * @param path the topic path
     * @param context the topic context
     * @param topicId the topic id
     * @param initialState the initial topic state
     * @param isReplicated whether the topic is replicated
     * @param specification the interned specification
     * @param storage the event storage
     * @param subscriptionRange the range of events sent to new subscribers
     * @param topicRemovalMonitor the removal monitor
     */
    public TimeSeriesTopicImpl(
        String path,
        TopicContext context,
        int topicId,
        TopicState initialState,
        boolean isReplicated,
        InternalTopicSpecification<TimeSeries.Event<IBytes>> specification,
        TimeSeriesStorage storage,
        RangeQueryParameters subscriptionRange,
        TopicRemovalMonitor topicRemovalMonitor) {
        this(path, context, topicId, initialState, isReplicated, specification, storage, subscriptionRange,
            topicRemovalMonitor, null);
    }

    /**
     * Constructor for a topic that starts with an event that has not been published.
     *
     * @param path the topic path
     * @param context the topic context
     * @param topicId the topic id
     * @param initialState the initial topic state
     * @param isReplicated whether the topic is replicated
     * @param specification the interned specification
     * @param storage the event storage
     * @param subscriptionRange the range of events sent to new subscribers
     * @param topicRemovalMonitor the removal monitor
     * @param initialValue the initial event, or null
     */
    public TimeSeriesTopicImpl(
        String path,
        TopicContext context,
        int topicId,
        TopicState initialState,
        boolean isReplicated,
        InternalTopicSpecification<TimeSeries.Event<IBytes>> specification,
        TimeSeriesStorage storage,
        RangeQueryParameters subscriptionRange,
        TopicRemovalMonitor topicRemovalMonitor,
        IBytes initialValue) {
        super(path, context, topicId, initialState, isReplicated, specification, topicRemovalMonitor, null);
        theStorage = storage;
        theSubscriptionRange = subscriptionRange;
        if (initialValue != null) {
            storeInitialValue(OperationType.APPLICATION, initialValue);
        }
    }

    /**
     * Creates the event storage for the TIME_SERIES_RETAINED_RANGE property of a specification.
     * Without it, the last 10 events are kept with no age limit.
     *
     * @param specification the specification
     * @param parser the range parser
     * @return new storage
     * @throws TopicAddSpecificationException if the range is not valid
     */
    static TimeSeriesStorage getTimeSeriesStorage(TopicSpecification specification, TimeSeriesRangeParser parser)
        throws TopicAddSpecificationException {
        final String expression = specification.getProperties().get("TIME_SERIES_RETAINED_RANGE");
        if (expression == null) {
            return TimeSeriesStorage.create(
                TimeSeriesRangeParser.DEFAULT_RETAINED_LIMIT,
                TimeSeriesRangeParser.DEFAULT_RETAINED_DURATION);
        }
        final TimeSeriesRangeParser.Range range = parse(expression, parser);
        return TimeSeriesStorage.create(range.getLimit(), range.getDuration());
    }

    /**
     * Returns the range of events that new subscribers receive, from the
     * TIME_SERIES_SUBSCRIPTION_RANGE property of a specification. Without it, the default range
     * query is used.
     *
     * @param specification the specification
     * @param parser the range parser
     * @return the subscription range
     * @throws TopicAddSpecificationException if the range is not valid
     */
    static RangeQueryParameters getSubscriptionRange(TopicSpecification specification, TimeSeriesRangeParser parser)
        throws TopicAddSpecificationException {
        final String expression = specification.getProperties().get("TIME_SERIES_SUBSCRIPTION_RANGE");
        if (expression == null) {
            return RangeQueryParameters.DEFAULT_RANGE_QUERY;
        }
        return parse(expression, parser).asRangeQueryParameters();
    }

    private static TimeSeriesRangeParser.Range parse(String expression, TimeSeriesRangeParser parser)
        throws TopicAddSpecificationException {
        try {
            return parser.parse(expression);
        }
        catch (IllegalArgumentException e) {
            throw new TopicAddSpecificationException("Invalid time series range " + expression);
        }
    }

    @Override
    public DataType<?> getValueDataType() {
        return getTopicSpecification().getTimeSeriesValueDataType();
    }

    /**
     * The events in sequence order, as they were appended, with the edits of events no longer retained (which no
     * query gives): a topic promoted from file to the cluster logs them so, and the partition log takes a gap in the
     * sequences as the start of a new series. A storage retaining no events gives the latest event, the topic's value,
     * which gives the next sequence.
     */
    @Override
    public Stream<IBytes> allEvents() {
        synchronized (lock()) {
            final List<TimeSeries.Event<IBytes>> events = theStorage.events();
            if (events.isEmpty() && getRetainedBinaryValue() != null) {
                return Stream.of(getRetainedBinaryValue());
            }
            return events
                .stream()
                .map(e -> IBytes.toIBytes(IBYTES_EVENT_DATA_TYPE.toBytes(e)));
        }
    }

    @Override
    public RangeQueryResult query(RangeQueryParameters queryParameters) {
        synchronized (lock()) {
            return theStorage.view(getValueDataType()).query(queryParameters);
        }
    }

    @Override
    public CompletionStage<TimeSeries.EventMetadata> append(String originator, DataType<?> valueType, IBytes value) {
        // The time is taken under the lock, so no later time of another append is stored before it
        synchronized (lock()) {
            return append(originator, valueType, value, System.currentTimeMillis());
        }
    }

    @Override
    public CompletionStage<TimeSeries.EventMetadata> append(
        String originator,
        DataType<?> valueType,
        IBytes value,
        long timestamp) {
        synchronized (lock()) {
            if (!isCompatible(valueType)) {
                return incompatible(valueType);
            }
            if (theStorage.isInvalidTimestamp(timestamp)) {
                return CompletableFutures.failedFuture(
                    new IllegalArgumentException("Timestamp " + timestamp + " is before the latest event of " + getPath()));
            }
            try {
                validate(value);
            }
            catch (InvalidDataException e) {
                return CompletableFutures.failedFuture(e);
            }
            final TimeSeries.EventMetadata metadata =
                new EventMetadataImpl(nextSequence(), timestamp, originator);
            thePendingEvents.put(metadata.sequence(), metadata);
            return publishEvent(EventImpl.createEvent(metadata, metadata, value));
        }
    }

    @Override
    public CompletionStage<TimeSeries.EventMetadata> edit(
        String originator,
        DataType<?> valueType,
        IBytes value,
        long sequence,
        Consumer<TimeSeries.EventMetadata> editor) {
        synchronized (lock()) {
            if (!isCompatible(valueType)) {
                return incompatible(valueType);
            }
            try {
                validate(value);
            }
            catch (InvalidDataException e) {
                return CompletableFutures.failedFuture(e);
            }
            final TimeSeries.EventMetadata original =
                thePendingEvents.getOrDefault(sequence, theStorage.getOriginalEventMetadata(sequence));
            if (original == null) {
                return CompletableFutures.failedFuture(
                    new IllegalArgumentException("No event with sequence " + sequence + " in " + getPath()));
            }
            // The editor may throw to refuse the edit of the original event.
            try {
                editor.accept(original);
            }
            catch (RuntimeException e) {
                return CompletableFutures.failedFuture(e);
            }
            final long timestamp = System.currentTimeMillis();
            if (theStorage.isInvalidTimestamp(timestamp)) {
                return CompletableFutures.failedFuture(
                    new IllegalArgumentException("Timestamp " + timestamp + " is before the latest event of " + getPath()));
            }
            final TimeSeries.EventMetadata metadata =
                new EventMetadataImpl(nextSequence(), timestamp, originator);
            return publishEvent(EventImpl.createEvent(metadata, original, value));
        }
    }

    /**
     * A session's set of a time series topic appends an event with the value, by the current
     * principal, as an append does.
     */
    @Override
    public CompletionStage<?> setAsync(OperationType opType, IBytes bytes) {
        return opType == OperationType.APPLICATION ?
            append(CurrentPrincipal.currentPrincipal().getPrincipal(), getValueDataType(), bytes) :
            updateAsync(opType, bytes);
    }

    /**
     * Returns the first event of a time series topic that a session adds with a value: the value
     * by the current principal, with sequence 0.
     *
     * @param value the event value
     * @return the serialised event
     */
    public static IBytes firstEvent(IBytes value) {
        final TimeSeries.EventMetadata metadata =
            new EventMetadataImpl(0, System.currentTimeMillis(), CurrentPrincipal.currentPrincipal().getPrincipal());
        return IBytes.toIBytes(IBYTES_EVENT_DATA_TYPE.toBytes(EventImpl.createEvent(metadata, metadata, value)));
    }

    @GuardedBy("lock()")
    private long nextSequence() {
        final long sequence = Math.max(theStorage.nextSequenceNumber(), thePendingSequence);
        thePendingSequence = sequence + 1;
        return sequence;
    }

    @Override
    public void rollbackUncommittedUpdates() {
        synchronized (lock()) {
            super.rollbackUncommittedUpdates();
            thePendingSequence = 0;
            thePendingEvents.clear();
        }
    }

    /**
     * A topic with the VALIDATE_VALUES property checks an event's value against the event value
     * type, as the initial value of a time series topic is, before the event takes a sequence.
     *
     * @throws InvalidDataException if the value is not valid
     */
    private void validate(IBytes value) {
        if (getTopicSpecification().validatesValues()) {
            getValueDataType().validate(value);
        }
    }

    private boolean isCompatible(DataType<?> valueType) {
        return valueType.getTypeName().equals(getValueDataType().getTypeName());
    }

    private <T> CompletionStage<T> incompatible(DataType<?> valueType) {
        return CompletableFutures.failedFuture(new IncompatibleTopicException(
            "Time series topic " + getPath() + " has value type " + getValueDataType().getTypeName() +
                ", not " + valueType.getTypeName()));
    }

    @GuardedBy("lock()")
    private CompletionStage<TimeSeries.EventMetadata> publishEvent(TimeSeries.Event<IBytes> event) {
        return updateAsync(OperationType.APPLICATION, IBytes.toIBytes(IBYTES_EVENT_DATA_TYPE.toBytes(event)))
            .thenApply(x -> (TimeSeries.EventMetadata) event);
    }

    @Override
    protected void onStoreValue(IBytes newValue) {
        final TimeSeries.Event<IBytes> event = IBYTES_EVENT_DATA_TYPE.readValue(newValue);
        theStorage.append(event);
        thePendingEvents.remove(event.sequence());
    }

    /**
     * An event whose sequence the storage holds: the member that gains a partition replays the partition's log
     * onto the time series it holds as replicas, and an owner coming back sends them the events it replays.
     */
    @Override
    protected boolean isHeld(IBytes newValue) {
        return theStorage.isDuplicateSequence(IBYTES_EVENT_DATA_TYPE.readValue(newValue).sequence());
    }

    @Override
    protected long byteCount() {
        synchronized (lock()) {
            return theStorage.storedBytes();
        }
    }

    @Override
    public LoadMessageFactory createLoadMessageFactory(IBytes initialValue) {
        if (initialValue == null) {
            return mt -> TopicLoadMessages.NO_MESSAGES;
        }
        final boolean publishValuesOnly = isPublishValuesOnly();
        return mt -> new TimeSeriesTopicLoadMessages(
            publishValuesOnly,
            this::query,
            theSubscriptionRange,
            mt,
            initialValue);
    }

    @Override
    public FetchTopicSizeInfo getSizeInfo() {
        synchronized (lock()) {
            if (getRetainedBinaryValue() == null) {
                return FetchTopicSizeInfo.NO_TOPIC_SIZE_INFO;
            }
            return new TimeSeriesSizeInfo(
                theStorage.latestEventBytes(),
                theStorage.storedEvents(),
                theStorage.storedBytes());
        }
    }
}
