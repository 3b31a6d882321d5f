/*
 * Builds an immutable time series range query through chained calls, each returning a fresh
 * instance, and finally sends it to a range query service. The parameters hold the query type, a
 * view range, an edit range and a limit. A boolean selection decides whether the from, to, next,
 * previous and untilLast operators change the view range or the edit range. forValues and forEdits
 * reset the edit range and deselect it, while editRange, allEdits and latestEdits select it after
 * checking the query type. selectFrom converts each returned event value to the requested type.
 */
package com.dortaria.diffusion.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.Bytes;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

import net.jcip.annotations.Immutable;

/**
 * A {@link TimeSeries.RangeQuery}: the query parameters, the value type and the range that the
 * range operators change. Each operator returns a new query.
 *
 * @param <V> the type of event value in the stream
 */
@Immutable
public final class RangeQueryImpl<V> implements TimeSeries.RangeQuery<V> {

    /**
     * with carries the service, value type and parameters into every derived query, so an earlier
     * query in a chain stays usable and unchanged.
     */
    private final ServiceReference<RangeQueryRequest, RangeQueryResult> theService;
    private final Class<V> theValueType;
    private final RangeQueryParameters theParameters;

    /**
     * True once an edit range is selected: the range operators then apply to the edit range,
     * otherwise to the view range.
     */
    private final boolean theEditRangeSelected;

    /**
     * Constructor for a query of the default type.
     *
     * @param service the range query service
     * @param valueType the type to which values are read
     */
    public RangeQueryImpl(
        ServiceReference<RangeQueryRequest, RangeQueryResult> service,
        Class<V> valueType) {
        // Starts from the default parameters with the view range selected.
        this(service, valueType, RangeQueryParameters.DEFAULT_RANGE_QUERY, false);
    }

    private RangeQueryImpl(
        ServiceReference<RangeQueryRequest, RangeQueryResult> service,
        Class<V> valueType,
        RangeQueryParameters parameters,
        boolean editRangeSelected) {
        theService = service;
        theValueType = valueType;
        theParameters = parameters;
        theEditRangeSelected = editRangeSelected;
    }

    private RangeQueryImpl<V> with(RangeQueryParameters parameters, boolean editRangeSelected) {
        return new RangeQueryImpl<>(theService, theValueType, parameters, editRangeSelected);
    }

    /**
     * Applies a range change to whichever range is selected and keeps that selection. For example,
     * after editRange(), a call to from(5) changes the edit range, and the result still has the
     * edit range selected.
     */
    private RangeQueryImpl<V> withRange(UnaryOperator<RangeQueryParameters.Range> change) {
        if (theEditRangeSelected) {
            return with(theParameters.withEditRange(change.apply(theParameters.getEditRange())), true);
        }
        return with(theParameters.withViewRange(change.apply(theParameters.getViewRange())), false);
    }

    private void checkQueryType(boolean values, String operator) {
        // Checks whether the query type is VALUES against the expected answer. editRange passes
        // true, so it needs a values query; allEdits and latestEdits pass false, so they need an
        // edit query. A mismatch throws IllegalStateException naming the operator and the current
        // type.
        if ((theParameters.getQueryType() == RangeQueryParameters.QueryType.VALUES) != values) {
            throw new IllegalStateException(
                operator + " is not valid for a " + theParameters.getQueryType() + " query");
        }
    }

    @Override
    public TimeSeries.RangeQuery<V> forValues() {
        // Resets the edit range to the default and deselects it. Range operators then apply to the
        // view range again, and earlier edit bounds do not carry over.
        return with(
            theParameters
                .withQueryType(RangeQueryParameters.QueryType.VALUES)
                .withEditRange(RangeQueryParameters.DEFAULT_RANGE),
            false);
    }

    @Override
    public TimeSeries.RangeQuery<V> forEdits() {
        // Same reset as forValues, but with ALL_EDITS as the query type.
        return with(
            theParameters
                .withQueryType(RangeQueryParameters.QueryType.ALL_EDITS)
                .withEditRange(RangeQueryParameters.DEFAULT_RANGE),
            false);
    }

    @Override
    public TimeSeries.RangeQuery<V> editRange() throws IllegalStateException {
        checkQueryType(true, "editRange()");
        // Keeps the parameters unchanged and only selects the edit range, so later range operators
        // change it.
        return with(theParameters, true);
    }

    @Override
    public TimeSeries.RangeQuery<V> allEdits() throws IllegalStateException {
        checkQueryType(false, "allEdits()");
        // Allowed only on a query that is not VALUES. It sets ALL_EDITS and selects the edit
        // range, so a query from forEdits() can switch between allEdits() and latestEdits(), but a
        // values query cannot.
        return with(theParameters.withQueryType(RangeQueryParameters.QueryType.ALL_EDITS), true);
    }

