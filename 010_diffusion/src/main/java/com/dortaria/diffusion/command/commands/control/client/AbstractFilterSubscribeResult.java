package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Abstract base class for filter subscription results.
 */
@Immutable
abstract class AbstractFilterSubscribeResult {

    /**
     * Whether this result indicates success or failure of the filter
     * subscription.
     */
    public static enum Result {
        /** Subscription succeeded. */
        SUCCESS,
        /** Subscription failed. */
        FAILURE;
    }

    /**
     * Number of matching topics. Zero for a failed result.
     */
    private final int numberSelected;

    /**
     * Any errors. Empty for a successful result.
     */
    private final List<ErrorReport> errors;

    /**
     * Whether it was a success or failure.
     */
    private final Result result;

    /**
     * Constructor. Create a successful result.
     *
     * @param numberSelected the number of selected topics.
     */
    protected AbstractFilterSubscribeResult(final int numberSelected) {
        this.result = Result.SUCCESS;
        this.numberSelected = numberSelected;
        this.errors = Collections.emptyList();
    }

    /**
     * Constructor. Create a failed result.
     *
     * @param errors a list of zero or more Errors to include in the result.
     */
    protected AbstractFilterSubscribeResult(final List<ErrorReport> errors) {
        this.result = Result.FAILURE;
        this.numberSelected = 0;
        // The list is copied, so later changes to the caller's list do not alter this result.
        this.errors = new ArrayList<ErrorReport>(errors);
    }

    /**
     * Gets the number of selected topics.
     *
     * @return the number of selected topics
     */
    public final int getNumberSelected() {
        return numberSelected;
    }

    /**
     * Returns whether the filter operation succeeded or failed.
     *
     * @return true if operation was successful.
     */
    public final boolean isSuccess() {
        return result == Result.SUCCESS;
    }

    /**
     * Gets a list of zero or more error reports.
     *
     * @return the list of errors
     */
    public final List<ErrorReport> getErrors() {
        // Callers get a read-only view, which keeps the immutable contract even though the field
        // is a mutable ArrayList.
        return Collections.unmodifiableList(errors);
    }

    @Override
    public final int hashCode() {
        // Hashes the same fields that equals compares, so the equals/hashCode contract holds.
        return Objects.hash(result, numberSelected, errors);
    }

    @Override
    public final boolean equals(final Object o) {
        // Because of the getClass check, objects of different subclasses are never equal.
        return o == this
            || (o != null
                && getClass() == o.getClass()
                && result == ((AbstractFilterSubscribeResult) o).result
                && numberSelected == ((AbstractFilterSubscribeResult) o).numberSelected
                && errors.equals(((AbstractFilterSubscribeResult) o).errors));
    }

    @Override
    public final String toString() {
        // For example, a success with 3 selected topics prints as "Name[3 , []]", where Name is
        // the subclass's simple name.
        return String.format("%s[%s , %s]", getClass().getSimpleName(),
            Integer.valueOf(numberSelected), errors);
    }

}
