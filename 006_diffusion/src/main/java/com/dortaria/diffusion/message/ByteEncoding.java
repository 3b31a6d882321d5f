package com.dortaria.diffusion.message;

import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;

import java.util.Arrays;

/**
 * Helper class for message encoding.
 */
public final class ByteEncoding {

    /** No encoding */
    public static final byte NO_ENCODING        = 0x00;

    /** Need to encrypt */
    public static final byte ENCRYPT_ENCODING   = 0x01;

    /** Need to compress */
    public static final byte COMPRESS_ENCODING  = 0x02;

    /** Need to base64 */
    public static final byte BASE64_ENCODING    = 0x03;

    /** Data is already encrypted */
    public static final byte ENCRYPTED_ENCODING = 0x11;

    /** Data is already compressed */
    public static final byte COMPRESSED_ENCODING = 0x12;

    /** Data is already Base64ed */
    public static final byte BASE64ED_ENCODING = 0x13;

    /** Constant decriptions */
    public static final String NO_ENCODING_STRING = "None";
    /** Constant decriptions */
    public static final String ENCRYPT_ENCODING_STRING = "Encrypt";
    /** Constant decriptions */
    public static final String COMPRESS_ENCODING_STRING = "Compress";
    /** Constant decriptions */
    public static final String BASE64_ENCODING_STRING = "Base64";

    /**
     * Order follows the constant values 0x00 to 0x03, so index i names the "need to" encoding with
     * value i.
     */
    private static final String[] SUPPORTED_ENCODINGS =
    {
        NO_ENCODING_STRING,
        ENCRYPT_ENCODING_STRING,
        COMPRESS_ENCODING_STRING,
        BASE64_ENCODING_STRING,
    };

    /**
     * @return the list of encodings supported by client and server.
     */
    public static Iterable<String> supportedEncodings() {
        // The returned view is backed by the array.
        return Arrays.asList(SUPPORTED_ENCODINGS);
    }

    private ByteEncoding() {
    }

    /**
     * @param encoding
     * @return description of encoding argument
     */
    public static String getEncodingName(byte encoding) {
        // A "need to" value and its "already done" value share one name, so 0x01 and 0x11 both
        // give "Encrypt". Any other value gives "unknown".
        switch (encoding) {
            case NO_ENCODING:         return NO_ENCODING_STRING;
            case ENCRYPTED_ENCODING:
            case ENCRYPT_ENCODING:    return ENCRYPT_ENCODING_STRING;
            case COMPRESSED_ENCODING:
            case COMPRESS_ENCODING:    return COMPRESS_ENCODING_STRING;
            case BASE64ED_ENCODING:
            case BASE64_ENCODING:    return BASE64_ENCODING_STRING;
            default:                 return "unknown";
        }
    }

    /**
     * @param encoding
     * @return true if the specified encoding value represents an already encoded message,
     * false if otherwise.
     */
    static boolean isEncoded(byte encoding) {
        // Bytes are signed, so only 0x11 to 0x7F count as encoded. Negative values do not.
        return (encoding > 0x10);
    }

    /**
     * @param encoding
     * @return true if the specified encoding value represents an &quot;none&quot; encoding,
     * false if otherwise.
     */
    public static boolean isNoEncoding(byte encoding) {
        return (encoding == 0x00);
    }

    /**
     * @param encoding
     * @return true if the specified encoding value represents &quote;encoding needed&quote;
     */
    static boolean isEncodingNeeded(byte encoding) {
        // Accepts any non-zero byte below 0x11, including negative values and 0x04 to 0x10, not
        // just 0x01 to 0x03.
        return (encoding != 0x00 && encoding < 0x11);
    }

    /**
     * @param encoding in range 0x00-0x03
     * @return true is the given value is valid for message creation,
     * false if otherwise.
     */
    public static boolean isValidUnencodedValue(byte encoding) {
        // Because of the range in isEncodingNeeded, any byte below 0x11 passes here.
        return (isNoEncoding(encoding) || isEncodingNeeded(encoding));
    }

    /**
     * @param encoding is a valid encoding for a created and encoded message.
     * @return true is the given value is valid for message creation,
     * false if otherwise.
     */
    public static boolean isValidEncodedValue(byte encoding) {
        // A message that needs no encoding is valid both before and after encoding.
        return isNoEncoding(encoding) || isEncoded(encoding);
    }

    /**
     * @param encoding
     * @return the encoded form of the given encoding value
     */
    static byte encodedEncoding(byte encoding) {
        // Maps 0x01, 0x02 and 0x03 to 0x11, 0x12 and 0x13. Other values, including 0x00 and values
        // that are already encoded, pass through unchanged.
        switch (encoding) {
            case ENCRYPT_ENCODING:  return ENCRYPTED_ENCODING;
            case COMPRESS_ENCODING: return COMPRESSED_ENCODING;
            case BASE64_ENCODING:   return BASE64ED_ENCODING;
            default:                return encoding;
        }
    }

    /**
     * @param encoding
     * @return the decoded form of the given encoding value (i.e. what we need to do
     * to bring the encoding back to its unencoded state).
     */
    static byte decodedEncoding(byte encoding) {
        // The inverse of encodedEncoding over the same three pairs. Any other value is returned
        // unchanged.
        switch (encoding) {
            case ENCRYPTED_ENCODING: return ENCRYPT_ENCODING;
            case COMPRESSED_ENCODING:return COMPRESS_ENCODING;
            case BASE64ED_ENCODING:  return BASE64_ENCODING;
            default:                return encoding;
        }
    }

    /**
     * Determine whether an encoded message is supported by the connection.
     *
     * @param encoding a valid message encoding.
     * @param capabilities
     * @return true if the given encoding is compatible with the specified connection capabilities.
     */
    static boolean isCompatibleWith(byte encoding, ConnectionCapabilities capabilities) {
        // A null capabilities object places no restriction. Values that are not yet encoded are
        // always compatible, since nothing has been applied to them yet.
        if (capabilities == null || !isEncoded(encoding)) {
            return true;
        }

        if (encoding == ENCRYPTED_ENCODING &&
            capabilities.canEncrypt()) {
            return true;
        }

        if (encoding == COMPRESSED_ENCODING &&
            capabilities.canCompress()) {
            return true;
        }

        if (encoding == BASE64ED_ENCODING &&
            capabilities.canBase64()) {
            return true;
        }

        // An encoded value outside the three known ones, such as 0x14, is never compatible.
        return false;
    }
}
