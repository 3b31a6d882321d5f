/*
 * Holds content as bytes, kept by AbstractBytes, together with an encoding tag. Text is converted
 * with CharsetUtils UTF-8 conversion on the way in and on the way out. Equality and hashing cover
 * both the bytes and the encoding.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.datatype.internal.AbstractBytes;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import java.util.Arrays;

import net.jcip.annotations.Immutable;

@Immutable
public class ContentImpl extends AbstractBytes implements Content {

    /**
     * This shared zero-length, unencoded instance is what the factory and the record builder
     * return for null or empty input.
     */
    public static final Content EMPTY_CONTENT = new ContentImpl(new byte[0]);

    // The encoding.
    private final Encoding theEncoding;

    public ContentImpl(final byte[] content, final Encoding encoding) {
        // The whole array is used, from offset 0 to its length. A null array throws
        // NullPointerException here.
        super(content, 0, content.length);
        theEncoding = encoding;
    }

    public ContentImpl(final byte[] content) {
        this(content, Encoding.NONE);
    }

    public ContentImpl(final CharSequence content) {
        this(CharsetUtils.stringToBytesUTF8(content.toString()));
    }

    @Override
    public final String asString() {
        return CharsetUtils.bytesUTF8ToString(bytes());
    }

    @Override
    public byte[] toBytes() {
        return bytes();
    }

    @Override
    public final Encoding getEncoding() {
        return theEncoding;
    }

    @Override
    public final int hashCode() {
        // The encoding is mixed into the hash, so equal bytes with different encodings usually
        // hash to different values.
        return super.hashCode() * 31 + theEncoding.hashCode();
    }

    @Override
    public final boolean equals(final Object obj) {

        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof Content)) {
            return false;
        }

        final Content other = (Content) obj;
        // Matches any Content implementation by its bytes and encoding. The same bytes tagged
        // COMPRESSED and NONE are therefore not equal.
        return equalBytes(other.toBytes(), 0, other.length()) && (theEncoding == other.getEncoding());

    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder();
        // NONE adds no prefix, so plain content prints as just the byte list, for example [1, 2].
        if (theEncoding != Encoding.NONE) {
            sb.append('(').append(theEncoding).append(')');
        }
        sb.append(Arrays.toString(bytes()));
        return sb.toString();
    }

}
