package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.content.encoding.Encrypter;
import com.dortaria.diffusion.content.encoding.XXTEA;
import com.dortaria.diffusion.message.MessageUtils;

import java.nio.ByteBuffer;

import net.jcip.annotations.NotThreadSafe;

/**
 * A base class from which decoders are derived.
 */
@NotThreadSafe
abstract class AbstractDecoder {
    /**
     * The code for the target encoding.
     */
    private final byte theTargetEncoding;

    /**
     * The buffer into which converted data will be written.
     */
    private byte[] theOutputBuffer;

    /**
     * The {@link Encrypter} that does the encryption.
     */
    private static final Encrypter ENCRYPTER = new XXTEA();

    /**
     * Creates a new instance of {@link AbstractDecoder}.
     *
     * @param targetEncoding
     *            The code for the target encoding.
     */
    public AbstractDecoder(byte targetEncoding) {
        // The shared XXTEA encrypter is static, so every decoder instance uses the same object.
        theTargetEncoding = targetEncoding;
    }

    /**
     * Sets the array holding the converted data.
     *
     * @param buffer
     *            The output array.
     */
    protected final void setOutputBuffer(byte[] buffer) {
        this.theOutputBuffer = buffer;
    }

    /**
     * @return The array to which converted data should be written.
     */
    protected final byte[] getOutputBuffer() {
        return theOutputBuffer;
    }

    /**
     * @return The {@link Encrypter}.
     */
    protected Encrypter getEncrypter() {
        return ENCRYPTER;
    }

    /**
     * Convert the payload of the message in the {@link ByteBuffer}.
     *
     * @param inputByteBuffer
     *            The {@link ByteBuffer}.
     * @param headerLength
     *            The header length.
     * @return The converted message within the {@link ByteBuffer}.
     * @throws MessageException
     *             If a problem occurred.
     */
    public ByteBuffer convert(ByteBuffer inputByteBuffer, int headerLength)
        throws MessageException {
        // A duplicate shares the content, but the caller's position and limit stay untouched while
        // this method moves them.
        ByteBuffer input = inputByteBuffer.duplicate();

        try {
            // The payload is everything from headerLength up to the input's limit.
            input.position(headerLength);

            byte[] data = new byte[input.remaining()];
            input.get(data);

            // doConvert writes into the buffer set by setOutputBuffer and returns the byte count.
            // -1 means there is no result, and convert returns null.
            int convertedDataLength = doConvert(data);

            if (convertedDataLength == -1) {
                return null;
            }
            // The total includes the header: a 10-byte header with 90 converted bytes gives a
            // 100-byte message.
            int outputMessageSize = convertedDataLength + headerLength;
            // Allocate the output buffer
            ByteBuffer outputByteBuffer = ByteBuffer
                .allocate(outputMessageSize);

            // Copy the headers accross
            input.position(0);
            // Limiting to headerLength makes put copy only the header, leaving the output
            // positioned at headerLength, ready for the payload.
            input.limit(headerLength);
            outputByteBuffer.put(input);

            outputByteBuffer.limit(outputMessageSize);

            // The length and encoding fields in the copied header are rewritten to describe the
            // converted message.
            MessageUtils.setMessageLength(outputByteBuffer, outputMessageSize);
            MessageUtils.setMessageEncoding(outputByteBuffer, theTargetEncoding);

            // Put the converted data in
            outputByteBuffer.put(theOutputBuffer, 0, convertedDataLength);
            // Left positioned at the payload start, with the limit at the full message size.
            outputByteBuffer.position(headerLength);

            return outputByteBuffer;
        } finally {
            // Runs on every exit, including a null result and exceptions, so the next convert
            // starts from clean state.
            reset();
        }
    }

    /**
     * Convert a payload to a binary target encoding.
     *
     * @param data
     *            The data to convert.
     * @return The number of bytes of output data.
     * @throws MessageException
     *             If a problem occurred doing the conversion.
     */
    protected abstract int doConvert(byte[] data) throws MessageException;

    /**
     * Reset the state.
     */
    protected abstract void reset();
}
