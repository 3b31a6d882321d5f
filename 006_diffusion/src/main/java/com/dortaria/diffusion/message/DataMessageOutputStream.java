/*
 * Adapts a DataMessage to OutputStream, so that code writing to a stream appends bytes through the
 * message's put methods. Any failure from put is rethrown as an IOException that carries only the
 * failure's localized message.
 */
package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.DataMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Wraps a Data Message in an output stream.
 *
 */
final class DataMessageOutputStream extends OutputStream {

    private DataMessage theMessage;

    DataMessageOutputStream(DataMessage message) {
        theMessage = message;
    }

    @Override
    public void write(int b) throws IOException {
        try {
            theMessage.put((byte) b);
        }
        catch (Throwable ex) {
            throw new IOException(ex.getLocalizedMessage());
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            // A whole-array write passes the array as it is; a slice is copied first, so off 2 and
            // len 3 copies b[2] to b[4].
            if (off == 0 && len == b.length) {
                theMessage.put(b);
            }
            else {
                theMessage.put(Arrays.copyOfRange(b, off, off + len));
            }
        }
        catch (Throwable ex) {
            throw new IOException(ex.getLocalizedMessage());
        }
    }
}
