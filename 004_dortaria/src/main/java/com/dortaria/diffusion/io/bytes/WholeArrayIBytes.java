package com.dortaria.diffusion.io.bytes;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * An {@link IBytes} over the whole of a byte array, which is not copied.
 */
@Immutable
public class WholeArrayIBytes extends AbstractIBytes {

    private final ArrayIBytes theBytes;

    /**
     * Constructor.
     *
     * @param bytes the array, which must not be changed afterwards
     */
    public WholeArrayIBytes(byte[] bytes) {
        theBytes = new ArrayIBytes(bytes);
    }

    @Override
    public int length() {
        return theBytes.length();
    }

    @Override
    public IBytesInputStream newInputStream() {
        return theBytes.newInputStream();
    }

    @Override
    public void copyTo(ByteBuffer buffer) {
        theBytes.copyTo(buffer);
    }

    @Override
    public void copyTo(OutputStream out) throws IOException {
        theBytes.copyTo(out);
    }

    @Override
    public byte[] toByteArray() {
        return theBytes.toByteArray();
    }

    @Override
    public void appendHex(StringBuilder sb, int length) {
        theBytes.appendHex(sb, length);
    }

    @Override
    public String toString() {
        return theBytes.toString();
    }
}
