package com.dortaria.diffusion.command;

import com.dortaria.diffusion.logs.i18n.I18nUtils;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * Error sent from a server to client to indicate the request was rejected by the service.
 *
 */
@Immutable
@ThreadSafe
public final class CommandError {

    /**
     * Error message.
     */
    private final String message;

    /**
     * Creates a command error from a message pattern.
     *
     * @param messagePattern Error message pattern.
     * @param messageArguments Arguments for formatting.
     * @return the created {@link CommandError}.
     */
    public static CommandError create(String messagePattern, Object... messageArguments) {
        // A negative index means the pattern has no id delimiter. Otherwise the single delimiter
        // character becomes a space: with the delimiter at index 3 of a 10-character pattern,
        // characters 0-2, a space and characters 4-9 are kept.
        int delimiterIndex = I18nUtils.findIdDelimiter(messagePattern);
        final String messagePatternNoDelimiter;
        if (delimiterIndex >= 0) {
            messagePatternNoDelimiter =
                messagePattern.substring(0, delimiterIndex)
                    + " " + messagePattern.substring(delimiterIndex + 1);
        } else {
            messagePatternNoDelimiter = messagePattern;
        }
        // SLF4J treats a trailing Throwable with no matching placeholder as the tuple's throwable;
        // it is rejected because only the message text is kept.
        FormattingTuple tuple = MessageFormatter.arrayFormat(messagePatternNoDelimiter, messageArguments);
        if (tuple.getThrowable() != null) {
            throw new IllegalArgumentException("Trailing throwable not supported");
        }
        return new CommandError(tuple.getMessage());
    }

    /**
     * Constructor.
     *
     * @param message Original message.
     */
    /* package */ CommandError(String message) {
        // Stores an already formatted message; the pattern is not processed again.
        this.message = message;
    }

    /**
     * @return The error message sent from the server describing the error.
     */
    public String getMessage() {
        return message;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Equality and hash use only the message text, so two errors built from different patterns
        // but the same final text are equal.
        return message.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o == null || o.getClass() != getClass()) {
            return false;
        } else {
            CommandError other = (CommandError) o;
            return message.equals(other.message);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + message + "]";
    }
}
