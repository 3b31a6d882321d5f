package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The change authorisation roles result.
 */
@Immutable
public final class ChangeAuthorisationRolesFilterResult {
    private final int numberOfSessionsChanged;
    private final List<ErrorReport> errors;

    /**
     * Constructor
     *
     * @param numberOfSessionsChanged the number of sessions that were
     *                                changed.
     */
    public ChangeAuthorisationRolesFilterResult(int numberOfSessionsChanged) {
        // A count-only result carries an empty error list, so hasErrors returns false.
        this(numberOfSessionsChanged, Collections.<ErrorReport>emptyList());
    }

    /**
     * Constructor
     *
     * @param errors a list of reported errors
     */
    public ChangeAuthorisationRolesFilterResult(List<ErrorReport> errors) {
        // A result built from errors always reports zero sessions changed.
        this(0, errors);
    }

    /**
     * Constructor
     *
     * @param numberOfSessionsChanged the number of sessions that were
     *                                changed.
     * @param errors a list of reported errors
     */
    ChangeAuthorisationRolesFilterResult(int numberOfSessionsChanged, List<ErrorReport> errors) {
        this.numberOfSessionsChanged = numberOfSessionsChanged;
        // The list is kept as given and must not be null, because hasErrors, equals and hashCode
        // all read it.
        this.errors = errors;
    }

    /**
     * @return the number of sessions that were changed.
     */
    public int getNumberOfSessionsChanged() {
        return numberOfSessionsChanged;
    }

    /**
     * @return {@code true} if errors were reported, {@code false} otherwise
     */
    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * @return the list of reported errors
     */
    public List<ErrorReport> getErrors() {
        return errors;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal results hash alike.
        return Objects.hash(numberOfSessionsChanged, errors);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // Compares classes rather than using instanceof; since the class is final, the two tests
        // agree.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ChangeAuthorisationRolesFilterResult other = (ChangeAuthorisationRolesFilterResult) o;
        return numberOfSessionsChanged == other.numberOfSessionsChanged && errors.equals(other.errors);
    }

    @Override
    public String toString() {
        return String.format("%s[%s , %s]", getClass().getSimpleName(), numberOfSessionsChanged, errors);
    }
}
