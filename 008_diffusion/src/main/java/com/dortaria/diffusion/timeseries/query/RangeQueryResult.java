package com.dortaria.diffusion.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The result of a range query of a time series: the events selected, with their values as bytes
 * of the time series' value data type.
 */
@Immutable
public final class RangeQueryResult {

    private final DataType<?> valueDataType;
    private final long selectedCount;
    private final List<TimeSeries.Event<IBytes>> events;
    private final TimeSeries.QueryResult.StreamStructure streamStructure;

    /**
     * Constructor for a value event stream.
     *
     * @param valueDataType the data type of the values
     * @param selectedCount the number of events selected, which may exceed the number of events
     *        held when the query has a limit
     * @param events the events
     */
    public RangeQueryResult(
        DataType<?> valueDataType,
        long selectedCount,
        List<TimeSeries.Event<IBytes>> events) {
        this(valueDataType, selectedCount, events, TimeSeries.QueryResult.StreamStructure.VALUE_EVENT_STREAM);
    }

    /**
     * Constructor.
     *
     * @param valueDataType the data type of the values
     * @param selectedCount the number of events selected, which may exceed the number of events
     *        held when the query has a limit
     * @param events the events
     * @param queryType the type of the query, which gives the structure of the events
     */
    public RangeQueryResult(
        DataType<?> valueDataType,
        long selectedCount,
        List<TimeSeries.Event<IBytes>> events,
        RangeQueryParameters.QueryType queryType) {
        this(valueDataType, selectedCount, events, queryType.streamStructure());
    }

    /**
     * Constructor.
     *
     * @param valueDataType the data type of the values
     * @param selectedCount the number of events selected
     * @param events the events
     * @param streamStructure the structure of the events
     */
    public RangeQueryResult(
        DataType<?> valueDataType,
        long selectedCount,
        List<TimeSeries.Event<IBytes>> events,
        TimeSeries.QueryResult.StreamStructure streamStructure) {
        this.valueDataType = valueDataType;
        this.selectedCount = selectedCount;
        this.events = Collections.unmodifiableList(events);
        this.streamStructure = streamStructure;
    }

    public DataType<?> getValueDataType() {
        return valueDataType;
    }

    public long getSelectedCount() {
        return selectedCount;
    }

    public List<TimeSeries.Event<IBytes>> getEvents() {
        return events;
    }

    /**
     * @return the structure of the events, null for a subscription
     */
    public TimeSeries.QueryResult.StreamStructure getStreamStructure() {
        return streamStructure;
    }

    @Override
    public String toString() {
        return "RangeQueryResult[" + valueDataType + ", " + selectedCount + ", " + streamStructure + ", " + events + ']';
    }
}
