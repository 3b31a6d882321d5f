package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Collections;
import java.util.List;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Result of changing the authorisation roles of sessions selected by a
 * filter.
 *
 */
@Immutable
public final class ChangeAuthorisationRolesFilterResult {

    private final int numberOfSessionsChanged;
    private final List<ErrorReport> errors;

    /**
     * Convenience constructor for success case.
     *
     * @param numberOfSessionsChanged The number of sessions the changes were
     * applied to.
     */
    public ChangeAuthorisationRolesFilterResult(
        int numberOfSessionsChanged) {
        // Success results carry an empty error list, so hasErrors() is false for them.
        this(numberOfSessionsChanged, Collections.<ErrorReport>emptyList());
    }

    /**
     * Convenience constructor for failure case.
     *
     * @param errors Errors yielded when processing the change
     */
    public ChangeAuthorisationRolesFilterResult(List<ErrorReport> errors) {
        // A failure always reports zero sessions changed; an empty list passed here still gives
        // hasErrors() false.
        this(0, errors);
    }

    /**
     * Takes both values together so the serialiser can rebuild a result exactly as it was written.
     */
    ChangeAuthorisationRolesFilterResult(
        int numberOfSessionsChanged,
        List<ErrorReport> errors) {
        this.numberOfSessionsChanged = numberOfSessionsChanged;
        this.errors = errors;
    }

    /**
     * @return The number of sessions the changes were applied to.
     */
    public int getNumberOfSessionsChanged() {
        return numberOfSessionsChanged;
    }

    /**
     * @return True if there are any errors.
     */
    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * @return Any error reports associated with a failure.
     */
    public List<ErrorReport> getErrors() {
        return errors;
    }

    @Override
    public int hashCode() {
        // Hash and equality both cover the count and the list, so two results are equal only when
        // both match.
        return Objects.hash(numberOfSessionsChanged, errors);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            final ChangeAuthorisationRolesFilterResult other =
                (ChangeAuthorisationRolesFilterResult)o;
            return numberOfSessionsChanged == other.numberOfSessionsChanged &&
                    errors.equals(other.errors);
        }
    }

    @Override
    public String toString() {
        return String.format(
            "%s[%s , %s]", getClass().getSimpleName(),
            numberOfSessionsChanged, errors);
    }

}
