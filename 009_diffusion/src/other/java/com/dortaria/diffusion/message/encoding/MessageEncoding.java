package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.message.ByteEncoding;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;
import com.dortaria.diffusion.nio.buffers.PoolBuffer;

import java.nio.ByteBuffer;

/**
 * Provides APIs which make it possible to encoder
 * and decode data associated with a message.
 *
 */
public class MessageEncoding {
    /**
     * Compressors are thread specific as they have internal buffers which are
     * used for data throughput.
     */
    private static final ThreadLocal<MessageConvertor> theCompressors =
        new ThreadLocal<MessageConvertor>() {
            // Each thread lazily gets its own convertor, so a convertor's buffers and Deflater or
            // Inflater are never shared across threads.
            @Override
            protected MessageConvertor initialValue() {
                return new MessageCompressor();
            }
        };

    /**
     * Decompressors are thread specific as they have internal buffers which are
     * used for data to be expanded into.
     */
    private static final ThreadLocal<MessageConvertor> theDecompressors =
        new ThreadLocal<MessageConvertor>() {
            @Override
            protected MessageConvertor initialValue() {
                return new MessageDecompressor();
            }
        };

    /**
     * Encrypters are thread specific as they have internal buffers
     * that are used depending on the encryption method used.
     */
    private static final ThreadLocal<MessageConvertor> theEncrypters =
        new ThreadLocal<MessageConvertor>() {
            @Override
            protected MessageConvertor initialValue() {
                return new MessageEncrypter();
            }
        };

    /**
     * Decrypters are thread specific as they have internal buffers
     * that are used depending on the decryption method used.
     */
    private static final ThreadLocal<MessageConvertor> theDecrypters =
        new ThreadLocal<MessageConvertor>() {
            @Override
            protected MessageConvertor initialValue() {
                return new MessageDecrypter();
            }
        };


    /**
     * Base64 encoders are thread specific as they hold
     * an internal output buffer.
     */
    private static final ThreadLocal<MessageConvertor> theBase64Encoders =
        new ThreadLocal<MessageConvertor>() {
            @Override
            protected MessageConvertor initialValue() {
                return new MessageBase64Encoder();
            }
        };

    /**
     * Base64 decoders are thread specific as they hold
     * an internal output buffer.
     */
    private static final ThreadLocal<MessageConvertor> theBase64Decoders =
        new ThreadLocal<MessageConvertor>() {
            @Override
            protected MessageConvertor initialValue() {
                return new MessageBase64Decoder();
            }
        };

    /**
     * The Constructor.
     */
    public MessageEncoding() {
        super();
    }

    /**
     * Encode the specified message if necessary.
     *
     * @param aMessageBuffer
     * @param aHeaderSize the size of the header part that should be kept
     * un-encoded
     * @throws MessageException
     */
    public static PoolBuffer encode(final PoolBuffer aMessageBuffer,
        final int aHeaderSize) throws MessageException {
        // The encoding byte is read from the message header to decide which convertor applies.
        final ByteBuffer byteBuffer = aMessageBuffer.getByteBuffer();
        final byte encoding = MessageUtils.getMessageEncoding(byteBuffer);

        // null means the message needs no encoding. The compressor can also produce null when
        // compression gives no gain.
        if (ByteEncoding.isNoEncoding(encoding)) {
            return null;
        }

        final ByteBufferPool bufferPool = aMessageBuffer.getPool();

        // Each case produces the matching decode value: 1 becomes 17, 2 becomes 18 and 3 becomes
        // 19.
        switch (encoding) {
            case 1: {
                return theEncrypters.get()
                    .convert(byteBuffer, bufferPool, aHeaderSize);
            }
            case 2: {
                return theCompressors.get()
                    .convert(byteBuffer, bufferPool, aHeaderSize);
            }
            case 3: {
                return theBase64Encoders.get()
                    .convert(byteBuffer, bufferPool, aHeaderSize);
            }
            default: {

            }
        }

        // Any other encoding value reaches here, including values that decode accepts.
        throw new MessageException("Message already encoded");
    }

    /**
     * Decode the specified message if necessary.
     *
     * @param aMessageBuffer
     * @param aHeaderSize the size of the header part that should be kept
     * un-encoded
     * @throws MessageException
     */
    public static PoolBuffer decode(final PoolBuffer aMessageBuffer,
        final int aHeaderSize) throws MessageException {

        final ByteBuffer byteBuffer = aMessageBuffer.getByteBuffer();
        final byte encoding = MessageUtils.getMessageEncoding(byteBuffer);

        final ByteBufferPool bufferPool = aMessageBuffer.getPool();

        // Each case restores the value encode started from: 17 becomes 1, 18 becomes 2 and 19
        // becomes 3.
        switch (encoding) {
            case 17: {
                return theDecrypters.get()
                    .convert(byteBuffer, bufferPool, aHeaderSize);
            }
            case 18: {

                return theDecompressors.get()
                    .convert(byteBuffer, bufferPool, aHeaderSize);

            }
            case 19: {
                return theBase64Decoders.get()
                    .convert(byteBuffer, bufferPool, aHeaderSize);
                
            }
            default: {

            }
        }

        // Any other value, including an unencoded message, is rejected rather than passed through.
        throw new MessageException("Message not encoded");
    }
}
