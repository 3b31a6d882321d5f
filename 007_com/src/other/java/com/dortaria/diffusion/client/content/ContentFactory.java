package com.dortaria.diffusion.client.content;

/**
 * A registry of user content types.
 *
 * @deprecated Content API is deprecated.
 */
@Deprecated
public interface ContentFactory extends Record.Factory {

    /**
     * Get a new {@link Content} instance for the specified user defined type.
     * The user content is constructed around the supplied byte array which
     * is not copied internally.
     *
     * @param value
     *            The byte value to be used for the content.
     * @return A new {@link Content} instance.
     */
    Content newContent(byte[] value);

    /**
     * Get a new {@link Content} instance for a string value.
     *
     * @param value
     *            The string value to be used for the content.
     * @return A new {@link Content} instance.
     */
    Content newContent(CharSequence value);

    /**
     * Get a new {@link ContentBuilder} instance for the specified user content
     * type.
     *
     * @param <B> the type of the builder implementation that
     *        implements {@link com.dortaria.diffusion.client.content.ContentBuilder ContentBuilder}.
     * @param builderType the type of the required {@link ContentBuilder}.
     * @return A new {@link ContentBuilder} instance.
     * @throws IllegalArgumentException if no builder compatible with the
     *         type specified in {@code builderType} was found.
     */
    <B extends ContentBuilder<B>> B newBuilder(Class<B> builderType)
        throws IllegalArgumentException;

    /**
     * Get a new {@link ContentReader} instance for the specified user content
     * and type. The retrieved {@link ContentReader} reads the specified
     * {@code content}.
     *
     * @param <R> The type of the requested reader as returned by
     *        {@link #newReader(Class, Content)} method.
     * @param readerType The type of the required {@link ContentReader}.
     * @param content The {@link Content} object to attach this reader.
     *
     * @throws IllegalArgumentException When no reader compatible with the
     *     type specified in {@code readerType} was found.
     * @return A new {@link ContentReader} instance.
     */
    <R extends ContentReader> R newReader(
        Class<R> readerType, Content content)
        throws IllegalArgumentException;

}
