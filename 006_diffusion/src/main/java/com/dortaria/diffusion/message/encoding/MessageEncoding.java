package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.message.ByteEncoding;
import com.dortaria.diffusion.message.MessageUtils;

import java.nio.ByteBuffer;

/**
 * Utility class for encoding and decoding Messages using ZLib compression,
 * XXTEA encryption and Base64.
 */
public class MessageEncoding {

    /**
     * {@link ThreadLocal} message compressors.
     */
    private static final ThreadLocal<MessageConvertor> COMPRESSORS =
        new ThreadLocal<MessageConvertor>() {

            @Override
            protected MessageConvertor initialValue() {
                return new MessageCompressor();
            }
        };

    /**
     * {@link ThreadLocal} message decompressors.
     */
    private static final ThreadLocal<MessageConvertor> DECOMPRESSORS =
        new ThreadLocal<MessageConvertor>() {

            @Override
            protected MessageConvertor initialValue() {
                return new MessageDecompressor();
            }
        };

    /**
     * {@link ThreadLocal} message encrypters.
     */
    private static final ThreadLocal<MessageConvertor> ENCRYPTERS =
        new ThreadLocal<MessageConvertor>() {

            @Override
            protected MessageConvertor initialValue() {
                return new MessageEncrypter();
            }
        };

    /**
     * {@link ThreadLocal} message decrypters.
     */
    private static final ThreadLocal<MessageConvertor> DECRYPTERS =
        new ThreadLocal<MessageConvertor>() {

            @Override
            protected MessageConvertor initialValue() {
                return new MessageDecrypter();
            }
        };

    /**
     * {@link ThreadLocal} message Base64 encoders.
     */
    private static final ThreadLocal<MessageConvertor> BASE64_ENCODERS =
        new ThreadLocal<MessageConvertor>() {

            @Override
            protected MessageConvertor initialValue() {
                return new MessageBase64Encoder();
            }
        };

    /**
     * {@link ThreadLocal} message Base64 decoders.
     */
    private static final ThreadLocal<MessageConvertor> BASE64_DECODERS =
        new ThreadLocal<MessageConvertor>() {

            @Override
            protected MessageConvertor initialValue() {
                return new MessageBase64Decoder();
            }
        };

    /**
     * Encodes a {@link Message} by applying the encoding byte from the message.
     *
     * @param decodedByteBuffer
     *            The {@link ByteBuffer} containing the message.
     * @param headerLength
     *            The length of the message headers.
     * @return A {@link ByteBuffer} containing the encoded message or
     *         {@code null} if no encoding is requested or the encoded message
     *         would not be smaller than the original.
     * @throws MessageException
     *             If an error occurred trying to encode the message.
     */
    public static ByteBuffer encode(ByteBuffer decodedByteBuffer, int headerLength)
        throws MessageException {

        byte encoding = MessageUtils.getMessageEncoding(decodedByteBuffer);

        if (ByteEncoding.isNoEncoding(encoding)) {
            return null;
        }

        switch (encoding) {
        case 2:
            return COMPRESSORS.get().convert(decodedByteBuffer, headerLength);
        case 1:
            return ENCRYPTERS.get().convert(decodedByteBuffer, headerLength);
        case 3:
            return BASE64_ENCODERS.get().convert(decodedByteBuffer, headerLength);
        default:
            throw new MessageException("Message already encoded");
        }
    }

    /**
     * Decodes a {@link Message} by applying the encoding byte from the message.
     *
     * @param encodedByteBuffer
     *            The {@link ByteBuffer} containing the message.
     * @param headerLength
     *            The length of the message headers.
     * @return A {@link ByteBuffer} containing the decoded message.
     * @throws MessageException
     *             If an error occurred trying to decode the message.
     */
    public static ByteBuffer decode(ByteBuffer encodedByteBuffer, int headerLength)
        throws MessageException {

        byte encoding = MessageUtils.getMessageEncoding(encodedByteBuffer);

        switch (encoding) {
        case 18:
            return DECOMPRESSORS.get().convert(encodedByteBuffer, headerLength);
        case 17:
            return DECRYPTERS.get().convert(encodedByteBuffer, headerLength);
        case 19:
            return BASE64_DECODERS.get().convert(encodedByteBuffer, headerLength);
        default:
            throw new MessageException("Message not encoded");
        }
    }
}
