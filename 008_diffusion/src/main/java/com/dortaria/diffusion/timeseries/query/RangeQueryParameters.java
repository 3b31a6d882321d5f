package com.dortaria.diffusion.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Parameters which can be passed to a time series query.
 */
@Immutable
public final class RangeQueryParameters {
    /**
     * Declaration order matters. atStart returns START_POINT, so it must be set before
     * DEFAULT_RANGE is built. DEFAULT_RANGE must precede DEFAULT_RANGE_QUERY, and that must
     * precede ENTIRE_RANGE.
     */
    private static final RangeQueryParameters.Point START_POINT = new RangeQueryParameters.Point(
        0L,
        RangeQueryParameters.Point.Type.ABSOLUTE_START);
    /**
     * Default query range.
     */
    static final RangeQueryParameters.Range DEFAULT_RANGE =
            new RangeQueryParameters.Range(
                RangeQueryParameters.Point.atStart(),
                RangeQueryParameters.Point.offset(0));

    /**
     * Retrieve all the values for a time series stream.
     */
    public static final RangeQueryParameters DEFAULT_RANGE_QUERY = new RangeQueryParameters(
            QueryType.VALUES,
            DEFAULT_RANGE,
            DEFAULT_RANGE,
            Long.MAX_VALUE);

    /**
     * The default query with the {@link QueryType#ALL_EDITS} query type.
     */
    public static final RangeQueryParameters ENTIRE_RANGE =
            DEFAULT_RANGE_QUERY.withQueryType(
                    RangeQueryParameters.QueryType.ALL_EDITS);

    /**
     * The query type.
     */
    private final QueryType queryType;

    /**
     * The view range.
     */
    private final Range viewRange;

    /**
     * The edit range.
     */
    private final Range editRange;

    /**
     * The maximum number of values to return.
     */
    private final long limit;

    /**
     * Constructor.
     * @param queryType the query type
     * @param valueRange the range of value events to retrieve
     * @param editRange the range of edit events to retrieve
     * @param limit the maximum number of events to return
     */
    /* package */RangeQueryParameters(
        QueryType queryType,
        Range valueRange,
        Range editRange,
        long limit) {
        // valueRange is stored as viewRange. Nothing is checked here, and limit may be any value;
        // DEFAULT_RANGE_QUERY uses Long.MAX_VALUE. equals, hashCode and toString expect non-null
        // fields.
        this.queryType = queryType;
        this.viewRange = valueRange;
        this.editRange = editRange;
        this.limit = limit;
    }

    /**
     * Get the {@link QueryType} for this query.
     * @return the query type
     */
    public QueryType getQueryType() {
        return queryType;
    }

    /**
     * Get the {@link RangeQueryParameters.Range} determining the view events to compose the view from.
     *
     * @return range of value events used to compose the view
     */
    public Range getViewRange() {
        return viewRange;
    }

    /**
     * Get the {@link RangeQueryParameters.Range} determining the edit events to retrieve.
     *
     * @return range of edit events used to compose the view
     */
    public Range getEditRange() {
        return editRange;
    }

    /**
     * Limit the number of events contained in the results.
     * @return the limit
     */
    public long getLimit() {
        return limit;
    }

    /**
     * QueryParameterValue with a changed value range.
     * @param r the new value range
     * @return the query parameters
     */
    public RangeQueryParameters withViewRange(Range r) {
        // Each with method returns a new instance and leaves this one unchanged.
        return new RangeQueryParameters(queryType, r, editRange, limit);
    }

    /**
     * QueryParameterValue with a changed edit range.
     * @param r the new edit range
     * @return the query parameters
     */
    public RangeQueryParameters withEditRange(Range r) {
        return new RangeQueryParameters(queryType, viewRange, r, limit);
    }

    /**
     * QueryParameterValue with a new limit value.
     * @param count the new limit value
     * @return the query parameters
     */
    public RangeQueryParameters withLimit(long count) {
        // Only this path validates the limit. A negative count throws IllegalArgumentException,
        // while zero is accepted.
        return new RangeQueryParameters(queryType, viewRange, editRange, requireNonNegative("count", count));
    }

