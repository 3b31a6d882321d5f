package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.utils.utf8.UTF8Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Content}.
 */
@Immutable
public class ContentImpl implements Content {

    /**
     * Content with no bytes.
     */
    public static final Content EMPTY_CONTENT = new ContentImpl(new byte[0]);

    private final byte[] theBytes;
    private final Encoding theEncoding;

    /**
     * Construct from byte bytes.
     * 
     * @param bytes
     *            the bytes, null will result in empty bytes.
     * @param encoding
     *            the encoding, required.
     */
    public ContentImpl(byte[] bytes, Encoding encoding) {
        if (bytes == null) {
            theBytes = new byte[0];
        } else {
            theBytes = bytes;
        }
        theEncoding = encoding;
    }

    /**
     * Construct from bytes using {@link Encoding#NONE}.
     * 
     * @param bytes
     */
    public ContentImpl(byte[] bytes) {
        if (bytes == null) {
            theBytes = new byte[0];
        } else {
            theBytes = bytes;
        }
        theEncoding = Encoding.NONE;
    }

    /**
     * Construct from text, as UTF-8 bytes using {@link Encoding#NONE}.
     *
     * @param text the text
     */
    public ContentImpl(CharSequence text) {
        this(UTF8Utils.stringToBytesUTF8(text.toString()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] toBytes() {
        return theBytes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String asString() {
        return UTF8Utils.bytesUTF8ToString(theBytes);
    }

    @Override
    public InputStream asInputStream() {
        return new ByteArrayInputStream(toBytes());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Encoding getEncoding() {
        return theEncoding;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(theBytes);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        } else {
            ContentImpl other = (ContentImpl) obj;
            return Arrays.equals(theBytes, other.theBytes) && (theEncoding == other.theEncoding);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (theEncoding != Encoding.NONE) {
            sb.append("(").append(theEncoding).append(")");
        }
        sb.append(Arrays.toString(theBytes));
        return sb.toString();
    }
}
