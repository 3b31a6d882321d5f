package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Outcome of subscribing a session to topics identified from a topic filter.
 *
 */
@Immutable
abstract class AbstractFilterSubscribeResult {
    private final int numberSelected;
    private final List<ErrorReport> errors;
    private final Result result;

    /**
     * Constructor for success responses.
     *
     * @param numberSelected
     */
    protected AbstractFilterSubscribeResult(int numberSelected) {
        // A success carries the count and never any errors.
        this.result = Result.SUCCESS;
        this.numberSelected = numberSelected;
        this.errors = Collections.emptyList();
    }

    /**
     * Constructor for error responses.
     *
     * @param errors
     */
    protected AbstractFilterSubscribeResult(List<ErrorReport> errors) {
        this.result = Result.FAILURE;
        // A failure always reports zero selected, whatever the errors.
        this.numberSelected = 0;
        // Copies the list, so later changes by the caller do not alter this result. A null list
        // fails here.
        this.errors = new ArrayList<>(errors);
    }

    /**
     * @return the number selected.
     */
    public final int getNumberSelected() {
        return numberSelected;
    }

    /**
     * @return {@code true} if the subscription attempt was successful.
     */
    public final boolean isSuccess() {
        return result == Result.SUCCESS;
    }

    /**
     * @return the list of errors. May be empty but will never be {@code null}.
     */
    public final List<ErrorReport> getErrors() {
        // Read-only view, so callers cannot change the stored errors.
        return Collections.unmodifiableList(errors);
    }

    @Override
    public final int hashCode() {
        return 31 * Objects.hash(numberSelected, errors) + result.ordinal();
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // Exact class match, so results of different subclasses never compare equal even with the
        // same count and errors.
        if(o == null || getClass() != o.getClass()) {
            return false;
        }

        AbstractFilterSubscribeResult other = (AbstractFilterSubscribeResult) o;
        return result == other.result
            && numberSelected == other.numberSelected
            && errors.equals(other.errors);
    }

    @Override
    public final String toString() {
        return String.format(
            "%s[%s , %s]",
            getClass().getSimpleName(),
            numberSelected,
            errors);
    }

    /**
     * Enumeration for different result types.
     */
    public enum Result {
        /**
         * Indicates a successful operation, where some topics were subscribed.
         */
        SUCCESS,

        /**
         * Indicates a failed operation, when there was a definite error.
         */
        FAILURE
    }
}
