package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.api.message.MessageException;

import java.nio.BufferOverflowException;
import java.util.zip.Inflater;

/**
 * Decompresses the data associated with an incoming message.
 *
 */
final class MessageDecompressor extends MessageConvertor {
    /**
     * Decompressor instance.
     */
    private Inflater theInflater;

    /**
     * Constructor.
     */
    MessageDecompressor() {
        // The expanded message is tagged 2, which MessageEncoding.encode routes to the compressor.
        super((byte) 2);

        // Inflated data is written into this fixed buffer, so a message can expand only up to the
        // maximum message size.
        this.setOutputBuffer(new byte[SystemProperties
            .getMaximumMessageSize()]);

        theInflater = new Inflater();
    }

    /**
     * Performs the actual representation conversion.
     *
     * @param aInputData
     * @return length of the expanded data
     * @throws MessageException
     */
    @Override
    protected int doConvert(final byte[] aInputData)
        throws MessageException {

        theInflater.setInput(aInputData);
        try {
            // The returned count is the number of bytes written into the output buffer, which
            // convert then copies.
            final int length = theInflater.inflate(this.getOutputBuffer());
            if (length == this.getOutputBuffer().length && !theInflater.finished()) {
                throw new BufferOverflowException();
            }
            return length;
        } catch (final BufferOverflowException overflow) {
            // Every other inflate failure is reported as a general inflate error.
            throw new MessageException("Maximum message size is not large " +
                "enough to handle inflated message", overflow);
        } catch (final Exception exception) {
            // Zip data format or the input buffer has most likely
            // not been setup properly.
            throw new MessageException("Unable to inflate message data",
                exception);
        }

    }

    /**
     * Invoked at the end of a call to convert to reset any state
     * yet to be reset in the conversion.
     */
    @Override
    protected void reset() {
        try {
            // Resetting lets the same Inflater serve the next message on this thread.
            theInflater.reset();
        } catch (final Exception exception) {
            // Ignored.
        }
    }
}
