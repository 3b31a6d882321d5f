/*
 * Checks byte-size parsing at the int limit, and that reading a file returns its text unchanged.
 */
package com.dortaria.diffusion.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Byte sizes given in publisher properties, such as "64k" or "2048m", and files read whole.
 */
class UtilsTest {

    @Test
    void megabyteSizeBeyondIntRangeIsRejected() throws Exception {
        // 2047m is 2146435072 bytes, within int range, while 2048m is 2147483648, one past
        // Integer.MAX_VALUE.
        assertEquals(2047 * 1024 * 1024, Utils.byteNumberConverter("2047m"));
        assertThrows(APIException.class, () -> Utils.byteNumberConverter("2048m"));
    }

    @Test
    void fileIsReadAsWritten(@TempDir File dir) throws Exception {
        final File file = new File(dir, "policy.xml");
        // The carriage return and the two-byte UTF-8 character must come back from reading
        // unchanged.
        Files.write(file.toPath(), "<a>\r\n\u00e9</a>".getBytes(StandardCharsets.UTF_8));

        assertEquals("<a>\r\n\u00e9</a>", Utils.readFileAsString(file, "UTF-8"));
    }
}
