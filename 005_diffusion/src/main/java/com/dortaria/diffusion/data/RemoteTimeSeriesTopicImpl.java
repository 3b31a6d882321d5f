/*
 * Mirrors a time series topic fed from an upstream server. Each full value or delta becomes an
 * event that is appended to a TimeSeriesStorage and also kept by the base class as the retained
 * binary value. Byte metrics follow the storage's growth, not the retained value's size. So
 * updateMetrics does nothing here, append adds the change in stored size, and byteCount reports
 * the storage total so that onRemoved subtracts it. allEvents queries the entire stored range and
 * re-serialises each event with the topic's event data type.
 */
package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.timeseries.query.TimeSeriesStorage;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.views.TimeSeriesSource;

import java.util.stream.Stream;

/**
 * A TimeSeries topic that is initialised from updates sent from upstream
 * replication servers.
 * <p>
 * Topic type: TIME_SERIES
 *
 */
final class RemoteTimeSeriesTopicImpl extends RemoteTopicImpl<TimeSeries.Event<IBytes>>
        implements TimeSeriesSource {

    /**
     * Holds every appended event; its stored size is the byte count this topic reports.
     */
    private final TimeSeriesStorage theStorage;

    RemoteTimeSeriesTopicImpl(
            final String path,
            final int topicId,
            final InternalTopicSpecification<TimeSeries.Event<IBytes>> specification,
            final TimeSeriesStorage storage,
            final TopicRemovalMonitor topicRemovalMonitor,
            final RemoteServerContext remoteServerContext) {

        super(path, topicId, specification, topicRemovalMonitor, remoteServerContext);
        theStorage = storage;
    }

    @Override
    public Stream<IBytes> allEvents() {
        // Events are read through a view typed by the series value type, then turned back into
        // topic-level bytes one by one.
        return theStorage
                .view(getValueDataType())
                .query(RangeQueryParameters.ENTIRE_RANGE)
                .getEvents()
                .stream()
                .map(e -> IBytes.toIBytes(getDataType().toBytes(e)));
    }

    @Override
    public DataType<?> getValueDataType() {
        return getTopicSpecification().getTimeSeriesValueDataType();
    }

    @Override
    protected void doUpdate(final IBytes value) {
        // Appending first charges the storage growth to metrics; storeValue then keeps the bytes
        // as the base for the next delta, and its updateMetrics call adds nothing here.
        append(getDataType().readValue(value));
        storeValue(value);
    }

    @Override
    public void updateMetrics(IBytes bytes) {
        // Metrics are updated from the stored size in append
    }

    @Override
    protected void doApplyDelta(final IBytes delta) {
        final DeltaType<TimeSeries.Event<IBytes>, BinaryDelta> deltaType =
            TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE.binaryDeltaType();

        // The delta is applied to the last retained event, not to the storage, so a full value
        // must have been received before any delta.
        final TimeSeries.Event<IBytes> currentObject =
            TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE.readValue(getRetainedBinaryValue());
        final BinaryDelta deltaObject = deltaType.readDelta(delta);
        final TimeSeries.Event<IBytes> newObject = deltaType.apply(currentObject, deltaObject);

        append(newObject);
        storeValue(IBytes.toIBytes(TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE.toBytes(newObject)));
    }

    private void append(TimeSeries.Event<IBytes> event) {
        final long oldBytes = theStorage.storedBytes();
        theStorage.append(event);
        // Charges only the growth, for example 1000 stored bytes before and 1040 after adds 40.
        getMetrics().addBytes(theStorage.storedBytes() - oldBytes);
    }

    @Override
    protected long byteCount() {
        return theStorage.storedBytes();
    }
}
