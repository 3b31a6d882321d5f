package com.dortaria.diffusion.security;

import javax.xml.bind.DatatypeConverter;

/**
 * A simple factory class for base 64 encoding.
 *
 */
public final class Base64 {

    private Base64() {
        // empty
    }

    /**
     * Encode raw bytes to base 64.
     *
     * @param data      The data to encode
     * @return          The base 64 encoded string, each base 64 character is
     *                  encoded as one char in the string
     */
    public static String encode(byte[] data) {
        return DatatypeConverter.printBase64Binary(data);
    }

    /**
     * Decode base 64 bytes.
     *
     * @param data the string containing base 64 encoded bytes, one char for each byte
     * @return     data a byte[] containing the raw bytes
     */
    public static byte[] decode(String data) {
        return DatatypeConverter.parseBase64Binary(data);
    }

}
