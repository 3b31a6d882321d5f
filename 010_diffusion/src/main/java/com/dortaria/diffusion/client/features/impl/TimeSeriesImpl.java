/*
 * Appends, edits and range-queries time series events. Each value is encoded with a data type
 * chosen by its class and sent on one of four services that are looked up once, in the
 * constructor. Every update method follows the same order: resolve the data type through the
 * private helper, encode the value, then send. The returned future holds the metadata the service
 * replies with for the event. Range queries are not sent from here; a new query object bound to
 * the range query service is handed back instead.
 */
package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeseries.query.RangeQueryImpl;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequest;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequest;

import java.time.Instant;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link TimeSeries}.
 */
@Immutable
public final class TimeSeriesImpl extends AbstractFeature implements TimeSeries {

    private final DataTypes dataTypes;

    private final ServiceReference<TimeSeriesAppendRequest, EventMetadata> appendService;

    private final ServiceReference<TimeSeriesTimestampAppendRequest, EventMetadata> timestampAppendService;

    private final ServiceReference<TimeSeriesEditRequest, EventMetadata> editService;

    private final ServiceReference<RangeQueryRequest, RangeQueryResult> rangeQueryService;

    /**
     * Constructor.
     *
     * @param session the session to which this feature is attached
     * @param internalSession the internal session
     * @param dataTypes the data types of the values
     */
    public TimeSeriesImpl(Session session, InternalSession internalSession, DataTypes dataTypes) {
        super(session, internalSession);
        this.dataTypes = dataTypes;

        // All four service references are obtained once and shared by every call on this feature.
        appendService = internalSession.getServiceLocator().obtainService(CommonServices.TIME_SERIES_APPEND);
        timestampAppendService =
            internalSession.getServiceLocator().obtainService(CommonServices.TIME_SERIES_TIMESTAMP_APPEND);
        editService = internalSession.getServiceLocator().obtainService(CommonServices.TIME_SERIES_EDIT);
        rangeQueryService = internalSession.getServiceLocator().obtainService(CommonServices.RANGE_QUERY);
    }

    @Override
    public <V> CompletableFuture<EventMetadata> append(String topicPath, Class<V> valueType, V value)
        throws IllegalArgumentException {

        // The value class goes through the helper before the topic path is looked at. The value is
        // then encoded on the calling thread, and the cast requires toBytes to return an IBytes.
        final DataType<V> dataType = dataType(valueType);
        return appendService.sendCommand(
            new TimeSeriesAppendRequest(
                requireNonNull(topicPath, "topicPath is null"),
                dataType,
                (IBytes) dataType.toBytes(value)));
    }

    @Override
    public <V> CompletableFuture<EventMetadata> append(
        String topicPath,
        Class<V> valueType,
        V value,
        Instant timestamp) throws IllegalArgumentException {

        // The timestamp is sent as epoch milliseconds, and sub-millisecond parts are dropped. For
        // example, one second plus 999,999 nanoseconds is sent as 1000. An instant outside the
        // long millisecond range throws ArithmeticException.
        final DataType<V> dataType = dataType(valueType);
        return timestampAppendService.sendCommand(
            new TimeSeriesTimestampAppendRequest(
                requireNonNull(topicPath, "topicPath is null"),
                dataType,
                (IBytes) dataType.toBytes(value),
                requireNonNull(timestamp, "timestamp is null").toEpochMilli()));
    }

    @Override
    public <V> CompletableFuture<EventMetadata> edit(
        String topicPath,
        long eventSequence,
        Class<V> valueType,
        V value) throws IllegalArgumentException {

        // The event sequence is passed on exactly as given, with no range check in this method.
        final DataType<V> dataType = dataType(valueType);
        return editService.sendCommand(
            new TimeSeriesEditRequest(
                requireNonNull(topicPath, "topicPath is null"),
                dataType,
                eventSequence,
                (IBytes) dataType.toBytes(value)));
    }

    @Override
    public RangeQuery<Bytes> rangeQuery() {
        // Each call builds a new query object, whose value type starts as Bytes.
        return new RangeQueryImpl<>(rangeQueryService, Bytes.class);
    }

    /**
     * The data type of the values, after checking that the session is open. An unknown class
     * gives IllegalArgumentException from the data types.
     */
    private <V> DataType<V> dataType(Class<V> valueType) {
        internalSession();
        return dataTypes.getByClass(requireNonNull(valueType, "valueType is null"));
    }
}
