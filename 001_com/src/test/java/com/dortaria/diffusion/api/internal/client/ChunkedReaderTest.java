package com.dortaria.diffusion.api.internal.client;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * De-chunking of an HTTP duplex stream that arrives in several reads.
 */
public class ChunkedReaderTest {

    @Test
    public void aChunkEndSplitAcrossReadsKeepsTheStreamWhole() throws Exception {
        final ByteBuffer chunked = ByteBuffer.allocate(64);
        final ByteBuffer input = ByteBuffer.allocate(64);
        final ChunkedReader reader = new ChunkedReader(chunked, input);

        // As the duplex channel does: append what a read brought, flip, de-chunk.
        for (String read : new String[] {"5\r\nhello", "\r", "\n5\r\nworld\r\n"}) {
            chunked.put(read.getBytes(US_ASCII));
            chunked.flip();
            reader.read();
        }

        assertEquals("helloworld", new String(input.array(), 0, input.position(), US_ASCII));
    }

    @Test
    public void aChunkLongerThanTheInputBufferKeepsTheStreamWhole() throws Exception {
        final ByteBuffer chunked = ByteBuffer.allocate(64);
        final ByteBuffer input = ByteBuffer.allocate(4);
        final ChunkedReader reader = new ChunkedReader(chunked, input);
        final StringBuilder out = new StringBuilder();

        // The input buffer fills before the chunk ends; it is drained after each read.
        for (String read : new String[] {"a\r\n0123456789\r\n", "3\r\nxyz\r\n", "", "", ""}) {
            chunked.put(read.getBytes(US_ASCII));
            chunked.flip();
            reader.read();
            out.append(new String(input.array(), 0, input.position(), US_ASCII));
            input.clear();
        }

        assertEquals("0123456789xyz", out.toString());
    }
}
