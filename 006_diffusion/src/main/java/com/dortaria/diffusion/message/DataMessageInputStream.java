/*
 * Adapts a DataMessage to an InputStream that serves the message's remaining bytes one at a time
 * and turns message errors into stream results.
 */
package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.DataMessage;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a Data Message in an input stream.
 *
 */
final class DataMessageInputStream extends InputStream {

    private DataMessage theMessage;

    DataMessageInputStream(DataMessage message) {
        theMessage = message;
    }

    @Override
    public int available() throws IOException {
        try {
            return theMessage.remaining();
        }
        catch (Exception ex) {
            // Any failure to query the message reports zero bytes available instead of throwing.
            return 0;
        }
    }

    @Override
    public int read() throws IOException {
        try {

            if (!theMessage.hasRemaining()) {
                return -1;
            }

            final byte b = theMessage.nextByte();

            // Masking maps each byte into 0-255, so 0xFF reads as 255 and cannot be mistaken for
            // the -1 end-of-stream value.
            return b & 0xFF;
        }
        catch (Throwable ex) {
            throw new IOException(ex.getLocalizedMessage());
        }
    }
}
