package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.content.ContentBuilder;

abstract class AbstractContentBuilder<B> implements ContentBuilder<B> {

    // The encoding of the built content.
    private Content.Encoding theEncoding = Content.Encoding.NONE;

    @Override
    public final B encoding(final Content.Encoding encoding) throws IllegalArgumentException {
        if (encoding == null) {
            throw new IllegalArgumentException("Null encoding");
        }
        theEncoding = encoding;
        return thisBuilder();
    }

    /**
     * @return The encoding of the content the builder builds.
     */
    final Content.Encoding getEncoding() {
        return theEncoding;
    }

    @Override
    public B reset() {
        theEncoding = Content.Encoding.NONE;
        return thisBuilder();
    }

    /**
     * @return The builder as type B.
     */
    abstract B thisBuilder();

}