    /**
     * QueryParameterValue with a new query type.
     * @param type the query type
     * @return the query parameters
     */
    public RangeQueryParameters withQueryType(QueryType type) {
        return new RangeQueryParameters(type, viewRange, editRange, limit);
    }

    /**
     * Returns {@code true} if this query is historic, and not a streaming
     * subscription.
     *
     * @return {@code true} if the query is historic
     */
    public boolean isHistoricQuery() {
        // Only a VALUES query whose edit range equals the default (from start, until last 0) is
        // non-historic. Any other type, or any other edit range, makes it historic.
        return queryType != RangeQueryParameters.QueryType.VALUES
            || !editRange.equals(DEFAULT_RANGE);
    }

    /**
     * The type of query to perform. This is tightly bound to the operations
     * on the query parameters builder.
     *
     */
    public enum QueryType {

    /**
     * Return a view of the time series as a value event stream.
     */
    VALUES(
        ".forValues()",
        ".editRange()",
        TimeSeries.QueryResult.StreamStructure.VALUE_EVENT_STREAM),

    /**
     * Return all edits, as an edit event stream.
     */
    ALL_EDITS(
        ".forEdits()",
        ".allEdits()",
        TimeSeries.QueryResult.StreamStructure.EDIT_EVENT_STREAM),

    /**
     * Return only the latest edits, as an edit event stream.
     */
    LATEST_EDITS(
        ".forEdits()",
        ".latestEdits()",
        TimeSeries.QueryResult.StreamStructure.EDIT_EVENT_STREAM),
    /**
     * QueryParameterValue type which indicates that the parameter object is for a subscription.
     */
    SUBSCRIPTION(
        ".forEdits()",
        ".<subscription>",
        null
        );

    /**
     * The top-level operator used to create this query range.
     */
    private final String primaryOperator;

    /**
     * The operator for composing the edits range.
     */
    private final String editRangeOperator;

    /**
     * The structure of streams returned from this query type.
     */
    private final TimeSeries.QueryResult.StreamStructure streamStructure;

    /**
     * Constructor.
     * @param primaryOperator the operator used to create this query
     * @param editRangeOperator the edit range operator
     * @param streamStructure the structure of the returned stream
     */
    QueryType(String primaryOperator, String editRangeOperator,
        TimeSeries.QueryResult.StreamStructure streamStructure) {
        // The two operator strings are read only by toString. SUBSCRIPTION has a null stream
        // structure.
        this.primaryOperator = primaryOperator;
        this.editRangeOperator = editRangeOperator;
        this.streamStructure = streamStructure;
    }

    /**
     * Gets the stream structure for streams returned from this
     * query type.
     *
     * @return the result stream structure for this query type
     */
    /* package */TimeSeries.QueryResult.StreamStructure streamStructure() {
            // Null for SUBSCRIPTION.
            return streamStructure;
        }
    }

    /**
     * A range of values.
     */
    @Immutable
    public static final class Range {

        /**
         * The anchor of the range. This value must be an absolute range parameter.
         */
        private final RangeQueryParameters.Point anchor;

        /**
         * The end of the range. This value may have any type.
         */
        private final RangeQueryParameters.Point span;

        /**
         * Constructor.
         *
         * @param anchor the anchor
         * @param end the end
         */
        /* package */Range(RangeQueryParameters.Point anchor, RangeQueryParameters.Point end) {
            // The anchor must be a type with an anchor operator; NEXT and PREVIOUS points may only
            // be ends. This is checked only when assertions are enabled.
            assert anchor.isAbsolute();
            this.anchor = anchor;
            this.span = end;
        }

        /**
         * Set the anchor for this query range.
         *
         * @param sequence the range anchor
         * @return the range
         */
        public RangeQueryParameters.Range from(long sequence) {
            // A negative sequence throws IllegalArgumentException from Point.at.
            return new RangeQueryParameters.Range(RangeQueryParameters.Point.at(sequence), span);
        }

        /**
         * Set the anchor for this query range.
         *
         * @return the range
         */
        public RangeQueryParameters.Range fromStart() {
            return new RangeQueryParameters.Range(RangeQueryParameters.Point.atStart(), span);
        }

