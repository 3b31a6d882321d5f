package com.dortaria.diffusion.client.content;

/**
 * Builds unstructured content from bytes or from a string. Null is rejected, so call reset to
 * clear the data. putString encodes toString() as UTF-8.
 */
public interface SimpleContentBuilder extends ContentBuilder<SimpleContentBuilder> {

    /**
     * Set the content bytes.
     *
     * @param bytes the content bytes to append.
     * @return this.
     * @throws IllegalArgumentException if bytes is null, use the {@link SimpleContentBuilder#reset()} method.
     */
    public SimpleContentBuilder put(byte[] bytes) throws IllegalArgumentException;

    /**
     * Set the string data for the builder.
     *
     * @param object Object to be called toString() on, using UTF8 encoding.
     * @return this.
     * @throws IllegalArgumentException if and object is null use {@link SimpleContentBuilder#reset()}
     */
    public SimpleContentBuilder putString(Object object) throws IllegalArgumentException;
}
