package com.dortaria.diffusion.utils.utf8;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CustomUtf8Encoder {

    /**
     * Encoding uses UTF-8, so byte counts do not depend on the platform's configured
     * encoding.
     */
    private static final Charset CHARSET = StandardCharsets.UTF_8;

    /**
     * @param src
     * @param dst
     * @return true if the encode was complete
     */
    public static boolean encodeString(String src, ByteBuffer dst) {

        // ByteBuffer.put throws BufferOverflowException when dst lacks room; otherwise this always
        // returns true.
        dst.put(CHARSET.encode(src));
        return true;
    }

    /**
     * @param s
     * @return the number of bytes that encoding this string will consume
     */
    public static int stringLengthInBytes(String s) {
        return CHARSET.encode(s).limit();
    }
}
