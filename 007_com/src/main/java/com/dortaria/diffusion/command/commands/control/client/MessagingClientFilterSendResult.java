package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The response to sending a message to multiple clients using a filter.
 *
 */
@Immutable
public final class MessagingClientFilterSendResult {

    private final List<ErrorReport> errors;
    private final int numberSent;

    /**
     * A successful result.
     *
     * @param numberSent The number of sessions to which the message has been sent.
     */
    public MessagingClientFilterSendResult(int numberSent) {
        // Argument order differs from the public constructors: errors first, then count.
        this(Collections.<ErrorReport>emptyList(), numberSent);
    }

    /**
     * An erroneous result.
     *
     * @param errors The error reports resulting in the filtered send failing
     */
    public MessagingClientFilterSendResult(List<ErrorReport> errors) {
        // An empty list here yields a result that reports isSuccess() true with zero sent.
        this(errors, 0);
    }

    MessagingClientFilterSendResult(List<ErrorReport> errors, int numberSent) {
        // Wrapped read-only; success is derived from this list being empty, not stored separately.
        this.errors = Collections.unmodifiableList(errors);
        this.numberSent = numberSent;
    }

    /**
     * @return true if the operation was successful.
     */
    public boolean isSuccess() {
        return errors.isEmpty();
    }

    /**
     * @return the list of errors if any.
     */
    public List<ErrorReport> getErrors() {
        return errors;
    }

    /**
     * @return the number of sessions to which the message has been sent.
     */
    public int getNumberSent() {
        return numberSent;
    }

    @Override
    public int hashCode() {
        // Example: 2 sent and no errors gives 31*2+1 = 63.
        int result = numberSent;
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
            MessagingClientFilterSendResult other = (MessagingClientFilterSendResult) o;
            // Both the count and the error list must match, as in hashCode.
            return numberSent == other.numberSent && errors.equals(other.errors);
        }
    }

    @Override
    public String toString() {
        return String.format("%s[%s, %s]", getClass().getSimpleName(), errors, numberSent);
    }
}
