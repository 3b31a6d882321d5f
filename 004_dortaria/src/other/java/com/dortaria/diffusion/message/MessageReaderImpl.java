package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.message.DataMessage;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessageReader;
import com.dortaria.diffusion.api.message.Record;

import java.nio.ByteBuffer;

/**
 * Manages reading the Topic message body.
 */
public final class MessageReaderImpl implements MessageReader {

    /** The message being read. */
    private final TopicMessageImpl theMessage;

    /** The current position in the message. */
    private final ByteBuffer theBuffer;

    /** The reader. */
    private final RecordsFieldsReader theReader;

    /**
     * @param message
     *            the message to read.
     * @throws MessageException
     *             on error.
     */
    public MessageReaderImpl(TopicMessageImpl message) throws MessageException {
        theMessage = message;
        // All reads share this one buffer, so every call advances the same position.
        theBuffer = theMessage.getBufferForReading();
        // Fields and records are decoded with the message's own charset.
        theReader = new RecordsFieldsReader(message.getCharset());
    }

    @Override
    public DataMessage getMessage() {
        return theMessage;
    }

    /**
     * Return the next byte if available.
     *
     * @return the byte.
     */
    @Override
    public byte nextByte() throws MessageException {
        // Bounds checks and errors come from the message, not from this reader.
        return theMessage.nextByte(theBuffer);
    }

    /**
     * Read the next bytes into <code>destination</code>.
     *
     * @param destination
     *            to copy bytes in to.
     * @throws MessageException
     *             on buffer underflow.
     */
    @Override
    public void nextBytes(byte[] destination) throws MessageException {
        theMessage.nextBytes(theBuffer, destination);
    }

    @Override
    public String nextField() throws MessageException {
        return theReader.nextField(theBuffer);
    }

    @Override
    public Record nextRecord() throws MessageException {
        return nextRecord(null);
    }

    @Override
    public Record nextRecord(MRecord metadata) throws MessageException {
        return theReader.nextRecord(theBuffer, metadata);
    }

    /**
     * Read the next record using a value for empty fields.
     *
     * @param emptyFieldValue
     *            the value of any empty fields in the record.
     * @param metadata
     *            elements which should be checked against the record
     * @return the next record
     */
    public Record nextRecord(MRecord metadata, String emptyFieldValue) throws MessageException {
        return theReader.nextRecord(theBuffer, metadata, emptyFieldValue);
    }

    @Override
    public boolean hasRemaining() {
        return remaining() > 0;
    }

    @Override
    public int remaining() {
        // Counts bytes between position and limit, not capacity.
        return theBuffer.limit() - theBuffer.position();
    }

    @Override
    public void rewind() {
        // Moves to absolute index 0, not back to the position the buffer had when this reader was
        // created.
        theBuffer.position(0);
    }
}
