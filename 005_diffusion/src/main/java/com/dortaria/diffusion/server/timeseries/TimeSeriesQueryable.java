package com.dortaria.diffusion.server.timeseries;

import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;

/**
 * Interface for a component which is backed by a time series which can be
 * queried.
 */
@FunctionalInterface
public interface TimeSeriesQueryable {

    /**
     * Perform a range query against the component.
     *
     * @param queryParameters the query parameters
     * @return the query result
     */
    RangeQueryResult query(RangeQueryParameters queryParameters);
}