        /**
         * Set the anchor for this query range.
         *
         * @param instant the range anchor
         * @return the range
         */
        public RangeQueryParameters.Range from(Instant instant) {
            return new RangeQueryParameters.Range(RangeQueryParameters.Point.at(instant), span);
        }

        /**
         * Set the anchor for this query range.
         *
         * @param date the range anchor
         * @return the range
         */
        public RangeQueryParameters.Range from(Date date) {
            return new RangeQueryParameters.Range(RangeQueryParameters.Point.at(date), span);
        }

        /**
         * Set the anchor for this query range.
         *
         * @param count the range anchor
         * @return the range
         */
        public RangeQueryParameters.Range fromLast(long count) {
            // Offset points are valid anchors because the OFFSET types have an anchor operator.
            return new RangeQueryParameters.Range(RangeQueryParameters.Point.offset(count), span);
        }

        /**
         * Set the anchor for this query range.
         *
         * @param timeSpan the range anchor
         * @return the range
         */
        public RangeQueryParameters.Range fromLast(Duration timeSpan) {
            return new RangeQueryParameters.Range(RangeQueryParameters.Point.offset(timeSpan), span);
        }

        /**
         * Set the anchor for this query range.
         *
         * @param timeSpan the range span - this is expected to be in milliseconds.
         * @return the range
         */
        public RangeQueryParameters.Range fromLastMillis(long timeSpan) {
            // A negative span throws IllegalArgumentException.
            return new RangeQueryParameters.Range(RangeQueryParameters.Point.offsetMillis(timeSpan), span);
        }

        /**
         * Set the end for this query range.
         *
         * @param sequence the range end
         * @return the range
         */
        public RangeQueryParameters.Range to(long sequence) {
            return new RangeQueryParameters.Range(anchor, RangeQueryParameters.Point.at(sequence));
        }

        /**
         * Set the end for this query range.
         *
         * @return the range
         */
        public RangeQueryParameters.Range toStart() {
            return new RangeQueryParameters.Range(anchor, RangeQueryParameters.Point.atStart());
        }

        /**
         * Set the end for this query range.
         *
         * @param instant the range end
         * @return the range
         */
        public RangeQueryParameters.Range to(Instant instant) {
            return new RangeQueryParameters.Range(anchor, RangeQueryParameters.Point.at(instant));
        }

        /**
         * Set the end for this query range.
         *
         * @param date the range end
         * @return the range
         */
        public RangeQueryParameters.Range to(Date date) {
            return new RangeQueryParameters.Range(anchor, RangeQueryParameters.Point.at(date));
        }

        /**
         * Set the end for this query range.
         *
         * @param count the range end
         * @return the range
         */
        public RangeQueryParameters.Range untilLast(long count) {
            return new RangeQueryParameters.Range(anchor, RangeQueryParameters.Point.offset(count));
        }

        /**
         * Set the end for this query range.
         *
         * @param timeSpan the range end
         * @return the range
         */
        public RangeQueryParameters.Range untilLast(Duration timeSpan) {
            return new RangeQueryParameters.Range(anchor, RangeQueryParameters.Point.offset(timeSpan));
        }

        /**
         * Set the end for this query range.
         *
         * @param timeSpan the range end - this is expected to be in milliseconds
         * @return the range
         */
        public RangeQueryParameters.Range untilLastMillis(long timeSpan) {
            return new RangeQueryParameters.Range(anchor, RangeQueryParameters.Point.offsetMillis(timeSpan));
        }

        /**
         * Set the end for this query range which is determined
         * by moving forwards in time 'count' events after the anchor point.
         *
         * @param count the number of events after the anchor point
         * @return the range
         */
        public RangeQueryParameters.Range next(long count) {
            // NEXT and PREVIOUS ends are measured from the anchor, unlike untilLast, which counts
            // back from the most recent event.
            return new RangeQueryParameters.Range(anchor, RangeQueryParameters.Point.next(count));
        }

        /**
         * Set the end for this query range which is determined
         * by moving forwards in time 'timeSpan' after the anchor point.
         *
         * @param timeSpan the amount of time after the anchor point
         * @return the range
         */
        public RangeQueryParameters.Range next(Duration timeSpan) {
            return new RangeQueryParameters.Range(anchor, RangeQueryParameters.Point.next(timeSpan));
        }

