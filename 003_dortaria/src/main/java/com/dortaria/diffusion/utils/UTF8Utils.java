package com.dortaria.diffusion.utils;

import java.nio.charset.StandardCharsets;

/**
 * UTF-8 utilities.
 */
public final class UTF8Utils {

    private UTF8Utils() {
    }

    /**
     * @return the UTF-8 encoding of the string
     */
    public static byte[] stringToBytesUTF8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
