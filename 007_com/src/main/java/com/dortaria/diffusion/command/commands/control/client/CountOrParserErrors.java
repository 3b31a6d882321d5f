package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.InvalidFilterException;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Collections;
import java.util.List;

import java8.util.Objects;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Encapsulates a combined response from operations that either return a count
 * of results, or a list of parsing errors that prevented the operation from
 * being issued at all.
 *
 */
@ThreadSafe
@Immutable
public final class CountOrParserErrors {

    /** The count of operations. Set to zero if errors returned. */
    private final int count;
    /** The list of parser errors. */
    private final List<ErrorReport> errors;

    /**
     * Counting constructor. The errors list is set to empty.
     *
     * @param count The count.
     */
    public CountOrParserErrors(int count) {
        // The error list is empty here, so hasErrors is false and getCountChecked returns the
        // count.
        this(count, Collections.emptyList());
    }

    /**
     * Error reports constructor. The count is set to zero.
     *
     * @param errors The errors.
     */
    public CountOrParserErrors(List<ErrorReport> errors) {
        // The count is 0 whenever errors are given, so getCount on an error result always returns
        // 0.
        this(0, errors);
    }

    /**
     * Constructor.
     *
     * @param numberSent The count of operations impacted.
     * @param errors The error reports.
     */
    CountOrParserErrors(int numberSent, List<ErrorReport> errors) {
        // errors must be non-null, because isEmpty and equals are called on it without a null
        // check.
        this.count = numberSent;
        this.errors = errors;
    }

    /**
     * Return the count, without checking for error reports.
     *
     * @return The count.
     */
    public int getCount() {
        return count;
    }

    /**
     * Return the count. If errors is non-empty, an exception with the error
     * reports embedded will be thrown.
     *
     * @return The count.
     *
     * @throws InvalidFilterException if the error list is non-empty.
     */
    public int getCountChecked() {
        // Errors take precedence. A result with a non-empty error list never yields its count from
        // this method.
        if (!errors.isEmpty()) {
            throw new InvalidFilterException("Invalid filter", errors);
        }
        else {
            return count;
        }
    }

    /**
     * Does this contain error reports?
     *
     * @return <code>true</code> iff {@link #getErrors()} is non-empty.
     */
    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * Return the error reports. Should be an empty list if there were no
     * filter parsing errors.
     *
     * @return The error reports.
     */
    public List<ErrorReport> getErrors() {
        return errors;
    }

    @Override
    public int hashCode() {
        // Both fields are hashed, matching the two fields compared in equals.
        return Objects.hash(count, errors);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CountOrParserErrors that = (CountOrParserErrors) o;
        return count == that.count && errors.equals(that.errors);
    }

    @Override
    public String toString() {
        // For example, a count of 3 with no errors prints as "CountOrParserErrors[3 , []]".
        return String.format(
            "%s[%s , %s]",
            getClass().getSimpleName(),
            count,
            errors
        );
    }
}
