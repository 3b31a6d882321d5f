package com.dortaria.diffusion.client.content;

/**
 * B is the concrete builder type, so every setter returns that subtype and calls can be chained.
 */
public interface ContentBuilder<B> {

    /**
     * Set the Encoding type of this content.
     *
     * @param encoding
     * @return this.
     * @throws IllegalArgumentException if the provide argument is null.
     */
    B encoding(Content.Encoding encoding) throws IllegalArgumentException;

    B reset();

    /**
     * Retrieve the immutable object for the supplied data and {@link Content.Encoding}.
     *
     * @return the {@link Content} instance.
     */
    Content build();
}
