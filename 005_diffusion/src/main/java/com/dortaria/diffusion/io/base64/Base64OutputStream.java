package com.dortaria.diffusion.io.base64;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;

import net.jcip.annotations.NotThreadSafe;

/**
 * An output stream that writes the Base64 encoding of the bytes written to it
 * to another stream. Bytes that do not yet make up a whole group of three are
 * held back until more are written or the stream is closed; closing writes
 * them with padding but leaves the other stream open.
 */
@NotThreadSafe
public final class Base64OutputStream extends OutputStream {

    private static final Base64.Encoder ENCODER = Base64.getEncoder();

    private final OutputStream theOutput;
    private final byte[] thePending = new byte[3];
    private int thePendingLength;

    /**
     * Constructor.
     *
     * @param output the stream the encoding is written to
     */
    public Base64OutputStream(OutputStream output) {
        theOutput = output;
    }

    /**
     * @param length a number of bytes to be written
     * @return the number of encoded bytes that the bytes held back and the
     *         given number of bytes would produce, with padding
     */
    public int encodedSizeWithPendingData(int length) {
        return (thePendingLength + length + 2) / 3 * 4;
    }

    @Override
    public void write(int b) throws IOException {
        thePending[thePendingLength++] = (byte) b;
        if (thePendingLength == thePending.length) {
            theOutput.write(ENCODER.encode(thePending));
            thePendingLength = 0;
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        int offset = off;
        int remaining = len;
        // Complete a group that is held back first
        while (thePendingLength != 0 && remaining > 0) {
            write(b[offset++]);
            remaining--;
        }
        final int whole = remaining - remaining % 3;
        if (whole > 0) {
            theOutput.write(ENCODER.encode(Arrays.copyOfRange(b, offset, offset + whole)));
        }
        for (int i = offset + whole; i < offset + remaining; i++) {
            thePending[thePendingLength++] = b[i];
        }
    }

    /**
     * Flushes the other stream. Bytes held back stay held back.
     */
    @Override
    public void flush() throws IOException {
        theOutput.flush();
    }

    /**
     * Writes the bytes held back, with padding. The other stream is not
     * closed.
     */
    @Override
    public void close() throws IOException {
        if (thePendingLength != 0) {
            theOutput.write(ENCODER.encode(Arrays.copyOf(thePending, thePendingLength)));
            thePendingLength = 0;
        }
        theOutput.flush();
    }
}
