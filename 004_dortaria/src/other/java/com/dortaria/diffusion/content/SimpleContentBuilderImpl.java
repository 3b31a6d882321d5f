/*
 * Accumulates raw bytes across put and putString calls and wraps them in a ContentImpl, with the
 * encoding from getEncoding, when build is called. A null byte array means nothing has been put
 * since construction or the last reset, and reset restores that null state after the superclass
 * reset.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.content.SimpleContentBuilder;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;

/**
 * Implementation of SimpleContentBuilder.
 *
 */
final class SimpleContentBuilderImpl extends
    AbstractContentBuilder<SimpleContentBuilder>
    implements SimpleContentBuilder {

    /**
     * The bytes that will comprise the new content.
     */
    private byte[] theBytes;

    /**
     * Constructor. Initialise a new instance of this class. The bytes are by
     * default null.
     */
    SimpleContentBuilderImpl() {
        // Null, not a zero-length array, marks that nothing has been put yet.
        this.theBytes = null;
    }

    /**
     * {@inheritDoc}
     */
    public Content build() {
        if (this.theBytes == null) {
            // Only the no-put case returns the shared EMPTY_CONTENT; putting a zero-length array
            // still builds a new ContentImpl.
            return ContentImpl.EMPTY_CONTENT;
        }
        return new ContentImpl(this.theBytes, getEncoding());
    }

    /**
     * {@inheritDoc}
     */
    public SimpleContentBuilder put(final byte[] bytes)
        throws IllegalArgumentException {

        if (bytes == null) {
            throw new IllegalArgumentException("Null bytes");
        }
        if (this.theBytes == null) {
            // The first array is kept as given; each later put replaces it with a new combined
            // array.
            this.theBytes = bytes;
        } else {
            // For example, 3 bytes held plus 2 bytes put gives a 5-byte array, with the old bytes
            // at 0 to 2 and the new bytes at 3 to 4.
            final byte[] copy = new byte[this.theBytes.length
                                         + bytes.length];

            System.arraycopy(this.theBytes,
                             0,
                             copy,
                             0,
                             this.theBytes.length);

            System.arraycopy(bytes,
                             0,
                             copy,
                             this.theBytes.length,
                             bytes.length);

            this.theBytes = copy;
        }
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public SimpleContentBuilder putString(final Object data)
        throws IllegalArgumentException {

        if (data == null) {
            throw new IllegalArgumentException("Null data");
        }
        // The string form is always encoded as UTF-8 here, whatever getEncoding returns.
        return put(CharsetUtils.stringToBytesUTF8(data.toString()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SimpleContentBuilder reset() {
        super.reset();

        this.theBytes = null;

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    SimpleContentBuilder thisBuilder() {
        // Returns this instance typed as the builder type given to the superclass.
        return this;
    }
}
