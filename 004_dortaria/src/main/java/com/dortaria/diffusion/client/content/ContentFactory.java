package com.dortaria.diffusion.client.content;

/**
 * Also a Record and Headers factory, so one instance creates content, records and headers.
 * newBuilder ties the result to its class, so newBuilder(RecordContentBuilder.class) returns a
 * RecordContentBuilder.
 */
public interface ContentFactory extends Record.Factory, Headers.Factory {

    /**
     * Retrieve a builder for the given content type.
     *
     * @param clazz
     * @return
     * @throws IllegalArgumentException
     */
    <B extends ContentBuilder<B>> B newBuilder(Class<B> clazz) throws IllegalArgumentException;

    /**
     * Retrieve a reader of the given reader class.
     *
     * @param <R>
     * @param clazz the reader class.
     * @param content the content to read.
     *
     * @return Reader for the given content.
     *
     * @throws IllegalArgumentException if the reader class is invalid.
     */
    <R extends ContentReader> R newReader(Class<R> clazz, Content content)
        throws IllegalArgumentException;

    /**
     * Retrieve an instance of {@link Content} for the supplied data.
     *
     * @param bytes the content to be encoded.
     * @return the {@link Content} instance.
     */
    Content newContent(byte[] bytes);

    /**
     * Retrieve an instance of {@link Content} for the string which will be encoded as utf8.
     *
     * @param string the content to be encoded.
     * @return the {@link Content} instance.
     */
    Content newContent(CharSequence string);
}
