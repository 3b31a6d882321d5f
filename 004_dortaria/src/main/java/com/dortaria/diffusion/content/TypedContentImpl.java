package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Typed content.
 *
 */
@Immutable
public final class TypedContentImpl extends ContentImpl {

    /** Content type. */
    private final TopicType theType;

    /**
     * Constructor.
     * 
     * @param bytes
     *            Content as a byte array.
     * @param encoding
     *            Content encoding.
     * @param type
     *            Content type.
     */
    public TypedContentImpl(
        final byte[] bytes,
        final Content.Encoding encoding,
        final TopicType type) {

        // ContentImpl holds the bytes and encoding; this class only adds the type.
        super(bytes, encoding);

        // The type is stored as given and getType returns it unchanged.
        this.theType = type;
    }

    /**
     * @return the content type.
     */
    public TopicType getType() {
        return this.theType;
    }
}
