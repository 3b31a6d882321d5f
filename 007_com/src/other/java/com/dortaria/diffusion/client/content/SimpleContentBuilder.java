package com.dortaria.diffusion.client.content;

/**
 * A {@link Content} builder for "Simple" values that need to be represented as
 * an array of bytes.
 *
 * <p>
 * Implementations of this interface are not required to be thread safe.
 *
 * @see Content
 *
 * @deprecated Content API is deprecated.
 */
@Deprecated
public interface SimpleContentBuilder
    extends ContentBuilder<SimpleContentBuilder> {

    /**
     * Puts a byte array into the content.
     *
     * @param value
     *            The byte value to be added to the content.
     * @return This builder.
     */
    SimpleContentBuilder put(byte[] value);

    /**
     * Puts a string into the content. When the {@link Content} instance is
     * {@linkplain ContentBuilder#build() built} it will use whatever encoding is
     * preferred by the user or application.
     *
     * @param value
     *            The string value to be added to the content.
     * @return This builder.
     */
    SimpleContentBuilder putString(Object value);
}
