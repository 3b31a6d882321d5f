package com.dortaria.diffusion.data;

import static com.dortaria.diffusion.data.TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicSizeInfo;
import com.dortaria.diffusion.command.commands.fetch.TimeSeriesSizeInfo;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.multiplexer.server.LoadMessageFactory;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.server.timeseries.query.TimeSeriesStorage;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.views.DerivedTimeSeriesReferenceTopic;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.stream.Stream;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A time series reference topic that keeps its own events, in its own {@link TimeSeriesStorage}. Each value of a
 * value topic that is not a time series is appended as an event by the topic view's principal.
 */
@ThreadSafe
public final class DerivedTimeSeriesReferenceTopicImpl extends DerivedReferenceTopicImpl<TimeSeries.Event<IBytes>>
    implements DerivedTimeSeriesReferenceTopic {

    @GuardedBy("lock()")
    private final TimeSeriesStorage theStorage;

    private final RangeQueryParameters theSubscriptionRange;

    /**
     * Constructor.
     *
     * @param path the topic path
     * @param context the topic context
     * @param topicId the topic id
     * @param initialState the initial topic state
     * @param specification the interned specification
     * @param matchedTopic the topic which this topic was created for
     * @param valueTopic the topic which provides the values
     * @param topicView the topic view which created this topic
     * @param storage the event storage
     * @param subscriptionRange the range of events sent to new subscribers
     */
    DerivedTimeSeriesReferenceTopicImpl(
        String path,
        TopicContext context,
        int topicId,
        TopicState initialState,
        InternalTopicSpecification<TimeSeries.Event<IBytes>> specification,
        ReferenceSource matchedTopic,
        ReferenceSource valueTopic,
        TopicViewModel topicView,
        TimeSeriesStorage storage,
        RangeQueryParameters subscriptionRange) {
        super(path, context, topicId, initialState, specification, matchedTopic, valueTopic, topicView);
        theStorage = storage;
        theSubscriptionRange = subscriptionRange;
    }

    @Override
    public void initialiseValue(IBytes value) {
        // As the superclass's, without the source's lock
        if (value != null) {
            theStorage.append(IBYTES_EVENT_DATA_TYPE.readValue(value));
        }
        super.initialiseValue(value);
    }

    @Override
    public void initialiseFromValue(String sourcePath, IBytes value) {
        initialiseValue(toEvent(value));
    }

    @Override
    public void onNewValue(TopicViewEvaluationContextUpdate currentContext, IBytes binary) {
        synchronized (lock()) {
            if (binary != null && binary.equals(latestValue())) {
                // The value it has, given again (a delayed view's reevaluation gives it to each
                // topic it keeps, after the source's update): no event, as a JSON topic sends no delta
                return;
            }
            super.onNewValue(currentContext, toEvent(binary));
        }
    }

    /**
     * Returns the latest event, or its value if the value topic is not a time series; null if none.
     */
    @GuardedBy("lock()")
    private IBytes latestValue() {
        final IBytes event = getRetainedBinaryValue();
        if (event == null || getValueTopic().getTopicType() == TopicType.TIME_SERIES) {
            return event;
        }
        return IBYTES_EVENT_DATA_TYPE.readValue(event).value();
    }

    /**
     * Returns a value of a value topic that is not a time series as the next event, by the topic view's principal, as
     * a session's set of a time series topic appends one by the session's principal; an event as it is.
     */
    @GuardedBy("lock()")
    private IBytes toEvent(IBytes value) {
        if (value == null || getValueTopic().getTopicType() == TopicType.TIME_SERIES) {
            return value;
        }
        final TimeSeries.EventMetadata metadata = new EventMetadataImpl(
            theStorage.nextSequenceNumber(),
            System.currentTimeMillis(),
            getTopicView().getAuthenticatedPrincipal().getPrincipal());
        return IBytes.toIBytes(IBYTES_EVENT_DATA_TYPE.toBytes(EventImpl.createEvent(metadata, metadata, value)));
    }

    @Override
    protected void storeValue(IBytes value) {
        if (value != null) {
            theStorage.append(IBYTES_EVENT_DATA_TYPE.readValue(value));
        }
        super.storeValue(value);
    }

    @Override
    public DataType<?> getValueDataType() {
        return getTopicSpecification().getTimeSeriesValueDataType();
    }

    @Override
    public Stream<IBytes> allEvents() {
        return query(RangeQueryParameters.ENTIRE_RANGE)
            .getEvents()
            .stream()
            .map(e -> IBytes.toIBytes(IBYTES_EVENT_DATA_TYPE.toBytes(e)));
    }

    @Override
    public RangeQueryResult query(RangeQueryParameters queryParameters) {
        synchronized (lock()) {
            return theStorage.view(getValueDataType()).query(queryParameters);
        }
    }

    @Override
    public LoadMessageFactory getLoadMessagesFactory() {
        final IBytes value = getRetainedBinaryValue();
        if (value == null) {
            return mt -> TopicLoadMessages.NO_MESSAGES;
        }
        final boolean publishValuesOnly =
            "true".equals(getTopicSpecification().getProperties().get("PUBLISH_VALUES_ONLY"));
        return mt -> new TimeSeriesTopicLoadMessages(publishValuesOnly, this::query, theSubscriptionRange, mt, value);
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
