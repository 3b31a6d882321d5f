/*
 * Inflates a compressed message body into a reusable buffer sized to the maximum message size;
 * MessageEncoding.decode picks it for byte 18, and target byte 2 is the one encode routes to the
 * compressor.
 */
package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.message.MessageException;

import java.nio.BufferOverflowException;
import java.util.zip.Inflater;

/**
 * A convertor for decompressing Messages.
 */
final class MessageDecompressor extends MessageConvertor {

    /**
     * {@link Inflater} object used to inflate (decompress) data.
     */
    private Inflater theInflater;

    /**
     * Constructor.
     */
    MessageDecompressor() {
        super((byte) 2);
        setOutputBuffer(new
            byte[DiffusionVM.INSTANCE.getMaximumMessageSize()]);
        theInflater = new Inflater();
    }

    @Override
    protected int doConvert(byte[] data) throws MessageException {

        theInflater.setInput(data);

        try {
            int count = theInflater.inflate(getOutputBuffer());
            // A full buffer alone is ambiguous, so an unfinished stream is probed for one more
            // byte: with a maximum of 1024, 1025 inflated bytes overflow while exactly 1024 pass.
            if (count == getOutputBuffer().length && !theInflater.finished()
                && theInflater.inflate(new byte[1]) > 0) {
                throw new BufferOverflowException();
            }
            return count;
        }
        catch (BufferOverflowException bufferOverflowException) {
            throw new MessageException(
                "Maximum message size is not large enough to handle inflated message",
                bufferOverflowException);
        }
        catch (Exception ex) {
            throw new MessageException("Unable to inflate message data", ex);
        }
    }

    @Override
    protected void reset() {
        try {
            // Resetting after each convert call lets this thread-local Inflater start the next
            // stream fresh; failures here are ignored.
            theInflater.reset();
        }
        catch (Exception ex) {
            // ignore
        }
    }
}
