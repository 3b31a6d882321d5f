package com.dortaria.diffusion.data;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.topics.views.TimeSeriesSource;

import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/**
 * Interface for TimeSeries Topics.
 *
 */
public interface TimeSeriesTopic extends TimeSeriesSource, UniversalTopic, TimeSeriesQueryable {

    /**
     * Append a value to a time series topic at current time.
     */
    CompletionStage<TimeSeries.EventMetadata> append(String originator, DataType<?> valueType, IBytes value);

    /**
     * Append a value to a time series topic.
     */
    CompletionStage<TimeSeries.EventMetadata> append(String originator, DataType<?> valueType, IBytes value,
        long timestamp);

    /**
     * Edits items from the tail of the series.
     */
    CompletionStage<TimeSeries.EventMetadata> edit(String originator, DataType<?> valueType, IBytes value,
        long sequence, Consumer<TimeSeries.EventMetadata> editor);

}
