/*
 * Reads the contents of a DataMessageImpl through a single buffer fetched from the message at
 * construction. Every read method works on that buffer, so they share one position and consume the
 * message in call order. Fields and records are parsed by RecordsFieldsReader, using the message's
 * charset and header length.
 */
package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.message.DataMessage;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessageReader;
import com.dortaria.diffusion.api.message.Record;

import java.nio.ByteBuffer;

/**
 *  Implementation of MessageReader.
 *
 */

public final class MessageReaderImpl implements MessageReader {

    /** Record field parser */
    private final RecordsFieldsReader recordFieldParser = new RecordsFieldsReader();

    /** Message and its buffer*/
    private DataMessageImpl theMessage;
    /**
     * This is the one buffer handed to every read call; its position and limit define what
     * remains.
     */
    private ByteBuffer theBuffer;

    /**
     * The reading buffer is fetched only here; a new reader is needed to obtain a fresh buffer.
     */
    public MessageReaderImpl(DataMessageImpl message) throws MessageException {
        theMessage = message;
        theBuffer = theMessage.getBufferForReading();
    }


    @Override
    public DataMessage getMessage()
    {
        return theMessage;
    }


    @Override
    public byte nextByte() throws MessageException
    {
        return theMessage.nextByte(theBuffer);
    }

    @Override
    public void nextBytes(byte[] destination) throws MessageException
    {
        theMessage.nextBytes(theBuffer, destination);
    }

    @Override
    public String nextField() throws MessageException
    {
        return recordFieldParser.nextField(theBuffer, theMessage.getCharset(), theMessage.getHeaderLength());
    }

    @Override
    public Record nextRecord() throws MessageException
    {
        // Delegates with a null metadata record.
        return nextRecord(null);
    }

    @Override
    public Record nextRecord(MRecord metadataRecord) throws MessageException
    {
        return recordFieldParser.nextRecord(theBuffer, metadataRecord, theMessage.getCharset(), theMessage.getHeaderLength());
    }


    @Override
    public boolean hasRemaining()
    {
        return remaining() > 0;
    }


    @Override
    public int remaining()
    {
        // Counts the bytes between position and limit; for example, limit 50 and position 20 give
        // 30.
        return (theBuffer.limit() - theBuffer.position());
    }


    @Override
    public void rewind()
    {
        // Moves to the offset equal to the header length, so reading restarts after the headers
        // rather than at byte 0.
        theBuffer.position(theMessage.getHeaderLength());
    }
}
