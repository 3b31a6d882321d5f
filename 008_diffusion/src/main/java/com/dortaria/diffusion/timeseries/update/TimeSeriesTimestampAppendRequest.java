package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A request to append a value to a time series topic with a timestamp given by the caller.
 */
@Immutable
public final class TimeSeriesTimestampAppendRequest extends TimeSeriesAppendRequest {

    private final long timestamp;

    /**
     * Constructor.
     *
     * @param topicPath the path of the time series topic
     * @param dataType the data type of the value
     * @param value the value
     * @param timestamp the timestamp of the event, in milliseconds since the epoch
     */
    public TimeSeriesTimestampAppendRequest(String topicPath, DataType<?> dataType, IBytes value, long timestamp) {
        super(topicPath, dataType, value);
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Long.hashCode(timestamp);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimeSeriesTimestampAppendRequest
            && super.equals(o)
            && timestamp == ((TimeSeriesTimestampAppendRequest) o).timestamp;
    }

    @Override
    public Map<String, Object> getJournableContext() {
        final Map<String, Object> context = super.getJournableContext();
        context.put("timestamp", timestamp);
        return context;
    }
}
