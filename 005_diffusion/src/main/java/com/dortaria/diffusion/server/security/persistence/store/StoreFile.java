package com.dortaria.diffusion.server.security.persistence.store;

import java.io.IOException;
import java.io.Reader;
import java.util.Optional;
import java.util.function.UnaryOperator;

/**
 * Interface representing an underlying store file.
 *
 */
public interface StoreFile {
    /**
     * Read the model from the file.
     * <p>
     * If the file isn't present, empty is returned.
     */
    <M> Optional<M> read(Parser<M> parser) throws StoreException;

    /**
     * Replace the entire contents of the file with a new model.
     *
     * @param serialiser writes the new model to the file
     */
    default void replace(CommandScript serialiser) throws StoreException{
        // The identity tap passes output through unwrapped. This overload rewrites the whole file
        // from the serialiser rather than appending, so any content appended earlier is replaced.
        replace(serialiser, UnaryOperator.identity());
     }

    /**
     * A version of {@link #replace(CommandScript)} that has an output appendable tap.
     *
     * @param tap a function that allows the output to be wrapped.
     */
     void replace(CommandScript serialiser, UnaryOperator<Appendable> tap) throws StoreException;

    /**
     * Append new content to the file.
     */
    void append(String content) throws StoreException;

    /**
     * Represents a method that can parse an M from a Reader.
     */
    @FunctionalInterface
    interface Parser<M> {
        /**
         * Parses an M from the supplied {@code Reader}.
         *
         * @param reader Where to parse an M from.
         * @return The parsed M.
         */
         M parse(Reader reader) throws IOException;
    }
}
