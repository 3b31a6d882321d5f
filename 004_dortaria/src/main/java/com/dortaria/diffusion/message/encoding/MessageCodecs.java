package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.ParseMessageException;

import java.nio.ByteBuffer;

import net.jcip.annotations.ThreadSafe;

/**
 * A factory of convertor objects for different encoding types, Supports ZLib, XXTEA and Base64
 * 
 */
@ThreadSafe
public final class MessageCodecs {
    private static final ZlibCompressor COMPRESSOR = new ZlibCompressor();
    private static final ZlibDecompressor DECOMPRESSOR = new ZlibDecompressor();
    private static final ThreadLocal<MessageEncrypter> ENCRYPTERS = new ThreadLocal<MessageEncrypter>() {
        @Override
        protected MessageEncrypter initialValue() {
            return new MessageEncrypter();
        }
    };
    private static final ThreadLocal<MessageDecrypter> DECRYPTERS = new ThreadLocal<MessageDecrypter>() {
        @Override
        protected MessageDecrypter initialValue() {
            return new MessageDecrypter();
        }
    };
    private static final MessageBase64Encoder BASE64_ENCODER = new MessageBase64Encoder();
    private static final MessageBase64Decoder BASE64_DECODER = new MessageBase64Decoder();

    private MessageCodecs() {
    }

    /**
     * Encode buffer using encoding
     * 
     * @param encoding
     *            encoding scheme to use
     * 
     * @param input
     *            to encode
     * 
     * @return output encoded bytes, possibly {@code null} if encoding does not reduce size.
     */
    public static IBytes encode(MessageEncoding encoding, ByteBuffer input) {
        switch (encoding) {
        case ZLIB:
            return COMPRESSOR.convert(input);
        case XXTEA:
            return ENCRYPTERS.get().encode(input);
        case BASE64:
            return BASE64_ENCODER.encode(input);
        default:
            // Unsupported message encoding
            return null;
        }
    }

    /**
     * Decode buffer using encoding
     * 
     * @param encoding
     *            encoding scheme to use
     * 
     * @param input
     *            buffer to decode
     * 
     * @return output decoded buffer, or the input unchanged if the encoding is not supported.
     * @throws ParseMessageException
     */
    public static ByteBuffer decode(MessageEncoding encoding, ByteBuffer input) throws ParseMessageException {
        switch (encoding) {
        case ZLIB:
            return DECOMPRESSOR.convert(input);
        case XXTEA:
            return DECRYPTERS.get().decode(input);
        case BASE64:
            return BASE64_DECODER.decode(input);
        default:
            // Unsupported message encoding
            return input;
        }
    }

}
