/*
 * Checks that MessageDecompressor rejects compressed data whose inflated size exceeds its output
 * buffer.
 */
package com.dortaria.diffusion.message.encoding;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.api.message.MessageException;

import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;

class MessageDecompressorTest {

    @Test
    void dataThatInflatesBeyondTheMaximumMessageSizeFails() {
        final MessageDecompressor decompressor = new MessageDecompressor();
        final Deflater deflater = new Deflater();
        // Input one byte longer than the output buffer must inflate to just past its capacity.
        deflater.setInput(new byte[decompressor.getOutputBuffer().length + 1]);
        deflater.finish();
        final byte[] compressed = new byte[1024];
        // Only the first length bytes are deflater output, so just those are passed to doConvert.
        final int length = deflater.deflate(compressed);

        assertThrows(MessageException.class, () -> decompressor.doConvert(Arrays.copyOf(compressed, length)));
    }
}
