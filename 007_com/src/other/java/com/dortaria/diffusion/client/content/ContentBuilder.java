package com.dortaria.diffusion.client.content;

/**
 * A base interface for content builders used to build instances of the
 * {@link Content} interface.
 *
 * <P>Implementations of this interface are not required to be thread safe.
 *
 * @param <B> the type of the builder implementation that implements this
 * interface
 *
 * @deprecated Content API is deprecated.
 */
@Deprecated
public interface ContentBuilder<B> {

    /**
     * Resets this builder's state.
     *
     * @return this builder
     */
    B reset();

    /**
     * Build the content. This builder is reset after this method is invoked, so
     * it can be used to build new content.
     *
     * @return Content instance.
     */
    Content build();
}
