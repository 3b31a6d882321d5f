/*
 * Deflates a message body into a reusable buffer sized to the maximum message size, and declines
 * when the result is no smaller, so convert returns null.
 */
package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.message.MessageException;

import java.util.zip.Deflater;

/**
 * A convertor for compressing {@link Message}s.
 */
final class MessageCompressor extends MessageConvertor {

    /**
     * The {@link Deflater} being used to compress data.
     */
    private Deflater theDeflater;

    /**
     * Constructor.
     */
    MessageCompressor() {
        super((byte) 18);
        setOutputBuffer(new
            byte[DiffusionVM.INSTANCE.getMaximumMessageSize()]);
        theDeflater = new Deflater();
    }

    @Override
    protected int doConvert(byte[] data) throws MessageException {

        theDeflater.setInput(data);
        // finish() marks the input complete, so one deflate call emits the whole stream.
        theDeflater.finish();

        int compressedDataLength = theDeflater.deflate(getOutputBuffer());

        // For example, 100 input bytes deflating to 100 give -1, while 40 give 40.
        if (compressedDataLength >= data.length) {
            // don't use compression
            return -1;
        }

        return compressedDataLength;
    }

    @Override
    protected void reset() {
        try {
            theDeflater.reset();
        }
        catch (Exception ex) {
            // ignore
        }
    }
}
