package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.content.encoding.Encrypter;
import com.dortaria.diffusion.content.encoding.XXTEA;
import com.dortaria.diffusion.message.MessageUtils;

import java.nio.ByteBuffer;

/**
 * Base class for encoding conversions.
 */
public abstract class MessageConvertor {

    /**
     * The {@link Encrypter} being used to encrypt/decrypt data.
     */
    private static final Encrypter ENCRYPTER = new XXTEA();

    /**
     * The encoding to apply to the converted message.
     */
    private final byte theTargetEncoding;

    /**
     * The output buffer for converting data.
     */
    private byte[] theOutputBuffer;

    /**
     * Constructor.
     *
     * @param encoding
     *            the target encoding.
     */
    public MessageConvertor(byte encoding) {
        theTargetEncoding = encoding;
    }

    /**
     * Sets the output buffer.
     *
     * @param buffer
     *            the output buffer to set.
     */
    protected final void setOutputBuffer(byte[] buffer) {
        theOutputBuffer = buffer;
    }

    /**
     * Returns the output buffer.
     *
     * @return the output buffer.
     */
    protected final byte[] getOutputBuffer() {
        return theOutputBuffer;
    }

    /**
     * @return the {@link Encrypter} instance.
     */
    protected Encrypter getEncrypter() {
        return ENCRYPTER;
    }

    /**
     * Converts a {@link Message} in a {@link ByteBuffer} to a new
     * {@link ByteBuffer} containing the converted message.
     *
     * @param inputByteBuffer
     *            The input message.
     * @param headerLength
     *            The size of the message header.
     * @return A {@link ByteBuffer} containing the converted message,
     *         {@code null} if message has not been converted.
     * @throws MessageException
     *             If an error occurred.
     */
    public final ByteBuffer convert(ByteBuffer inputByteBuffer, int headerLength)
        throws MessageException {

        int initialPosition = inputByteBuffer.position();

        try {

            inputByteBuffer.position(headerLength);
            byte[] data = new byte[inputByteBuffer.remaining()];
            inputByteBuffer.get(data);
            int convertedDataLength = doConvert(data);
            if (convertedDataLength == -1) {
                // no conversion performed
                return null;
            }

            int outputMessageSize = convertedDataLength + headerLength;
            ByteBuffer outputByteBuffer =
                ByteBuffer.allocate(outputMessageSize);

            // copy headers
            MessageUtils.copyMessageHeader(inputByteBuffer, outputByteBuffer, headerLength);

            outputByteBuffer.limit(outputMessageSize);
            // set the message length
            MessageUtils.setMessageLength(outputByteBuffer, outputMessageSize);
            // set the new message encoding
            MessageUtils.setMessageEncoding(outputByteBuffer, theTargetEncoding);
            // copy the converted data
            outputByteBuffer.put(theOutputBuffer, 0, convertedDataLength);
            outputByteBuffer.position(headerLength);

            return outputByteBuffer;
        }
        catch (Throwable ex) {
            throw new MessageException(
                "Unable to convert message in " + inputByteBuffer
                    + " to encoding " + theTargetEncoding,
                ex);
        }
        finally {
            reset();
            inputByteBuffer.position(initialPosition);
        }
    }

    /**
     * Performs conversion of the data in the byte array.
     * </p>
     * The output data (if any) should be set using
     * {@link #setOutputBuffer(byte[])}. If no conversion is performed, return
     * -1.
     *
     * @param data
     *            The data to convert.
     * @return The number of bytes in the output buffer.
     * @throws MessageException
     *             If conversion fails.
     */
    protected abstract int doConvert(byte[] data)
        throws MessageException;

    /**
     * Reset the internal state of the convertor after an attempted conversion.
     */
    protected abstract void reset();
}
