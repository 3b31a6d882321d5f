package com.dortaria.diffusion.timeseries.dsl;

import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;

/**
 * Parser for time series range expressions.
 */
public interface TimeSeriesRangeParser {

    /**
     * The result of parsing an expression.
     */
    public interface Range {

        /**
         * The number of events to retain in the retained range.
         * @return the retained limit (in events).
         */
        long getLimit();

        /**
         * The duration of events to retain in the retained range.
         * @return the retained duration (in millis).
         */
        long getDuration();

        /**
         * Extract a query parameters object describing the range
         * specified by the parsed range expression.
         * @return the query parameters object.
         */
        RangeQueryParameters asRangeQueryParameters();

    }

    /**
     * Default retained range of 10 events.
     */
    public static final long DEFAULT_RETAINED_LIMIT = 10l;

    /**
     * Long.MAX_VALUE stands for no duration bound, as reported by a parsed range with no duration
     * set.
     */
    public static final long DEFAULT_RETAINED_DURATION = Long.MAX_VALUE;

    /**
     * Parse the provided range expression.
     * @param dslExpression the string to parse.
     * @return the parsed Range
     */
    Range parse(String dslExpression);

}
