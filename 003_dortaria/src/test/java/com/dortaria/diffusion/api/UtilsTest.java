package com.dortaria.diffusion.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Byte sizes given in publisher properties, such as "64k" or "2048m".
 */
class UtilsTest {

    @Test
    void megabyteSizeBeyondIntRangeIsRejected() throws Exception {
        assertEquals(2047 * 1024 * 1024, Utils.byteNumberConverter("2047m"));
        assertThrows(APIException.class, () -> Utils.byteNumberConverter("2048m"));
    }
}