        /**
         * Set the end for this query range which is determined
         * by moving forwards in time 'timeSpan' milliseconds after the anchor point.
         *
         * @param timeSpan the amount of time after the anchor point
         * @return the range
         */
        public RangeQueryParameters.Range nextMillis(long timeSpan) {
            return new RangeQueryParameters.Range(anchor, RangeQueryParameters.Point.nextMillis(timeSpan));
        }

        /**
         * Set the end for this query range which is determined
         * by moving backwards in time 'count' events before the anchor point.
         *
         * @param count the number of events before the anchor point
         * @return the range
         */
        public RangeQueryParameters.Range previous(long count) {
            return new RangeQueryParameters.Range(anchor, RangeQueryParameters.Point.previous(count));
        }

        /**
         * Set the end for this query range which is determined
         * by moving backwards in time 'timeSpan' before the anchor point.
         *
         * @param timeSpan the amount of time before the anchor point
         * @return the range
         */
        public RangeQueryParameters.Range previous(Duration timeSpan) {
            return new RangeQueryParameters.Range(anchor, RangeQueryParameters.Point.previous(timeSpan));
        }

        /**
         * Set the end for this query range which is determined
         * by moving backwards in time 'timeSpan' milliseconds before the anchor point.
         *
         * @param timeSpan the amount of time before the anchor point
         * @return the range
         */
        public RangeQueryParameters.Range previousMillis(long timeSpan) {
            return new RangeQueryParameters.Range(anchor, RangeQueryParameters.Point.previousMillis(timeSpan));
        }

        /**
         * Returns the anchor of the range.
         *
         * @return the range anchor
         */
        public RangeQueryParameters.Point getAnchor() {
            return anchor;
        }

        /**
         * Returns the span of the range.
         * @return the span/end of the range
         */
        public RangeQueryParameters.Point getSpan() {
            return span;
        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares.
            return 31 * anchor.hashCode() + span.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof RangeQueryParameters.Range)) {
                return false;
            }

