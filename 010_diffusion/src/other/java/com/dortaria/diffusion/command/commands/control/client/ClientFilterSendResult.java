package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

/**
 * The basic message filter result.
 */
@ThreadSafe
@Immutable
public final class ClientFilterSendResult {
    private final int theNumberSent;
    private final List<ErrorReport> theErrors;

    /**
     * Constructor.
     *
     * @param numberSent number of messages sent
     */
    public ClientFilterSendResult(int numberSent) {
        // A count-only result carries an empty error list, so hasErrors returns false.
        this(numberSent, Collections.<ErrorReport>emptyList());
    }

    /**
     * Constructor.
     *
     * @param errors list of errors
     */
    public ClientFilterSendResult(List<ErrorReport> errors) {
        // A result built from errors always reports zero messages sent.
        this(0, errors);
    }

    /**
     * Constructor.
     *
     * @param numberSent number of messages sent
     * @param errors list of errors
     */
    ClientFilterSendResult(int numberSent, List<ErrorReport> errors) {
        theNumberSent = numberSent;
        // The list is kept as given and must not be null, because hasErrors, equals and hashCode
        // all read it.
        theErrors = errors;
    }

    /**
     * @return the number of messages sent
     */
    public int getNumberSent() {
        return theNumberSent;
    }

    /**
     * @return true if errors were reported
     */
    public boolean hasErrors() {
        return !theErrors.isEmpty();
    }

    /**
     * @return the errors that were caught during message send
     */
    public List<ErrorReport> getErrors() {
        return theErrors;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theNumberSent, theErrors);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ClientFilterSendResult other = (ClientFilterSendResult) o;
        return theNumberSent == other.theNumberSent && theErrors.equals(other.theErrors);
    }

    @Override
    public String toString() {
        // For example, three sent with no errors prints "ClientFilterSendResult[3 , []]".
        return String.format("%s[%s , %s]", getClass().getSimpleName(), theNumberSent, theErrors);
    }
}
