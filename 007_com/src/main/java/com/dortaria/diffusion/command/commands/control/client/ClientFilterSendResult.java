package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Collections;
import java.util.List;

import java8.util.Objects;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * The result of sending a message to the sessions selected by a filter.
 *
 */
@ThreadSafe
@Immutable
public final class ClientFilterSendResult {
    /**
     * Both fields are fixed at construction; a failure result always has a count of zero.
     */
    private final int theNumberSent;
    private final List<ErrorReport> theErrors;

    /**
     * Convenience constructor for success case.
     *
     * @param numberSent Number of clients message was sent to.
     */
    public ClientFilterSendResult(int numberSent) {
        // An empty error list marks success, so hasErrors() returns false.
        this(numberSent, Collections.<ErrorReport>emptyList());
    }

    /**
     * Convenience constructor for failure case.
     *
     * @param errors Errors relating to sending message.
     */
    public ClientFilterSendResult(List<ErrorReport> errors) {
        this(0, errors);
    }

    /**
     * Package-private so the serialiser can restore both fields from the wire.
     */
    ClientFilterSendResult(
        int numberSent,
        List<ErrorReport> errors) {
        theNumberSent = numberSent;
        theErrors = errors;
    }

    /**
     * @return Number of clients message was sent to.
     */
    public int getNumberSent() {
        return theNumberSent;
    }

    /**
     * @return True if there are any errors.
     */
    public boolean hasErrors() {
        // Success is judged only by the list; a non-zero count does not matter here.
        return !theErrors.isEmpty();
    }

    /**
     * @return Any error reports associated with a failure.
     */
    public List<ErrorReport> getErrors() {
        return theErrors;
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals, keeping the hashCode contract.
        return Objects.hash(theNumberSent, theErrors);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            final ClientFilterSendResult other = (ClientFilterSendResult)o;
            return theNumberSent == other.theNumberSent &&
                    theErrors.equals(other.theErrors);
        }
    }

    @Override
    public String toString() {
        return String.format(
            "%s[%s , %s]",
            getClass().getSimpleName(), theNumberSent, theErrors);
    }
}
