/*
 * Holds the outcome of a filtered subscribe or unsubscribe as a success flag, a count of selected
 * clients and a list of error reports. The two public constructors fix the allowed combinations. A
 * success has an empty list, and a failure has a count of 0 plus the given errors. Equality,
 * hashing and toString all cover the three fields.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.topics.SubscriptionControl;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The result of performing a subscribe or unsubscribe operation on multiple
 * clients using a filter.
 *
 */
@Immutable
public final class FilterSubscriptionResult implements
        SubscriptionControl.SubscriptionByFilterResult {

    /**
     * Set only by the constructors and never derived from the error list, so a failure built with
     * an empty list still reports false from isSuccess.
     */
    private final boolean success;

    private final int numberSelected;

    private final List<ErrorReport> errors;

    /**
     * A successful result.
     *
     * @param numberSelected The number of clients whose subscriptions were
     *            modified.
     */
    public FilterSubscriptionResult(int numberSelected) {
        this(true, numberSelected, Collections.<ErrorReport>emptyList());
    }

    /**
     * An erroneous result.
     *
     * @param errors The error reports causing the result to be unsuccessful.
     */
    public FilterSubscriptionResult(List<ErrorReport> errors) {
        this(false, 0, errors);
    }

    private FilterSubscriptionResult(
            boolean success,
            int numberSelected,
            List<ErrorReport> errors) {
        this.success = success;
        this.numberSelected = numberSelected;
        // Collections.unmodifiableList wraps the list rather than copying it. Callers cannot
        // change the list through errors(), but later changes to the list that was passed in show
        // through.
        this.errors = Collections.unmodifiableList(errors);
    }

    @Override
    public int numberSelected() {
        return numberSelected;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<ErrorReport> errors() {
        return errors;
    }

    @Override
    public int hashCode() {
        // Example: a success with 3 selected and no errors starts at 1231 (Boolean.hashCode of
        // true). Then 31*1231+3 = 38164, and 31*38164+1 = 1183085, since an empty list hashes to
        // 1.
        int result = Boolean.hashCode(success);
        result = 31 * result + numberSelected;
        result = 31 * result + errors.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            FilterSubscriptionResult other = (FilterSubscriptionResult) o;
            return numberSelected == other.numberSelected &&
                   success == other.success &&
                   errors.equals(other.errors);
        }
    }

    @Override
    public String toString() {
        return String.format(
            "%s[%s, %s, %s]",
            getClass().getSimpleName(), success, numberSelected, errors);
    }
}
