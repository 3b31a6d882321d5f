/*
 * Reports how many messages a filtered send delivered, together with any error reports. A result
 * can be built from a count alone, which gives an empty error list, or from errors alone, which
 * gives a count of 0. It can also be built from both through the package constructor that the
 * serialiser uses.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.util.Objects;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * Outcome of sending a batch of messages to sessions identified from a filter.
 *
 */
@ThreadSafe
@Immutable
public final class ClientFilterSendResult {
    private final int theNumberSent;
    private final List<ErrorReport> theErrors;

    /**
     * @param numberSent
     */
    public ClientFilterSendResult(int numberSent) {
        // A count-only result has no errors, so hasErrors returns false.
        this(numberSent, Collections.emptyList());
    }

    /**
     * @param errors
     */
    public ClientFilterSendResult(List<ErrorReport> errors) {
        // An error-only result records 0 messages sent.
        this(0, errors);
    }

    /**
     * Package constructor.
     *
     * @param numberSent
     * @param errors
     */
    /* package */ ClientFilterSendResult(int numberSent, List<ErrorReport> errors) {
        this.theNumberSent = numberSent;
        this.theErrors = errors;
    }

    public int getNumberSent() {
        return theNumberSent;

    }

    public boolean hasErrors() {
        // True when at least one error report is present, whatever the count.
        return !theErrors.isEmpty();
    }

    public List<ErrorReport> getErrors() {
        return theErrors;
    }

    @Override
    public int hashCode() {
        // Hashes the count and the list, the two values that equals compares.
        return Objects.hash(theNumberSent, theErrors);
    }

    @Override
    public boolean equals(Object o) {
        if(o == this) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }

        ClientFilterSendResult other = (ClientFilterSendResult) o;
        return theNumberSent == other.theNumberSent
            && theErrors.equals(other.theErrors);
    }

    @Override
    public String toString() {
        return String.format(
            "%s[%s , %s]",
            getClass().getSimpleName(),
            theNumberSent,
            theErrors);
    }
}
