package com.dortaria.diffusion.message.encoding;

import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;
import com.dortaria.diffusion.nio.buffers.PoolBuffer;

import java.nio.ByteBuffer;

/**
 * Logic to convert data associated with a message.
 *
 */
public abstract class MessageConvertor {
    /**
     * New encoding of converted message.
     */
    private byte theTargetEncoding;

    /**
     * Output buffer used for expanding data.
     */
    private byte[] theOutputBuffer;

    /**
     * Constructor.
     *
     * @param aTargetEncoding The target encode for the message
     */
    public MessageConvertor(final byte aTargetEncoding) {
        // The target encoding is written into the new message's header, not into the input's.
        theTargetEncoding = aTargetEncoding;
    }

    /**
     * Sets the output buffer used for expanding data.
     *
     * @param aOutputBuffer
     */
    protected final void setOutputBuffer(final byte[] aOutputBuffer) {
        theOutputBuffer = aOutputBuffer;
    }

    /**
     * Returns the output buffer used for expanding data.
     */
    protected final byte[] getOutputBuffer() {
        return theOutputBuffer;
    }

    /**
     * Convert the contents of the given message in accordance with its
     * existing encoding scheme and return a new object.
     *
     * @param anInputByteBuffer
     * @param anOutputPool
     * @param anInitialCopySize
     * @throws MessageException
     */
    public final PoolBuffer convert(
        final ByteBuffer anInputByteBuffer, 
        final ByteBufferPool anOutputPool,
        final int anInitialCopySize) throws MessageException {
        // Cache the current position
        final int inPosition = anInputByteBuffer.position();

        // The bytes from 0 up to anInitialCopySize are the header, which is copied unconverted.
        // Only the body after it is passed to doConvert.
        try {
            // Move to the body start.
            anInputByteBuffer.position(anInitialCopySize);

            // Extract data from byte buffer to byte array for conversion.
            final byte[] inputData = new byte[anInputByteBuffer.remaining()];
            anInputByteBuffer.get(inputData);

            // Actual representation conversion
            final int convertedSize = doConvert(inputData);

            // A subclass returns -1 when converting gains nothing, and the caller then gets null.
            if (convertedSize == -1) {
                return null;
            }

            // The new message size.
            final int newMessageSize = convertedSize + anInitialCopySize;

            // Get a buffer from the pool
            final PoolBuffer newMessageBuffer =
                MessageUtils.getMessageBuffer(newMessageSize, anOutputPool);

            // Get the byte buffer from the new buffer
            // ready to populate new message data.
            final ByteBuffer outputByteBuffer =
                newMessageBuffer.getByteBuffer();

            // Copyover the initial part of the message.
            MessageUtils.copyMessageHeader(anInputByteBuffer,
                outputByteBuffer,
                anInitialCopySize);

            // Set the limit of the outbound message.
            outputByteBuffer.limit(newMessageSize);

            // Setup the message header fields.
            MessageUtils.setMessageLength(outputByteBuffer, newMessageSize);
            MessageUtils.setMessageEncoding(outputByteBuffer,
                theTargetEncoding);

            // Write out the converted data.
            outputByteBuffer.put(theOutputBuffer, 0, convertedSize);
            // The output is left positioned at the start of the body.
            outputByteBuffer.position(anInitialCopySize);

            return newMessageBuffer;
        } catch (final Throwable cause) {
            // Every failure, including a MessageException from doConvert, is wrapped again so the
            // target encoding appears in the message.
            throw new MessageException("Unable to convert" +
                " message in " + anInputByteBuffer + " to encoding " +
                theTargetEncoding, cause);
        } finally {
            // Allow subclasses to reset
            reset();

            // Set the input buffer's position back to what it was
            anInputByteBuffer.position(inPosition);
        }
    }

    /**
     * Performs the actual representation conversion.
     *
     * @param aInputData
     * @return The new length of the converted data, or -1 if not converted
     * @throws MessageException
     */
    protected abstract int doConvert(byte[] aInputData)
        throws MessageException;

    /**
     * Invoked at the end of a call to convert to reset any state
     * yet to be reset in the conversion.
     */
    protected abstract void reset();
}
