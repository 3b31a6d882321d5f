/*
 * Deflates an outgoing message body into a reusable buffer. The buffer is sized to the maximum
 * message size, so it is allocated once per instance. If compression saves nothing, the body is
 * left alone and convert returns null.
 */
package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.api.message.MessageException;

import java.util.zip.Deflater;

/**
 * Compresses the data associated with an outgoing message.
 *
 */
final class MessageCompressor extends MessageConvertor {
    /**
     * Compressor instance.
     */
    private Deflater theDeflater;

    /**
     * Constructor.
     */
    MessageCompressor() {
        super((byte) 18);

        // The buffer is allocated once and shared by every call on this instance, so concurrent
        // use would corrupt the output.
        this.setOutputBuffer(new byte[SystemProperties
            .getMaximumMessageSize()]);

        theDeflater = new Deflater();
    }

    @Override
    protected int doConvert(final byte[] aInputData)
        throws MessageException {

        theDeflater.setInput(aInputData);
        theDeflater.finish();

        final int compressedSize =
            theDeflater.deflate(this.getOutputBuffer());

        // No gain from compression.
        if (compressedSize >= aInputData.length) {
            // For example, 100 input bytes that deflate to 100 or more give -1, so convert returns
            // null.
            return -1;
        }

        return compressedSize;
    }

    @Override
    protected void reset() {
        try {
            // This runs in convert's finally block, so the next setInput starts a fresh stream.
            theDeflater.reset();
        } catch (final Exception exception) {
            // Ignored.
        }
    }
}
