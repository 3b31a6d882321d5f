/*
 * Reports whether setting an alert worked by holding the errors it produced, where success means
 * the list is empty. The constructor copies the list and getErrors returns a read-only view, so
 * the result cannot change after construction.
 */
package com.dortaria.diffusion.metrics.alerts;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The result of setting a metric alert.
 *
 */
@Immutable
public final class SetMetricAlertResult {

    /**
     * Error messages.
     */
    private final List<ErrorReport> errors;

    /**
     * Constructor.
     * @param errors The error messages
     */
    public SetMetricAlertResult(List<ErrorReport> errors) {
        // A null list fails here, so an empty list is what signals success.
        this.errors = new ArrayList<>(errors);
    }

    /**
     * @return True if the update was successful
     */
    public boolean isSuccess() {
        // For example, a result built from one error report gives false, and one built from an
        // empty list gives true.
        return errors.isEmpty();
    }

    /**
     * @return The errors
     */
    public List<ErrorReport> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SetMetricAlertResult that = (SetMetricAlertResult) o;
        // Two results are equal when their error lists hold equal reports in the same order.
        return Objects.equals(errors, that.errors);
    }

    @Override
    public int hashCode() {
        return Objects.hash(errors);
    }

    @Override
    public String toString() {
        return "SetMetricAlertResult[" +
            "errors=" + errors +
            ']';
    }
}
