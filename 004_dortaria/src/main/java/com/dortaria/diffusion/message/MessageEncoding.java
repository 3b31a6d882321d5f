package com.dortaria.diffusion.message;

import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;

/**
 * Describes the various encodings of a Diffusion message data envelope and
 * their corresponding byte flags.
 */
public enum MessageEncoding
{
    /**
     * Unencoded.
     */
    NO_ENCODING(0x00, 0x00) {
        @Override
        boolean shouldEncode(ConnectionCapabilities capabilities) {
            return false;
        }
    },
    /**
     * Encrypted.
     */
    XXTEA(0x11, 0xff) {
        @Override
        boolean shouldEncode(ConnectionCapabilities capabilities) {
            return capabilities.canEncrypt();
        }
    },

    /**
     * Compressed.
     */
    ZLIB(0x12, 0x80) {
        @Override
        boolean shouldEncode(ConnectionCapabilities capabilities) {
            return capabilities.canCompress();
        }
    },

    /**
     * Base64 encoded.
     */
    BASE64(0x13, 0xff) {
        @Override
        boolean shouldEncode(ConnectionCapabilities capabilities) {
            return capabilities.canBase64();
        }
    };

    /** Byte value encoded in message data */
    private final byte encodingByte;

    /** First byte of message data in a compacted envelope version with encoding in the message type byte */
    private final int messageTypeFlags;

    /** Mask used to identify encoding flags in a compacted envelope version with encoding in the message type byte */
    private static final int MESSAGE_TYPE_MASK = 0xc0;

    /**
     * Flags of 0xff (XXTEA, BASE64) mark encodings that cannot be folded into the message type
     * byte. ZLIB uses 0x80 and NO_ENCODING uses 0x00.
     */
    MessageEncoding(int encodingByte, int messageTypeFlags) {
        this.encodingByte = (byte)encodingByte;
        this.messageTypeFlags = messageTypeFlags;
    }

    /**
     * @return the byte to encode in the message envelope.
     *
     * @see #encodeWithMessageTypeByte(byte)
     */
    public final byte toEncodingByte() {
        return encodingByte;
    }

    /**
     * Add encoding flags to the message type byte.
     *
     * @param messageType type of message
     *
     * @return the byte to encode as the first byte of the message envelope.
     *
     * @throws UnsupportedOperationException if using this method is illegal
     */
    public final byte encodeWithMessageTypeByte(byte messageType) {
        // For example, type 21 with ZLIB gives (byte) 0x95.
        if (messageTypeFlags == 0xff) throw new UnsupportedOperationException();
        return (byte)(messageType | messageTypeFlags);
    }

    abstract boolean shouldEncode(ConnectionCapabilities capabilities);

    /**
     * @param encodingByte from message envelope
     * @return corresponding {@link MessageEncoding}
     *
     * @throws ParseMessageException if the given encodingByte is not a legal encoding type.
     */
    public static MessageEncoding parseEncodingByte(byte encodingByte) throws ParseMessageException {
        // Matches on the envelope byte only, not on the message type flags.
        for (MessageEncoding e : MessageEncoding.values()) {
            if (e.encodingByte == encodingByte) return e;
        }

        // Integer.toHexString sign-extends a negative byte, so 0x90 shows as "ffffff90".
        throw new ParseMessageException("Invalid encoding byte: " + Integer.toHexString(encodingByte));
    }

    /**
     * @param messageTypeAndEncoding combined into a single byte
     *
     * @return the identified encoding, otherwise NO_ENCODING if encoding not
     * recognised
     */
    public static MessageEncoding extractMessageEncoding(byte messageTypeAndEncoding) {
        // Only the top two bits carry an encoding, and only ZLIB's 0x80 is recognised. Bits 0x40
        // or 0xc0 give NO_ENCODING.
        int bits = messageTypeAndEncoding & MESSAGE_TYPE_MASK;
        if (bits == ZLIB.messageTypeFlags) {
            return ZLIB;
        }
        else {
            return NO_ENCODING;
        }
    }

    /**
     * Extract the message type from the byte.
     *
     * @param messageTypeAndEncoding to parse
     * @return message type
     */
    public static byte extractMessageType(byte messageTypeAndEncoding) {
      // Clears the top two bits: 0x95 gives 0x15, which is 21.
      return (byte) (messageTypeAndEncoding &~ MESSAGE_TYPE_MASK);
    }

}
