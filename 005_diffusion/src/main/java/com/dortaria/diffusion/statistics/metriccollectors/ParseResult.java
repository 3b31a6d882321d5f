package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.statistics.metriccollectors.service.InvalidCollectorException;

import net.jcip.annotations.Immutable;

/**
 * An object for encapsulating the result of a query parse operation.
 *
 * @param <T> The type representing a successful parse result.
 * @param <U> The type representing a failed parse result.
 */
@Immutable
public final class ParseResult<T, U> {

    /**
     * The suppression is needed because T and U may be mutable types.
     */
    @SuppressWarnings("Immutable")
    private final T result;
    @SuppressWarnings("Immutable")
    private final U error;
    @SuppressWarnings("Immutable")
    private final Throwable throwable;

    /**
     * Create an instance.
     *
     * @param result    The successful parse result.
     * @param error     The failed parse result.
     * @param throwable The reason for the failure in the instance the parse failed.
     */
    public ParseResult(
            final T result,
            final U error,
            final Throwable throwable) {
        this.result = result;
        this.error = error;
        this.throwable = throwable;
    }

    /**
     * Get the parse result. It will be available if the parse operation was successful.
     *
     * @return The result
     *
     * @throws InvalidCollectorException If the parse failed, wrapping the encapsulated {@link Throwable}.
     */
    public T getResult() throws InvalidCollectorException {
        // Success is judged only by a null error. With null result and null error, null is
        // returned without an exception.
        if (error != null) {
            throw new InvalidCollectorException(throwable);
        }
        return result;
    }

    /**
     * Get the parse error.
     *
     * @return The error.
     */
    public U getError() {
        return error;
    }
}