    @Override
    public TimeSeries.RangeQuery<V> latestEdits() throws IllegalStateException {
        checkQueryType(false, "latestEdits()");
        // Same as allEdits, but sets LATEST_EDITS.
        return with(theParameters.withQueryType(RangeQueryParameters.QueryType.LATEST_EDITS), true);
    }

    @Override
    public TimeSeries.RangeQuery<V> from(long sequence) {
        return withRange(r -> r.from(sequence));
    }

    @Override
    public TimeSeries.RangeQuery<V> fromStart() {
        return withRange(RangeQueryParameters.Range::fromStart);
    }

    @Override
    public TimeSeries.RangeQuery<V> from(Instant timestamp) {
        return withRange(r -> r.from(timestamp));
    }

    @Override
    public TimeSeries.RangeQuery<V> from(Date date) {
        return withRange(r -> r.from(date));
    }

    @Override
    public TimeSeries.RangeQuery<V> fromLast(long sequence) {
        return withRange(r -> r.fromLast(sequence));
    }

    @Override
    public TimeSeries.RangeQuery<V> fromLast(Duration offset) {
        return withRange(r -> r.fromLast(offset));
    }

    @Override
    public TimeSeries.RangeQuery<V> fromLastMillis(long offset) {
        return withRange(r -> r.fromLastMillis(offset));
    }

    @Override
    public TimeSeries.RangeQuery<V> to(long sequence) {
        return withRange(r -> r.to(sequence));
    }

    @Override
    public TimeSeries.RangeQuery<V> toStart() {
        return withRange(RangeQueryParameters.Range::toStart);
    }

    @Override
    public TimeSeries.RangeQuery<V> to(Instant timestamp) {
        return withRange(r -> r.to(timestamp));
    }

    @Override
    public TimeSeries.RangeQuery<V> to(Date date) {
        return withRange(r -> r.to(date));
    }

    @Override
    public TimeSeries.RangeQuery<V> next(long count) {
        return withRange(r -> r.next(count));
    }

    @Override
    public TimeSeries.RangeQuery<V> next(Duration offset) {
        return withRange(r -> r.next(offset));
    }

    @Override
    public TimeSeries.RangeQuery<V> nextMillis(long offset) {
        return withRange(r -> r.nextMillis(offset));
    }

    @Override
    public TimeSeries.RangeQuery<V> previous(long count) {
        return withRange(r -> r.previous(count));
    }

    @Override
    public TimeSeries.RangeQuery<V> previous(Duration offset) {
        return withRange(r -> r.previous(offset));
    }

    @Override
    public TimeSeries.RangeQuery<V> previousMillis(long offset) {
        return withRange(r -> r.previousMillis(offset));
    }

    @Override
    public TimeSeries.RangeQuery<V> untilLast(long sequence) {
        return withRange(r -> r.untilLast(sequence));
    }

    @Override
    public TimeSeries.RangeQuery<V> untilLast(Duration offset) {
        return withRange(r -> r.untilLast(offset));
    }

    @Override
    public TimeSeries.RangeQuery<V> untilLastMillis(long offset) {
        return withRange(r -> r.untilLastMillis(offset));
    }

    @Override
    public TimeSeries.RangeQuery<V> limit(long limit) {
        // The limit belongs to neither range, so it is set directly and the current selection is
        // kept.
        return with(theParameters.withLimit(limit), theEditRangeSelected);
    }

    @Override
    public <T> TimeSeries.RangeQuery<T> as(Class<T> valueType) {
        // Changes only the value type, keeping the parameters and selection. The new type is
        // null-checked here, but values are converted to it only when selectFrom receives a
        // result.
        return new RangeQueryImpl<>(
            theService,
            Objects.requireNonNull(valueType, "valueType is null"),
            theParameters,
            theEditRangeSelected);
    }

    /**
     * A null topic path fails with NullPointerException before any command is sent. Only the path
     * and parameters go in the request; the value type and range selection stay on this side.
     */
    @Override
    public CompletableFuture<TimeSeries.QueryResult<V>> selectFrom(String topicPath) {
        // Each event value is read from the bytes by the data type the server reports.
        // A query of Bytes (the default type) takes the values of every type as serialised, as a Bytes stream does.
        return theService
            .sendCommand(new RangeQueryRequest(Objects.requireNonNull(topicPath, "topicPath is null"), theParameters))
            .thenApply(result -> new QueryResultImpl<V>(
                result.getSelectedCount(),
                result.getStreamStructure(),
                result.getEvents(),
                event -> event.withValue(theValueType == Bytes.class ? theValueType.cast(event.value()) :
                    result.getValueDataType().readAs(theValueType, event.value()))));
    }

    @Override
    public String toString() {
        // Shows the value type, query type and limit but not the ranges or the selection, so two
        // different queries can print the same summary.
        return "RangeQuery [" + theValueType.getSimpleName() + ", " + theParameters.getQueryType() +
            ", limit=" + theParameters.getLimit() + "]";
    }
}
