/*
 * Checks a suffix range request on a 100-byte file.
 */
package com.dortaria.diffusion.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Range headers of HTTP requests for files.
 */
class HTTPByteRangeTest {

    @Test
    void suffixRangeSelectsTheLastBytes() throws Exception {
        HTTPByteRange range = new HTTPByteRange("bytes=-10", 100);

        // "-10" means the last 10 bytes, which are offsets 90 to 99 of 100.
        assertEquals("bytes 90-99/100", range.getResponseRange());
        assertEquals(10, range.getSize());
    }
}
