package com.dortaria.diffusion.client.topics.impl;

import com.dortaria.diffusion.datatype.internal.BytesDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;

/**
 * Fetch request support.
 *
 * @param <V> the type of the values fetched
 */
public final class FetchRequestImpl<V> {

    /**
     * Reads the fetched value of a time series topic as an event whose value is left as bytes.
     */
    public static final TimeSeriesEventDataType<IBytes> TIME_SERIES_DATA_TYPE =
        new TimeSeriesEventDataType<>("event data type", BytesDataType.INSTANCE);
}
