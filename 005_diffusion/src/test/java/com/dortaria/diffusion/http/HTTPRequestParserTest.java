/*
 * Feeds a chunk-encoded body to the parser: chunks of hex size 5 and 6, then the zero-size last
 * chunk. Each chunk is folded into a string, and the test checks the joined body and that every
 * byte was consumed.
 */
package com.dortaria.diffusion.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * A chunk-encoded body that ends with the zero-size last chunk.
 */
class HTTPRequestParserTest {

    @Test
    void aBodyEndedByTheLastChunkIsComplete() throws Exception {
        final ByteBuffer buffer =
            ByteBuffer.wrap("5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        final String body = HTTPRequestParser.parseChunkEncodedBuffer(
            buffer, "", (state, chunk) -> state + StandardCharsets.US_ASCII.decode(chunk));
        assertEquals("hello world", body);
        assertEquals(0, buffer.remaining());
    }
}
