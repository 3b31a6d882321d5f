package com.dortaria.diffusion.utils;

/**
 * A simple factory class for base 64 encoding.
 */
public final class Base64 {

    private Base64() {
        // empty
    }

    /**
     * Encode raw bytes to base 64.
     *
     * @param data      The data to encode
     * @return          The base 64 encoded string
     */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decode base 64 bytes.
     *
     * @param data the string containing base 64 encoded bytes
     * @return     a byte[] containing the raw bytes
     */
    public static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
