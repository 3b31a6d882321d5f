package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.message.DataMessage;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessageReader;
import com.dortaria.diffusion.api.message.Record;

import java.nio.ByteBuffer;

/**
 * Concrete implementation of {@link MessageReader} interface.
 */

public final class MessageReaderImpl implements MessageReader {

    /**
     * The message whose bytes are being read.
     */
    private DataMessageImpl theMessage;

    /**
     * The ByteBuffer in which the message is encapsulated for reading.
     */
    private ByteBuffer theBuffer;

    /**
     * Default constructor.
     *
     * @param message the message instance that has been configured for reading.
     * @throws MessageException on configuration error.
     */
    public MessageReaderImpl(final DataMessageImpl message)
        throws MessageException {
        theMessage = message;
        // The buffer is fetched once. Every next* call advances this same buffer's position.
        theBuffer = theMessage.getBufferForReading();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataMessage getMessage() {
        return theMessage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte nextByte() throws MessageException {
        return theMessage.nextByte(theBuffer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void nextBytes(final byte[] destination) throws MessageException {
        theMessage.nextBytes(theBuffer, destination);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String nextField() throws MessageException {
        return theMessage.nextField(theBuffer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Record nextRecord() throws MessageException {
        // Null metadata is passed on to the message for a record without metadata.
        return theMessage.nextRecord(theBuffer, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Record nextRecord(MRecord metadata) throws MessageException {
        return theMessage.nextRecord(theBuffer, metadata);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasRemaining() {
        return remaining() > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int remaining() {
        return (theBuffer.limit() - theBuffer.position());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rewind() {
        // Rewind goes to the end of the headers, not to 0, so later reads only return body bytes.
        // This relies on getHeaderLength matching the buffer layout.
        theBuffer.position(theMessage.getHeaderLength());
    }
}