            RangeQueryParameters.Range other = (RangeQueryParameters.Range) o;
            return anchor.equals(other.anchor) && span.equals(other.span);
        }

        /**
         * Emit a (roughly) {@code .fluent()} interface description, omitting
         * the parts that equal the default range.
         *
         * @return A string like {@code .from(123).to(456)}
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // Parts equal to the default range (fromStart, untilLast(0)) are left out, so
            // DEFAULT_RANGE prints as an empty string. For example, the default with to(456)
            // prints ".to(456)".
            if (!anchor.equals(DEFAULT_RANGE.anchor)) {
                sb.append(anchor.toAnchorDescription());
            }
            if (!span.equals(DEFAULT_RANGE.span)) {
                sb.append(span.toSpanDescription());
            }
            return sb.toString();
        }
    }

    @Immutable
    public static final class Point {

        public enum Type {
            /**
             * Start of the time series stream.
             */
            ABSOLUTE_START("fromStart", "toStart", "") {
                @Override
                boolean validate(long v) {
                    // The start point has no meaningful value, so any value passes.
                    return true;
                }
            },

            /**
             * Fixed sequence event.
             */
            ABSOLUTE_SEQUENCE("from", "to", ""),

            /**
             * Event at an absolute time value.
             */
            ABSOLUTE_TIME("from", "to", " ms") {
                    @Override
                    boolean validate(long v) {
                        // Absolute times may be before the epoch, so negative values are allowed.
                        return true; // 64-bit time value
                    }
                },

            /**
             * Event at a count of events relative to the most recent event.
             */
            OFFSET_SEQUENCE("fromLast", "untilLast", ""),

            /**
             * Event at a time span in milliseconds relative to the most recent event.
             */
            OFFSET_TIME("fromLast", "untilLast", " ms"),

            /**
             * QueryParameterValue for the event which will follow the anchor point
             * in a sequence of N events.
             * Only available as an end.
             */
            NEXT_COUNT(null, "next", ""),

            /**
             * QueryParameterValue for an event in the future time timeSpan units ms
             * after the anchor point.
             * Only available as an end.
             */
            NEXT_TIME(null, "next", " ms"),

            /**
             * QueryParameterValue for the event which will precede the anchor point
             * in a sequence of N events.
             * Only available as an end.
             */
            PREVIOUS_COUNT(null, "previous", ""),

            /**
             * QueryParameterValue for an event in the past, time timeSpan units ms
             * before the anchor point.
             * Only available as an end.
             */
            PREVIOUS_TIME(null, "previous", " ms");

            private final String anchorOperator;
            private final String spanOperator;
            private final String unitsSuffix;

            /**
             * anchorOperator is null for end-only types. unitsSuffix marks time values in
             * descriptions.
             */
            Type(String anchorOperator, String spanOperator, String unitsSuffix) {
                this.anchorOperator = anchorOperator;
                this.spanOperator = spanOperator;
                this.unitsSuffix = unitsSuffix;
            }

            /**
             * Every type except ABSOLUTE_START and ABSOLUTE_TIME requires a non-negative value.
             */
            boolean validate(long v) {
                return (v >= 0);
            }
        }

        private final long value;

        private final RangeQueryParameters.Point.Type type;

        /**
         * Always the shared START_POINT instance; equality would hold for any start point
         * regardless.
         */
        static RangeQueryParameters.Point atStart() {
            return RangeQueryParameters.START_POINT;
        }

        /**
         * A negative sequence throws IllegalArgumentException.
         */
        static RangeQueryParameters.Point at(long sequence) {
            return new RangeQueryParameters.Point(
            requireNonNegative("sequence", sequence),
                Type.ABSOLUTE_SEQUENCE);
        }

        static RangeQueryParameters.Point at(Instant instant) {
            // Stored as epoch milliseconds. A null instant throws NullPointerException, and an
            // instant outside the long millisecond range throws ArithmeticException.
            return new RangeQueryParameters.Point(
                Objects.requireNonNull(instant, "instant is null").toEpochMilli(),
                Type.ABSOLUTE_TIME);
        }

        static RangeQueryParameters.Point at(Date date) {
            // Stored as epoch milliseconds, matching the Instant overload. A null date throws
            // NullPointerException.
            return new RangeQueryParameters.Point(
                Objects.requireNonNull(date, "date is null").getTime(),
                Type.ABSOLUTE_TIME);
        }

        static RangeQueryParameters.Point offset(long count) {
            return new RangeQueryParameters.Point(requireNonNegative("count", count), Type.OFFSET_SEQUENCE);
        }

        static RangeQueryParameters.Point offset(Duration timeSpan) {
            // The Duration is converted to whole milliseconds, dropping any finer part. A negative
            // result throws IllegalArgumentException in offsetMillis.
            return offsetMillis(Objects.requireNonNull(timeSpan, "timeSpan").toMillis());
        }

        static RangeQueryParameters.Point offsetMillis(long timeSpan) {
            return new RangeQueryParameters.Point(requireNonNegative("timeSpan", timeSpan), Type.OFFSET_TIME);
        }

        static RangeQueryParameters.Point next(long count) {
            return new RangeQueryParameters.Point(requireNonNegative("count", count), Type.NEXT_COUNT);
        }

        static RangeQueryParameters.Point previous(long count) {
            return new RangeQueryParameters.Point(requireNonNegative("count", count), Type.PREVIOUS_COUNT);
        }

        static RangeQueryParameters.Point next(Duration timeSpan) {
            // Same conversion and checks as offset(Duration), producing a NEXT_TIME end.
            return nextMillis(Objects.requireNonNull(timeSpan, "timeSpan").toMillis());
        }

        static RangeQueryParameters.Point nextMillis(long timeSpan) {
            return new RangeQueryParameters.Point(requireNonNegative("timeSpan", timeSpan), Type.NEXT_TIME);
        }

        static RangeQueryParameters.Point previous(Duration timeSpan) {
            // Same conversion and checks as offset(Duration), producing a PREVIOUS_TIME end.
            return previousMillis(Objects.requireNonNull(timeSpan, "timeSpan").toMillis());
        }

        static RangeQueryParameters.Point previousMillis(long timeSpan) {
            return new RangeQueryParameters.Point(requireNonNegative("timeSpan", timeSpan), Type.PREVIOUS_TIME);
        }

        /**
         * Constructor.
         */
        Point(long value, RangeQueryParameters.Point.Type type) {
            // Checked only when assertions are enabled. The factories check with
            // requireNonNegative, which always runs.
            assert type.validate(value) : value + " is not a valid " + type;
            this.value = value;
            this.type = type;
        }

        public RangeQueryParameters.Point.Type getType() {
            return type;
        }

        public boolean isAbsolute() {
            // True for every type with an anchor operator, including the OFFSET types. Only NEXT
            // and PREVIOUS types are false.
            return type.anchorOperator != null;
        }

        public long getValue() {
            return value;
        }

        /**
         * For example, ABSOLUTE_TIME 1000 as an anchor gives ".from(1000 ms)", and ABSOLUTE_START
         * gives ".fromStart()".
         */
        private String toOperatorDescription(String operator) {
            StringBuilder sb = new StringBuilder();
            sb.append('.').append(operator).append('(');
            // ABSOLUTE_START has no value to show
            if (type != RangeQueryParameters.Point.Type.ABSOLUTE_START) {
                sb.append(value).append(type.unitsSuffix);
            }
            sb.append(')');
            return sb.toString();
        }

        /**
         * Get a description of this point as an anchor.
         *
         * @return the description
         */
        /* package */String toAnchorDescription() {
            // For an end-only type the anchor operator is null, which StringBuilder appends as
            // "null".
            return toOperatorDescription(type.anchorOperator);
        }

        /**
         * Get a description of this point as an the end of a range.
         * @return the description
         */
        /* package */String toSpanDescription() {
            return toOperatorDescription(type.spanOperator);
        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares.
            return 31 * type.hashCode() + Long.hashCode(value);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof RangeQueryParameters.Point)) {
                return false;
            }

            RangeQueryParameters.Point other = (RangeQueryParameters.Point) o;
            return value == other.value && type.equals(other.type);
        }

        @Override
        public String toString() {
            return type.toString() + ' ' + value;
        }
    }

    /**
     * Returns the value so it can be used inline in constructor arguments.
     */
    private static long requireNonNegative(String what, long value) {
        if (value < 0) {
            throw new IllegalArgumentException(what + " is negative: " + value);
        }
        return value;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares.
        int result = viewRange.hashCode();
        result = 31 * result + editRange.hashCode();
        result = 31 * result + Long.hashCode(limit);
        result = 31 * result + queryType.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof RangeQueryParameters) {
            RangeQueryParameters other = (RangeQueryParameters) o;
            return limit == other.limit
                && queryType.equals(other.queryType)
                && viewRange.equals(other.viewRange)
                && editRange.equals(other.editRange);
        }
        return false;
    }

    /**
     * Emit a (roughly) {@code .fluent()} interface description, omitting
     * the parts that equal the default query.
     *
     * @return A string like {@code rangeQuery().forEdits().limit(20)}
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("rangeQuery()");
        // For example, ALL_EDITS with limit 20 and default ranges gives
        // "rangeQuery().forEdits().limit(20)".
        if (queryType != QueryType.VALUES) {
            sb.append(queryType.primaryOperator);
        }
        if (!viewRange.equals(DEFAULT_RANGE_QUERY.viewRange)) {
            sb.append(viewRange);
        }
        if (!editRange.equals(DEFAULT_RANGE_QUERY.editRange)) {
            // A non-default edit range is printed after the query type's edit operator. For
            // example, ALL_EDITS with an edit range from 5 gives ".forEdits().allEdits().from(5)".
            sb.append(queryType.editRangeOperator).append(editRange);
        } else if (queryType == QueryType.LATEST_EDITS) {
            sb.append(QueryType.LATEST_EDITS.editRangeOperator);
        }
        // The default limit is Long.MAX_VALUE, so any explicit limit is shown.
        if (limit != DEFAULT_RANGE_QUERY.limit) {
            sb.append(".limit(").append(limit).append(')');
        }
        return sb.toString();
    }
}
