package com.dortaria.diffusion.java8;

import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Adapts lambdas that throw checked exceptions to the standard functional
 * interfaces.
 * <p>
 * The {@code rethrow} methods declare the exception that the lambda throws,
 * so that the caller must handle it, and throw it unchanged.
 */
public final class LambdaCheckedExceptionWorkarounds {

    private LambdaCheckedExceptionWorkarounds() {
    }

    /**
     * A consumer that may throw a checked exception.
     *
     * @param <T> the type of the value
     * @param <E> the type of the exception
     */
    @FunctionalInterface
    public interface ExceptionalConsumer<T, E extends Exception> {
        /**
         * @param t the value
         * @throws E if the value cannot be consumed
         */
        void accept(T t) throws E;
    }

    /**
     * A consumer of two values that may throw a checked exception.
     *
     * @param <T> the type of the first value
     * @param <U> the type of the second value
     * @param <E> the type of the exception
     */
    @FunctionalInterface
    public interface ExceptionalBiConsumer<T, U, E extends Exception> {
        /**
         * @param t the first value
         * @param u the second value
         * @throws E if the values cannot be consumed
         */
        void accept(T t, U u) throws E;
    }

    /**
     * A function that may throw a checked exception.
     *
     * @param <T> the type of the argument
     * @param <R> the type of the result
     * @param <E> the type of the exception
     */
    @FunctionalInterface
    public interface ExceptionalFunction<T, R, E extends Exception> {
        /**
         * @param t the argument
         * @return the result
         * @throws E if the function fails
         */
        R apply(T t) throws E;
    }

    /**
     * @return a consumer that throws the exceptions of the given one
     * @throws E never at this call, declared for the caller
     */
    public static <T, E extends Exception> Consumer<T> rethrow(ExceptionalConsumer<T, E> consumer) throws E {
        return t -> {
            try {
                consumer.accept(t);
            }
            catch (Exception e) {
                sneakyThrow(e);
            }
        };
    }

    /**
     * @return a consumer that throws the exceptions of the given one
     * @throws E never at this call, declared for the caller
     */
    public static <T, U, E extends Exception> BiConsumer<T, U> rethrow(ExceptionalBiConsumer<T, U, E> consumer)
        throws E {
        return (t, u) -> {
            try {
                consumer.accept(t, u);
            }
            catch (Exception e) {
                sneakyThrow(e);
            }
        };
    }

    /**
     * @return a function that throws the exceptions of the given one
     * @throws E never at this call, declared for the caller
     */
    public static <T, R, E extends Exception> Function<T, R> rethrowFunction(ExceptionalFunction<T, R, E> function)
        throws E {
        return t -> {
            try {
                return function.apply(t);
            }
            catch (Exception e) {
                return sneakyThrow(e);
            }
        };
    }

    /**
     * @return a function that throws the checked exceptions of the given one
     *         wrapped in a {@link CompletionException}
     */
    public static <T, R, E extends Exception> Function<T, R> rethrowAsCompletionException(
        ExceptionalFunction<T, R, E> function) {
        return t -> {
            try {
                return function.apply(t);
            }
            catch (RuntimeException e) {
                throw e;
            }
            catch (Exception e) {
                throw new CompletionException(e);
            }
        };
    }

    /**
     * Throw an exception, checked or not, without declaring it.
     *
     * @param e the exception
     * @return never returns
     */
    @SuppressWarnings("unchecked")
    public static <R, E extends Throwable> R sneakyThrow(Throwable e) throws E {
        throw (E) e;
    }
}
