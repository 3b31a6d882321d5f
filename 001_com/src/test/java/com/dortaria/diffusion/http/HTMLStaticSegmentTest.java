/*
 * Checks that a static HTML segment holding non-ASCII characters writes bytes which, decoded in
 * the charset the system properties give as default, yield the same text.
 */
package com.dortaria.diffusion.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.api.SystemProperties;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class HTMLStaticSegmentTest {

    @Test
    void nonAsciiTextIsWrittenInTheCharsetThePageWasReadWith() throws Exception {
        final String text = "<p>Caf\u00e9 \u6771\u4eac \u20ac</p>";
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        new HTMLStaticSegment(text).populateBuffer(baos);

        assertEquals(text, baos.toString(SystemProperties.getDefaultCharset()));
    }
}
