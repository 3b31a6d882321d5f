package com.dortaria.diffusion.client.content;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Represents headers in a Content message.
 *
 * This is the composition of an ordered list of alphanumeric strings with no
 * whitespace characters.
 *
 * @deprecated No longer supported
 */
@Deprecated
public interface Headers extends Iterable<String> {

    /**
     * Factory for Headers instances.
     */
    interface Factory {

        /**
         * Create a new headers instance from the headers supplied.
         *
         * @param headers the String headers
         *
         * @return a new Headers
         */
        Headers newHeaders(String... headers) throws IllegalArgumentException;

        /**
         * Create a new headers instance from the headers supplied.
         *
         * @param headers the String headers
         *
         * @return a new Headers
         */
        Headers newHeaders(Collection<String> headers) throws IllegalArgumentException;

        /**
         * Create a new headers builder.
         *
         * @return a new Headers builder
         */
        Builder newHeadersBuilder();
    }

    /**
     * Headers builder.
     */
    interface Builder {

        /**
         * Sets the headers from the supplied headers.
         *
         * If any headers are invalid no headers are set.
         *
         * @param headers the supplied headers
         *
         * @return the Builder
         *
         * @throws IllegalArgumentException if any headers are invalid
         */
        Builder set(String... headers) throws IllegalArgumentException;

        /**
         * Sets the headers from the supplied headers.
         *
         * If any headers are invalid no headers are set.
         *
         * @param headers the supplied headers
         *
         * @return the Builder
         *
         * @throws IllegalArgumentException if any headers are invalid
         */
        Builder set(Collection<String> headers) throws IllegalArgumentException;

        /**
         * Adds the supplied header.
         *
         * @param header the header
         *
         * @return the Builder
         *
         * @throws IllegalArgumentException if header is invalid
         */
        Builder add(String header) throws IllegalArgumentException;

        /**
         * Sets the header at the specified position.
         *
         * @param index the index
         * @param header the header
         *
         * @return the Builder
         *
         * @throws IndexOutOfBoundsException if  unable to set header at index
         * @throws IllegalArgumentException if  unable to set header at index
         */
        Builder set(int index, String header) throws IllegalArgumentException, IndexOutOfBoundsException;

        /**
         * Removes the header at the specified position.
         *
         * @param index the header index
         *
         * @return the Builder
         *
         * @throws IndexOutOfBoundsException  if no header at index
         */
        Builder remove(int index) throws IndexOutOfBoundsException;

        /**
         * Returns the built Headers.
         *
         * @return the Headers
         */
        Headers build();
    }

    /**
     * Returns an iterator over the headers.
     *
     * @return an iterator over the headers
     */
    @Override
    Iterator<String> iterator();

    /**
     * Get the header at the index specified.
     *
     * @param index the index
     *
     * @return the String header at the index
     *
     * @throws IndexOutOfBoundsException if the index is out of range
     */
    String get(int index) throws IndexOutOfBoundsException;

    /**
     * Get the headers as a list of String.
     *
     * @return the headers as a list of String
     */
    List<String> asList();

    /**
     * Return the number of headers.
     *
     * @return the number of headers.
     */
    int size();

    /**
     * Return a builder based on the headers.
     *
     * @return a builder
     */
    Builder builder();

    /**
     * {@inheritDoc}
     */
    @Override
    String toString();

    /**
     * {@inheritDoc}
     */
    @Override
    boolean equals(Object obj);

    /**
     * {@inheritDoc}
     */
    @Override
    int hashCode();
}
