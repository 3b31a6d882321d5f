/*
 * Exposes a non-null Bytes value as Content with no encoding. Length, streams, byte arrays and
 * copying delegate to the wrapped value. toBytes, asString, equals and toString instead work on a
 * fresh array filled from its input stream.
 */
package com.dortaria.diffusion.content;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.util.Objects;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * An implementation of {@link Content} for byte array data.
 *
 */
public final class BinaryContent implements Content {

    private final Bytes theBinary;

    /**
     * Constructor.
     *
     * @param data The data.
     */
    public BinaryContent(Bytes data) {
        theBinary = Objects.requireNonNull(data);
    }

    @Override
    public InputStream asInputStream() {
        return theBinary.asInputStream();
    }

    @Override
    public byte[] toBytes() {
        // The array is sized from length() and filled by a single read from a new stream over the
        // data.
        final byte[] bytes = new byte[theBinary.length()];
        try {
            theBinary.asInputStream().read(bytes);
        } catch (IOException ex) {
            // An IOException is rethrown as an AssertionError, so callers of toBytes, asString,
            // equals and toString see no checked exception.
            throw new AssertionError("Unexpected Binary Exception", ex);
        }
        return bytes;
    }

    @Override
    public int length() {
        return theBinary.length();
    }

    @Override
    public String asString() {
        return CharsetUtils.bytesUTF8ToString(toBytes());
    }

    @Override
    public Encoding getEncoding() {
        return Encoding.NONE;
    }

    @Override
    public int hashCode() {
        return theBinary.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (!(obj instanceof Content)) {
            return false;
        } else {
            Content other = (Content) obj;
            // Equal to any Content, of any class, whose bytes match and whose encoding is NONE.
            // Both sides are copied to arrays for the comparison.
            return Arrays.equals(toBytes(), other.toBytes()) && Encoding.NONE == other.getEncoding();
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Prints the bytes as signed decimals; for example, the bytes {1, -2} give [1, -2].
        sb.append(Arrays.toString(toBytes()));
        return sb.toString();
    }

    @Override
    public byte[] toByteArray() {
        return theBinary.toByteArray();
    }

    @Override
    public void copyTo(OutputStream target) throws IOException {
        theBinary.copyTo(target);
    }

}
