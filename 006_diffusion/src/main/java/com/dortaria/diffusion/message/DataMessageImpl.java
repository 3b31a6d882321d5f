/*
 * Builds, edits and reads messages held as one flat byte buffer. The buffer holds static header
 * bytes for length, type and encoding at the front, then delimited fixed and user headers, then a
 * body of records and fields appended at the buffer's limit. A message can be created empty,
 * parsed from a received buffer, built from an external message or copied. A decoded buffer and an
 * optional encoded copy are kept side by side, and readable and writable flags say which one is
 * current. Write calls decode and drop the encoded copy first, read calls decode but keep it, and
 * getBufferForWriting picks one form per connection once the message is locked.
 */
package com.dortaria.diffusion.message;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.message.DataMessage;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessageReader;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.message.encoding.MessageEncoding;
import com.dortaria.diffusion.utils.io.IOUtils;
import com.dortaria.diffusion.utils.utf8.CustomUtf8Encoder;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for top level Message types.
 * 
 * <p>
 * Holds the message as a flat byte buffer containing the length, type, encoding, headers and message body, and
 * optionally an encoded form of that buffer. Within the buffer a byte value of 1 delimits records and 2 delimits
 * fields.
 */
public abstract class DataMessageImpl extends MessageImpl implements DataMessage
{
    private static final  Logger LOG = LoggerFactory.getLogger(DataMessageImpl.class);
    /**
     * Shared zero-length array passed to toArray and written as the field list of a null record.
     */
    private static final  String[] EMPTY_STRING_ARRAY = new String[0];
    /**
     * Read once from the configuration when the class is initialised; every new message starts
     * with this charset until setCharset changes it.
     */
    private static final  String DEFAULT_CHARSET = ConfigManager.getConfig().getCharset();

    /**
     * Charset used to turn body strings into bytes and back; headers are written with
     * CustomUtf8Encoder instead, so this setting does not apply to them.
     */
    private String theCharset = DEFAULT_CHARSET;

    /**
     * Decoded flat buffer. Its position is the read cursor, its limit marks the end of written
     * data, and capacity minus limit is the free space left before extendByteBuffer must grow it.
     * Null while only the encoded form exists.
     */
    private ByteBuffer theByteBuffer;
    /**
     * Encoded copy of the whole message, static header included, or null. When both buffers are
     * set, the decoded one is the working copy and this one is reused for sending until a write
     * drops it.
     */
    private ByteBuffer theEncodedByteBuffer;
    /**
     * True only when the decoded buffer may be appended to with no encoded copy left to go stale;
     * prepareForWriting clears the encoded copy before setting it.
     */
    private boolean thisIsWritable = false;
    private boolean thisIsReadable = false;
    /**
     * Set once a record has been written, so every later putRecord starts with a record delimiter
     * even if the body check alone would not require one.
     */
    private boolean thisHasRecords = false;

    /**
     * Minimum number of bytes added each time the buffer grows. The parsing and external
     * constructors set it to the full initial size, so their first growth roughly doubles the
     * capacity unless a larger minimum is asked for or the size cap applies.
     */
    private int theExtentSize;
    /**
     * Set by extendByteBuffer and carried over by the copy constructor; it is never cleared here.
     */
    private boolean thisHasBeenExtended =false;
    /**
     * Created on first use by getRecordFieldReader; holds the cursor state shared by nextField and
     * nextRecord.
     */
    private RecordsFieldsReader theRecordFieldReader;

    /**
     * Constructor
     * @param aType
     *            the message type
     * @param aLength
     *            the initial capacity of the data buffer
     * @param anExtent
     *            the number of bytes to extend the buffer for each extent
     */
    protected DataMessageImpl(byte aType, int aLength, int anExtent) throws MessageException
    {
        // Delegates with a null encoding, which the main constructor turns into Encoding.NONE.
        this(aType, aLength, anExtent, null);
    }

    /**
     * Constructor
     * 
     * 
     * @param aType
     *            the message type
     * @param aLength
     *            the initial capacity of the data buffer
     * @param anExtent
     *            the number of bytes to extend the buffer for each extent
     * @param anEncoding
     *            the encoding of the new message
     */
    protected DataMessageImpl(byte aType, int aLength, int anExtent, Encoding anEncoding) throws MessageException
    {
        super(aType);
        theExtentSize = anExtent;
 
        try
        {
            // The limit, not the capacity, marks where data ends. It starts at the static header
            // length, so the new message has no headers and an empty body, and writes append from
            // there; with an h-byte static header, aLength 64 leaves 64 − h bytes free before the
            // first extension.
            theByteBuffer = ByteBuffer.allocate(aLength);
            /* position for data after message headers */
            int position = MessageUtils.getStaticHeaderLength();
            /* set the static flat buffer headers */
            try
            {
              // The limit call fails when aLength is smaller than the static header; that or any
              // failure writing the length is reported as a buffer that is too small.
              theByteBuffer.limit(position);
              MessageUtils.setMessageLength(theByteBuffer, position);
            }
            catch (Throwable t)
            {
                throw new MessageException(theByteBuffer + " is too small", t);
            } 
            MessageUtils.setMessageType(theByteBuffer, aType);
            Encoding encoding = anEncoding;
            if (encoding == null)
            {
                encoding = Encoding.NONE;
            }

            // Encoding.NONE is stored when no encoding was given, so the encoding byte is always
            // set.
            MessageUtils.setMessageEncoding(theByteBuffer, encoding.byteValue());
            theByteBuffer.position(position);
            thisIsReadable = true;
            thisIsWritable = true;
        }
        catch (MessageException e)
        {
            // Rethrown as is so the specific too-small message is not wrapped again by the generic
            // handler below.
            throw e;
        }
        catch (Throwable t)
        {
            throw new MessageException("Unable to create message", t);
        }
    }
    /**
     * Constructor
     * 
     * @param aType
     *            the message type
     * @param aByteBuffer
     *            the data to parse
     * @param aTransformer
     *            {@link MessageHeaderTransformer} to transform message headers
     */
    protected DataMessageImpl(byte aType, ByteBuffer aByteBuffer, MessageHeaderTransformer aTransformer)
            throws MessageException
    {
        super(aType, aByteBuffer, aTransformer);
 
        try
        {
            int headerLength = getHeaderLength();
            int msgLength = MessageUtils.getMessageLength(aByteBuffer);
            // The new buffer is rebuilt rather than copied: static header values are written
            // fresh, headers are rewritten from the superclass state, and only the body comes from
            // the source. For example a 100-byte message whose data starts at 20, with a 15-byte
            // header length here, gives a 95-byte buffer holding 15 header bytes and 80 body
            // bytes.
            int lth = msgLength - getDataPosition() + headerLength;
            theByteBuffer = ByteBuffer.allocate(lth);
            // Growth step equals the parsed size, so a first extension adds that many bytes.
            theExtentSize = lth;
 
            MessageUtils.setMessageLength(theByteBuffer, lth);
            MessageUtils.setMessageType(theByteBuffer, aType);
            byte encoding = MessageUtils.getMessageEncoding(aByteBuffer);
            MessageUtils.setMessageEncoding(theByteBuffer, encoding);
            /* Position for extra headers after the static headers */
            theByteBuffer.position(MessageUtils.getStaticHeaderLength());
            // Writes the headers from the static header end; the body copy that follows relies on
            // them ending exactly at headerLength.
            copyHeadersToBuffer(theByteBuffer);
            /* chop up the data portion of the message so it can be consumed */
            final int originalPosition = aByteBuffer.position();
            final int originalLimit = aByteBuffer.limit();
            aByteBuffer.position(getDataPosition());
            aByteBuffer.limit(msgLength);
            theByteBuffer.put(aByteBuffer);
            /* Restore the binary buffer to it's original condition */
            aByteBuffer.position(originalPosition);
            aByteBuffer.limit(originalLimit);
            // The limit stays at the capacity, which the copy fills, so the whole body is readable
            // from the header end.
            theByteBuffer.position(headerLength);
            // An encoded body cannot be parsed into fields, so the rebuilt buffer is stored as the
            // encoded copy and both flags stay false; the first read or write decodes it.
            if (ByteEncoding.isEncoded(encoding))
            {
                theEncodedByteBuffer = theByteBuffer;
                theByteBuffer = null;
                thisIsReadable = false;
                thisIsWritable = false;
            }
            else
            {
                thisIsReadable = true;
                thisIsWritable = true;
            }
        }
        catch (Throwable t)
        {
            throw new MessageException("Unable to parse message", t);
        }
    }

    protected DataMessageImpl(ExternalMessage anExternalMessage) throws MessageException
    {
        super(anExternalMessage.getMessageType(), anExternalMessage);
        try
        {
            int headerLength = getHeaderLength();
            // Capacity adds the static header length to headerLength and the data size, so it can
            // exceed what is written. The limit is cut back to the written end after the put, and
            // onMessageLocked later writes the real length.
            int capacity = MessageUtils.getStaticHeaderLength() + headerLength + anExternalMessage.getData().remaining();
            theExtentSize = capacity;
            theByteBuffer = ByteBuffer.allocate(capacity);
            MessageUtils.setMessageLength(theByteBuffer, capacity);
            MessageUtils.setMessageType(theByteBuffer, anExternalMessage.getMessageType());
            // A zero encoding byte is written directly rather than taken from the external
            // message.
            MessageUtils.setMessageEncoding(theByteBuffer, (byte) 0);
            /* Position for headers after the static headers */
            theByteBuffer.position(MessageUtils.getStaticHeaderLength());
            copyHeadersToBuffer(theByteBuffer);
            // The bulk put consumes the remaining bytes of the buffer returned by getData,
            // advancing its position.
            theByteBuffer.put(anExternalMessage.getData());
            theByteBuffer.limit(theByteBuffer.position());
            theByteBuffer.position(headerLength);
            // External message bodies are read as UTF-8 regardless of the configured default
            // charset.
            setCharset("UTF-8");
            thisIsReadable = true;
            thisIsWritable = true;
        }
        catch (Throwable t)
        {
            throw new MessageException("Unable to parse message", t);
        }
    }

    /**
     * Copy constructor
     * 
     * @param aMessage
     *            the message to copy
     */
    protected DataMessageImpl(DataMessageImpl aMessage) throws MessageException
    {
        super(aMessage);
        try
        {
            theExtentSize = aMessage.theExtentSize;
            if (aMessage.theByteBuffer != null)
            {
                // Read-only views share content with the source but have their own position and
                // limit, so reading the copy does not move the source's cursor. The copy is not
                // made writable here, and it is readable only if the source had a decoded buffer.
                theByteBuffer = aMessage.theByteBuffer.asReadOnlyBuffer();
            }            
            if (aMessage.theEncodedByteBuffer != null)
            {
                theEncodedByteBuffer = aMessage.theEncodedByteBuffer.asReadOnlyBuffer();
            }

            theCharset = aMessage.theCharset;

            thisIsReadable = theByteBuffer != null;
            thisIsWritable = false;
            thisHasBeenExtended = aMessage.thisHasBeenExtended;
            thisHasRecords = aMessage.thisHasRecords;
        }
        catch (Throwable t)
        {
            throw new MessageException("Unable to parse message", t);
        }
    }

    
    @Override
    public final void setMessageType(byte aType)
    {
        // Keeps the type byte in both flat buffers in step with the superclass field, since
        // getBufferForWriting sends the buffers as they are.
        super.setMessageType(aType);
        if (theByteBuffer != null)
        {
            MessageUtils.setMessageType(theByteBuffer, aType);
        }
        if (theEncodedByteBuffer != null)
        {
            MessageUtils.setMessageType(theEncodedByteBuffer, aType);
        }
    }

    /**
     * Copies the body of the message from the given aMessage.
     * 
     * @param aMessage
     *            the message to copy from
     */
    protected final void setBodyFromMessage(DataMessageImpl aMessage) throws MessageException
    {
        try
        {
            // Headers come from this message and the body from aMessage. Each of aMessage's
            // buffers is rebuilt as this message's header bytes followed by aMessage's bytes after
            // its own header length, and a null source buffer leaves the matching buffer here
            // null.
            ByteBuffer headerBuffer = getHeadersAsBuffer();
            int messageHeaderLength = aMessage.getHeaderLength();
            ByteBuffer sourceBuffer = aMessage.theByteBuffer;
            if (sourceBuffer != null)
            {
                theByteBuffer = copyFromBuffer(headerBuffer, sourceBuffer, messageHeaderLength);
            }
            else
            {
                theByteBuffer = null;
            }
            ByteBuffer sourceEncodedBuffer = aMessage.theEncodedByteBuffer;
            if (sourceEncodedBuffer != null)
            {
                theEncodedByteBuffer = copyFromBuffer(headerBuffer, sourceEncodedBuffer, messageHeaderLength);
            }
            else
            {
                theEncodedByteBuffer = null;
            }
            // Writable only when there is a decoded body and no encoded copy that could go out of
            // date; readable whenever the decoded body exists.
            if (theByteBuffer != null && theEncodedByteBuffer == null)
            {
                thisIsWritable = true;
            }
            else
            {
                thisIsWritable = false;
            }
            if (theByteBuffer != null)
            {
                thisIsReadable = true;
            }
            else
            {
                thisIsReadable = false;
            }
        }
        catch (Throwable t)
        {
            throw new MessageException("Failed to set message body from another message", t);
        }
    }

    private ByteBuffer getHeadersAsBuffer()
    {
        // Copies the first getHeaderLength bytes, static header included, from the decoded buffer
        // or, when that is null, from the encoded one; copyFromBuffer rewinds the result before
        // use.
        int headerLength = getHeaderLength();
        ByteBuffer result = ByteBuffer.allocate(headerLength);
        ByteBuffer sourceBuffer;
        if (theByteBuffer != null)
        {
            sourceBuffer = theByteBuffer;
        }
        else
        {
            sourceBuffer = theEncodedByteBuffer;
        }
        MessageUtils.threadSafePut(sourceBuffer, result, 0, headerLength);
        return result;
    }

    private ByteBuffer copyFromBuffer(ByteBuffer headerBuffer, ByteBuffer sourceBuffer, int messageHeaderLength)
            throws MessageException
    {
        ByteBuffer targetBuffer;
        headerBuffer.rewind();
        int headerBufferLength = headerBuffer.remaining();
        // Size is the header length plus the source's body bytes; for example 12 header bytes, a
        // source limit of 50 and a source header length of 20 give 12 + 30 = 42.
        targetBuffer = ByteBuffer.allocate(headerBufferLength + (sourceBuffer.limit() - messageHeaderLength));
        targetBuffer.put(headerBuffer);
        MessageUtils.copyMessageBody(sourceBuffer, messageHeaderLength, targetBuffer, headerBufferLength);
        // Position is left at the body start so reads begin there; the limit stays at the
        // capacity, which is the body end.
        targetBuffer.position(headerBufferLength);
        return targetBuffer;
    }

    @Override
    public final boolean isDataMessage()
    {
        return true;
    }

    @Override
    public final String getCharset()
    {
        return theCharset;
    }

    public final boolean hasBeenExtended()
    {
        return thisHasBeenExtended;
    }
    
    @Override
    public final void setCharset(String aCharset) throws MessageException
    {
        try
        {
            // Charset.forName throws for a null, malformed or unsupported name, so an invalid
            // value is rejected and the current charset is kept.
            Charset.forName(aCharset);
        }
        catch (Throwable t)
        {
            throw new MessageException("Invalid character set", t);
        }
        theCharset = aCharset;
    }

    @Override
    public final Encoding getEncoding()
    {
        byte encodingValue;
        // With only the encoded buffer present, its stored byte names the encoded form and is
        // mapped back through ByteEncoding.decodedEncoding, so callers see the same logical
        // encoding before and after encode.
        if (theByteBuffer == null)
        {
            encodingValue = ByteEncoding.decodedEncoding(MessageUtils.getMessageEncoding(theEncodedByteBuffer));
        }
        else
        {
            encodingValue = MessageUtils.getMessageEncoding(theByteBuffer);
        }
        return Encoding.parse(encodingValue);
    }

    @Override
    public final void setEncoding(Encoding anEncoding) throws MessageException
    {
        // A null encoding is ignored, and an unchanged one returns before anything is decoded.
        if (anEncoding != null)
        {
            if (getEncoding() == anEncoding)
            {
                /* Already the correct encoding */
                return;
            }
            // The encoded copy was made for the old encoding, so prepareForWriting decodes it and
            // drops it before the new byte is stored; the actual encoding is done later by
            // getBufferForWriting.
            if (theEncodedByteBuffer != null)
            {
                prepareForWriting();
            }
            MessageUtils.setMessageEncoding(theByteBuffer, anEncoding.byteValue());
        }
    }

    private void prepareForWriting() throws MessageException
    {
        // Every write path calls this first. A locked message rejects writes; otherwise a
        // non-writable message is decoded with the encoded copy discarded, since appending would
        // make that copy stale.
        if (isLocked())
        {
            throw new MessageException("Message is locked");
        }
        if (!thisIsWritable)
        {
            decode(false);
            thisIsWritable = true;
        }
    }

    @Override
    public final void put(byte aByte) throws MessageException
    {
        prepareForWriting();
        putByte(aByte);
    }

    private void putByte(byte aByte) throws MessageException
    {
        // Appends at the limit, not the position: the limit is raised by one, the byte goes in at
        // the old limit, and the position ends just past it. ByteBuffer.limit throws
        // IllegalArgumentException when the new limit passes the capacity, which triggers a growth
        // of at least the extent size before retrying.
        int pos = theByteBuffer.limit();
        try
        {
            theByteBuffer.limit(pos + 1);            
        }
        catch (IllegalArgumentException e)
        {
            extendByteBuffer(1);
            theByteBuffer.limit(pos + 1);            
        }
        catch (Throwable t)
        {
            throw new MessageException(theByteBuffer + " Full", t);
        }

        theByteBuffer.position(pos);
        theByteBuffer.put(aByte);
    }

    @Override
    public final void put(byte[] aBytes) throws MessageException
    {
        // A null array writes nothing and does not decode the message.
        if (aBytes != null)
        {
            prepareForWriting();
            putBytes(aBytes);
        }
    }
    
    private void extendByteBuffer(int aMinimumExtent) throws MessageException
    {
        /* Extend the buffer to make room */
        long msecs = System.currentTimeMillis();
        int originalCapacity = theByteBuffer.capacity();
        // Grows by the larger of the requested minimum and the extent size. Unfragmented messages
        // are capped at the VM's maximum message size: capacity 1000, extent 500 and a 1200 cap
        // give 1200, and a capacity already at the cap raises a MessageException. Fragmented
        // messages are not capped.
        int size = Math.max(aMinimumExtent, theExtentSize);
        int newCap = originalCapacity + size;
        if (!isFragmented())
        {
            int maxSize = DiffusionVM.INSTANCE.getMaximumMessageSize();
            if (newCap > maxSize)
            {
                newCap = maxSize;
                if (newCap <= originalCapacity)
                {
                    throw new MessageException("Unable to extend message beyond max message size");
                }

            }
        }
        ByteBuffer newBuffer = ByteBuffer.allocate(newCap);
        int pos = theByteBuffer.position();
        int limit = theByteBuffer.limit();
        // Rewinding makes the bulk put copy bytes from zero up to the old limit, headers included;
        // the old position and limit are then restored on the new buffer.
        theByteBuffer.rewind();
        newBuffer.put(theByteBuffer);
        newBuffer.position(pos);
        newBuffer.limit(limit);
        theByteBuffer = newBuffer;
        thisHasBeenExtended = true;
        if (LOG.isTraceEnabled() && !isFragmented())
        {
            LOG.trace("Message {} has been extended from {} to {} taking {}ms", toString(false),
                    originalCapacity, theByteBuffer.capacity(), System.currentTimeMillis() - msecs);
        }
    }

    private void putBytes(byte[] aDataArray) throws MessageException
    {
        // Same append scheme as putByte for a whole array, with growth of at least the array
        // length. For example with limit 90, capacity 100 and a 20-byte array, limit 110 fails,
        // the buffer grows, and the array lands at offsets 90 to 109.
        int pos = theByteBuffer.limit();
        int size = aDataArray.length;
        try
        {
            theByteBuffer.limit(pos + size);            
        }
        catch (IllegalArgumentException e)
        {
            extendByteBuffer(aDataArray.length);
            theByteBuffer.limit(pos + size);            
        }
        catch (Throwable t)
        {
            throw new MessageException("Failed to put " + size + " bytes into " + theByteBuffer, t);
        }

        theByteBuffer.position(pos);
        theByteBuffer.put(aDataArray);
    } 
    
    @Override
    public final void put(ByteBuffer aData) throws MessageException
    {
        if(aData == null)
        {
            return;
        }

        prepareForWriting();
        int pos = theByteBuffer.limit();
        // Copies aData's remaining bytes and advances aData's position to its limit; a null buffer
        // is ignored before any decoding.
        int size = aData.remaining();
        try
        {
            theByteBuffer.limit(pos + size);            
        }
        catch (IllegalArgumentException e)
        {
            extendByteBuffer(size);
            theByteBuffer.limit(pos + size);            
        }
        catch (Throwable t)
        {
            throw new MessageException("Unable to put contents of buffer " + aData + " into message", t);
        }

        theByteBuffer.position(pos);
        theByteBuffer.put(aData);
    }

    @Override
    public final void put(String... anObjectArray) throws MessageException
    {
        // Each string is appended in the message charset with no delimiters between them; null
        // entries are skipped by putString.
        if (anObjectArray != null)
        {
            prepareForWriting();
            for (String field : anObjectArray)
            {
                putString(field);
            }
        }

    }

    @Override
    public final void put(DataMessage aMessage) throws MessageException
    {
        if (aMessage != null)
        {
            prepareForWriting();
            // The argument is cast, so only DataMessageImpl instances are accepted. The source
            // body is read through a read-only view from its header end, so the source's cursor
            // does not move; the source is decoded as a side effect but keeps its encoded copy.
            ByteBuffer inputBuffer = ((DataMessageImpl) aMessage).getBufferForReading();
            put(inputBuffer);
        }
    }

    private void putString(String aStr) throws MessageException
    {
        // Null strings add no bytes. String.getBytes with a charset name throws
        // UnsupportedEncodingException for an unknown name, which is wrapped here.
        if (aStr != null)
        {
            try
            {
                putBytes(aStr.getBytes(getCharset()));
            }
            catch (UnsupportedEncodingException e)
            {
                throw new MessageException("Unable to encode characters as bytes", e);               
            }
        }
    }

    @Override
    public final void putRecord(String... anObjectArray) throws MessageException
    {
        // Starts a new record: the private putFields writes a record delimiter first unless the
        // body is still empty and no record has been written. A null array writes nothing.
        prepareForWriting();
        putFields(anObjectArray, true);
    }

    @Override
    public final void putRecord(Collection<?> aCollection) throws MessageException
    {
        if (aCollection == null)
        {
            return;
        }
        prepareForWriting();
        putFields(aCollection, true);
    }
    
    @Override
    public final void putRecord(byte[]... aBytes) throws MessageException
    {
        // Each array is one field, written raw without charset conversion.
        prepareForWriting();
        putFields(aBytes, true);
    }

    @Override
    public final void putRecords(Record... aRecordArray) throws MessageException
    {
        if (aRecordArray != null)
        {
            prepareForWriting();

            for (Record record : aRecordArray)
            {
                if (record != null)
                {
                    putFields(record.getFields().toArray(EMPTY_STRING_ARRAY), true);
                }
                else
                {
                    // A null record is written as an empty record, which still emits a record
                    // delimiter when the body has content or a record was written before.
                    putFields(EMPTY_STRING_ARRAY, true);
                }
            }
        }
    }

    @Override
    public final void putRecords(Collection<Record> aCollection) throws MessageException
    {
        if (aCollection != null)
        {
            // The collection is copied to an array; null elements become empty records as above.
            putRecords(aCollection.toArray(new Record[0]));
        }
    }

    @Override
    public final void putFields(String... anObjectArray) throws MessageException
    {
        // Adds fields to the current record: a field delimiter is written first unless the last
        // byte, which is the header terminator on an empty body, is a record delimiter. After
        // putRecord("a"), putFields("b") gives a 2 b, so b joins record a.
        prepareForWriting();
        putFields(anObjectArray, false);
    }

    
    @Override
    public final void putFields(Collection<?> aCollection) throws MessageException
    {
        if (aCollection == null)
        {
            return;
        }
        prepareForWriting();
        putFields(aCollection, false);
    }
    
    private void putFields(String[] anObjectArray, boolean aPutRecordFlag) throws MessageException
    {
        if (anObjectArray == null)
        {
            return;
        }
        // Limit and position are saved so that a MessageException part way through, such as the
        // size cap being reached, truncates the buffer back to its previous end and leaves no
        // partial record.
        int lim = theByteBuffer.limit();
        int pos = theByteBuffer.position();
        try
        {

            if (aPutRecordFlag)
            {
                // The first record into an empty body gets no leading delimiter:
                // putRecord("a","b") then putRecord("c") gives a 2 b 1 c.
                if (thisHasRecords || lim > getHeaderLength())
                {
                    putByte((byte) 1);
                }
            }
            else
            {
                // Reads the byte just before the limit. After putRecord this is the last field
                // byte, so field delimiter 2 is added; directly after the header terminator or a
                // record delimiter it is 1 and none is needed.
                byte lastByte = theByteBuffer.get(lim - 1);
                if (lastByte != 1)
                {
                    putByte((byte) 2);
                }
            }

            boolean isNotFirst = false;
            for (String field : anObjectArray)
            {
                // Delimiters go between fields only, so n fields write n − 1 of them; a null field
                // adds no bytes between its delimiters and reads back as an empty field.
                if (isNotFirst)
                {
                    putByte((byte) 2);
                }
                else
                {
                    isNotFirst = true;
                }
                putString(field);
            }
            if (aPutRecordFlag)
            {
                thisHasRecords = true;
            }

        }
        catch (MessageException e)
        {
            // Restores the state saved above; thisHasRecords is left unchanged because it is only
            // set after the loop completes.
            theByteBuffer.limit(lim).position(pos);
            throw e;
        }
    }

    private void putFields(Collection<?> aCollection, boolean aPutRecordFlag) throws MessageException
    {
        // Same layout as the array version, with each element written through toString.
        if (aCollection == null)
        {
            return;
        }
        int lim = theByteBuffer.limit();
        int pos = theByteBuffer.position();
        try
        {

            if (aPutRecordFlag)
            {
                if (thisHasRecords || lim > getHeaderLength())
                {
                    putByte((byte) 1);
                }
            }
            else
            {
                byte lastByte = theByteBuffer.get(lim - 1);
                if (lastByte != 1)
                {
                    putByte((byte) 2);
                }
            }

            boolean isNotFirst = false;
            for (Object field : aCollection)
            {
                if (isNotFirst)
                {
                    putByte((byte) 2);
                }
                else
                {
                    isNotFirst = true;
                }
                // Null elements write no bytes but keep their delimiters, so they read back as
                // empty fields.
                if (field != null)
                {
                    putString(field.toString());
                }
            }
            if (aPutRecordFlag)
            {
                thisHasRecords = true;
            }

        }
        catch (MessageException e)
        {
            theByteBuffer.limit(lim).position(pos);
            throw e;
        }
    }

    @Override
    public final void putFields(byte[]... anArrayOfBytes) throws MessageException
    {
        prepareForWriting();
        putFields(anArrayOfBytes, false);
    }

    private void putFields(byte[][] anArrayOfBytes, boolean aPutRecordFlag) throws MessageException
    {
        if (anArrayOfBytes == null)
        {
            return;
        }
        int lim = theByteBuffer.limit();
        int pos = theByteBuffer.position();
        try
        {

            if (aPutRecordFlag)
            {
                if (thisHasRecords || lim > getHeaderLength())
                {
                    putByte((byte) 1);
                }
            }
            else
            {
                byte lastByte = theByteBuffer.get(lim - 1);
                if (lastByte != 1)
                {
                    putByte((byte) 2);
                }
            }

            boolean isNotFirst = false;
            for (byte[] field : anArrayOfBytes)
            {
                if (isNotFirst)
                {
                    putByte((byte) 2);
                }
                else
                {
                    isNotFirst = true;
                }
                // Goes through the public put, which calls prepareForWriting again; a null array
                // writes no bytes and leaves an empty field.
                put(field);
            }
            if (aPutRecordFlag)
            {
                thisHasRecords = true;
            }

        }
        catch (MessageException e)
        {
            theByteBuffer.limit(lim).position(pos);
            throw e;
        }
    }

    @Override
    public final void rewind() throws MessageException
    {
        if (!thisIsReadable)
        {
            prepareForReading();
        }
        // Resets the reader's record and field state as well as the cursor, so the next nextField
        // or nextRecord starts at the first body byte.
        getRecordFieldReader().reset();
        theByteBuffer.position(getHeaderLength());
    }

    public final int bufferPosition() throws MessageException
    {
        // Returns the raw buffer offset, which counts the header bytes; a value below
        // getHeaderLength points into the headers.
        if (!thisIsReadable)
        {
            prepareForReading();
        }
        return theByteBuffer.position();
    }

    public final void bufferPosition(int aPosition) throws MessageException
    {
        // Takes the same raw offset; ByteBuffer.position throws IllegalArgumentException below
        // zero or above the limit, and the record reader's state is not reset.
        if (!thisIsReadable)
        {
            prepareForReading();
        }
        theByteBuffer.position(aPosition);
    }

    protected void prepareForReading() throws MessageException
    {
        // Keeps the encoded copy so that a message read locally can still be sent in encoded form.
        // Readability is set even when the decoded buffer already existed.
        decode(true);
        thisIsReadable = true;
    }

    @Override
    public final byte[] asBytes() throws MessageException
    {
        // The position is saved and restored in finally, so copying the whole body does not
        // disturb an ongoing read. The array size is limit minus header length: limit 60 with a
        // 20-byte header gives 40 bytes.
        int position = bufferPosition();
        try
        {
            byte[] outData = new byte[theByteBuffer.limit() - getHeaderLength()];
            rewind();
            theByteBuffer.get(outData);
            return outData;
        }
        finally
        {
            bufferPosition(position);
        }
    }

    @Override
    public final ByteBuffer asByteBuffer() throws MessageException
    {
        int position = bufferPosition();
        try
        {
            rewind();
            ByteBuffer outBuffer = ByteBuffer.allocate(theByteBuffer.remaining());
            // The returned buffer is left after the put with its position at its capacity, so a
            // caller flips or rewinds it before reading.
            outBuffer.put(theByteBuffer);
            return outBuffer;
        }
        finally
        {
            bufferPosition(position);
        }
    }

    @Override
    public final String asString() throws MessageException
    {
        try
        {
            // Decodes the body, delimiters included, with the message charset; an unknown charset
            // name surfaces as UnsupportedEncodingException and is wrapped.
            return new String(asBytes(), getCharset());
        }
        catch (MessageException e)
        {
            throw e;
        }
        catch (Throwable t)
        {
            throw new MessageException("Unable to encode bytes as characters", t);
        }
    }

    @Override
    public final List<String> asFields() throws MessageException
    {
        List<String> fields = new ArrayList<String>();
        int position = bufferPosition();
        try
        {
            rewind();
            // Loops until the cursor reaches the limit, collecting every field of every record in
            // order, then restores the cursor.
            while (hasRemaining())
            {
                fields.add(nextField());
            }
            return fields;
        }
        finally
        {
            bufferPosition(position);
        }
    }

    @Override
    public final List<Record> asRecords() throws MessageException
    {
        return asRecords(null);
    }
    
    @Override
    public final List<Record> asRecords(MRecord aMetaData) throws MessageException
    {
        List<Record> records = new ArrayList<Record>();
        int position = bufferPosition();
        try
        {
            rewind();
            while (hasRemaining())
            {
                // Reads whole records until the body is consumed; aMetaData, which may be null, is
                // passed to each nextRecord call.
                records.add(nextRecord(aMetaData));
            }
            return records;
        }
        finally
        {
            bufferPosition(position);
        }
    }
    

    @Override
    public final byte nextByte() throws MessageException
    {
        if (!thisIsReadable)
        {
            prepareForReading();
        }
        return nextByte(theByteBuffer);
    }

    final byte nextByte(ByteBuffer aBuffer) throws MessageException
    {
        try
        {
            // BufferUnderflowException at the limit, or any other failure, is wrapped in
            // MessageException.
            return aBuffer.get();
        }
        catch (Throwable t)
        {
            throw new MessageException("Failed to read next byte from data buffer", t);
        }
    }

    @Override
    public final void nextBytes(byte[] aBytes) throws MessageException
    {
        if (!thisIsReadable)
        {
            prepareForReading();
        }
        nextBytes(theByteBuffer, aBytes);
    }

    final void nextBytes(ByteBuffer aBuffer, byte[] aBytes) throws MessageException
    {
        if (aBytes == null)
        {
            return;
        }
        try
        {
            // Fills the whole array; if fewer bytes remain, ByteBuffer.get throws
            // BufferUnderflowException without moving the position, which is wrapped. A null array
            // reads nothing.
            aBuffer.get(aBytes);
        }
        catch (Throwable t)
        {
            throw new MessageException("Failed to read bytes from data buffer", t);
        }
    }

    @Override
    public final String nextField() throws MessageException
    {
        if (!thisIsReadable)
        {
            prepareForReading();
        }
        // The reader receives the buffer, the charset and the header length on each call; its own
        // state carries over between calls until rewind resets it.
        return getRecordFieldReader().nextField(theByteBuffer, getCharset(), getHeaderLength());
    }

    @Override
    public final Record nextRecord() throws MessageException
    {
        return nextRecord(null);
    }

    @Override
    public final Record nextRecord(MRecord aRecField) throws MessageException
    {
        // aRecField may be null, which is what the no-argument overload passes.
        if (!thisIsReadable)
        {
            prepareForReading();
        }
        return getRecordFieldReader().nextRecord(theByteBuffer, aRecField, getCharset(), getHeaderLength());
    }

    @Override
    public final boolean hasRemaining() throws MessageException
    {
        return remaining() > 0;
    }

    @Override
    public final int remaining() throws MessageException
    {
        // Counts raw bytes between cursor and limit, delimiters included, so it is not a count of
        // fields or records.
        if (!thisIsReadable)
        {
            prepareForReading();
        }
        return theByteBuffer.limit() - theByteBuffer.position();
    }

    @Override
    public final int size()
    {
        // Whole-message size including static header and headers, taken from the encoded copy when
        // one exists, so after encode the value reflects the encoded size.
        if (theEncodedByteBuffer != null)
        {
            return theEncodedByteBuffer.limit();
        }
        return theByteBuffer.limit();
    }

    @Override
    public final int capacity()
    {
        // Unlike size, prefers the decoded buffer and falls back to the encoded one.
        if (theByteBuffer != null)
        {
            return theByteBuffer.capacity();
        }
        return theEncodedByteBuffer.capacity();
    }

    @Override
    public final int length() throws MessageException
    {
        // Body length only: decodes if needed and subtracts the header length from the limit.
        if (!thisIsReadable)
        {
            prepareForReading();
        }
        return theByteBuffer.limit() - getHeaderLength();
    }

    @Override
    public final int available() throws MessageException
    {
        // Free bytes before the next extension, or zero for a locked message; on an unlocked
        // non-writable message it decodes and drops the encoded copy as a side effect.
        if (isLocked())
        {
            return 0;
        }
        if (!thisIsWritable)
        {
            prepareForWriting();
        }
        return theByteBuffer.capacity() - theByteBuffer.limit();
    }

    /**
     * Set the fixed headers for this message and write them into the binary buffer.
     * 
     * @param someHeaderArray
     *            the fixed headers
     */
    protected final void setAndCopyFixedHeaders(String... someHeaderArray) throws MessageException
    {
        if (someHeaderArray == null)
        {
            return;
        }
        super.setFixedHeaders(someHeaderArray);
        // The limit is set to the new header length, so any body present is cut off and the body
        // starts empty right after the rewritten headers. The capacity is not grown: a buffer
        // smaller than the headers fails at the limit call with a MessageException.
        int pos = getHeaderLength();
        theByteBuffer.position(MessageUtils.getStaticHeaderLength());
        /* Set the length of the message headers */
        try
        {
          theByteBuffer.limit(pos);
          MessageUtils.setMessageLength(theByteBuffer, pos);
        }
        catch (Exception e)
        {
            throw new MessageException(theByteBuffer + " is too small for Message headers of size " + pos, e);
        }
        /* Position for extra headers */
        copyHeadersToBuffer(theByteBuffer);
    }

    /**
     * Writes the fixed and user headers into the buffer at its position, ending the headers with a record delimiter.
     * 
     * @param aBuffer
     *            the buffer to write to
     */
    private void copyHeadersToBuffer(ByteBuffer aBuffer)
    {

        // Fixed headers come before user headers, each followed by a field delimiter.
        writeHeadersToBuffer(aBuffer, getFixedHeaders());
        writeHeadersToBuffer(aBuffer, getUserHeaders());
        // The last header's trailing field delimiter is overwritten with a record delimiter, so
        // headers "a" and "b" end up as a 2 b 1.
        aBuffer.put(aBuffer.position() - 1, (byte) 1);
    }

    private void writeHeadersToBuffer(ByteBuffer aBuffer, List<String> someHeaders)
    {
        if (someHeaders == null)
        {
            return;
        }
        for (int i = 0, len = someHeaders.size(); i < len; i++)
        {
            String header = someHeaders.get(i);
            // encodeString returns false when the header does not fit in the remaining space; a
            // RuntimeException is thrown, since the buffer is not grown for headers.
            if (!CustomUtf8Encoder.encodeString(header, aBuffer)) 
            {
                // Buffer is expected to be large enough for headers
                throw new RuntimeException("Failure to fit headers in buffer, should never happen");
            }
            aBuffer.put((byte) 2);
        }
    }

    @Override
    public final void setHeaders(List<String> someHeaderArray) throws MessageException
    {
        if (someHeaderArray == null || someHeaderArray.size() == 0)
        {
            return;
        }

        prepareForWriting();
        int lim = theByteBuffer.limit();
        int pos = getHeaderLength();
        // User headers may only be set while the body is empty, because they are written where the
        // body would start and nothing is shifted to make room.
        if (lim > pos)
        {
            throw new MessageException("Headers can not be set as message already has data");
        }

        /* Set the headers */
        super.setHeaders(someHeaderArray);

        /* Set the message length to include the extra headers */
        lim = getHeaderLength();
        try
        {
            theByteBuffer.limit(lim);
            MessageUtils.setMessageLength(theByteBuffer, lim);
        }
        catch (Throwable t)
        {
            throw new MessageException(theByteBuffer + " is too small for Message headers of size " + lim, t);
        }

        // write the headers

        /*
         * Update the flat buffer, position for adding headers, it should be after the static headers
         */
        int pos2 = MessageUtils.getStaticHeaderLength();
        // When headers already exist, their closing record delimiter becomes a field delimiter and
        // the new headers follow: existing x 1 plus ["y","z"] becomes x 2 y 2 z 1. With no
        // headers, writing starts at the static header end.
        if (pos > pos2)
        {
            // Convert record marker to field marker
            theByteBuffer.put(pos - 1, (byte) 2);
            theByteBuffer.position(pos);
        }
        else
        {
            theByteBuffer.position(pos2);
        }

        // A null header writes no bytes but keeps its delimiter, so it reads back as an empty
        // header.
        boolean isNotFirst = false;
        for (String header : someHeaderArray)
        {
            if (isNotFirst)
            {
                theByteBuffer.put((byte) 2);
            }
            else
            {
                isNotFirst = true;
            }

            if (header != null)
            {
                CustomUtf8Encoder.encodeString(header, theByteBuffer);
            }

        }
        // The final record delimiter closes the header section, which putFields relies on to add
        // no field delimiter before the first body field.
        theByteBuffer.put((byte) 1);
    }

    @Override
    final void addFixedHeader(String aHeader) throws MessageException
    {
        prepareForWriting();

        int lim = theByteBuffer.limit();
        int oldLim = getHeaderLength();

        // A fixed header can only be added before any body and any user header, since
        // copyHeadersToBuffer writes fixed headers ahead of user headers and nothing is shifted to
        // make room.
        if (lim > oldLim)
        {
            throw new MessageException("Message already has data");
        }
        if (hasUserHeaders())
        {
            throw new MessageException("Message already has headers");
        }

        super.addFixedHeader(aHeader);

        // increase the buffer
        lim = getHeaderLength();
        /* Set the length of the message headers */
        try
        {
            theByteBuffer.limit(lim);
            MessageUtils.setMessageLength(theByteBuffer, lim);
        }
        catch (Throwable t)
        {
            throw new MessageException(theByteBuffer + " can not accomodate headers of size " + lim);
        }

        // write the fixed header

        /* update the flat buffer, position for adding headers, it should be after the static headers */
        int pos2 = MessageUtils.getStaticHeaderLength();
        // Same conversion as setHeaders: existing a 1 plus header b gives a 2 b 1.
        if (oldLim > pos2)
        {
            // Convert record marker to field marker
            theByteBuffer.put(oldLim - 1, (byte) 2);
            theByteBuffer.position(oldLim);
        }
        else
        {
            theByteBuffer.position(pos2);
        }

        CustomUtf8Encoder.encodeString(aHeader, theByteBuffer);
        theByteBuffer.put((byte) 1);
    }

    @Override
    public final ByteBuffer getBufferForWriting(ConnectionCapabilities someCapabilities) throws MessageException
    {
        // The message is expected to be locked, which is when onMessageLocked writes the final
        // lengths; the assert checks this only when assertions are enabled.
        assert isLocked();
        ByteBuffer result = null;
        if (theEncodedByteBuffer != null)
        {
            byte encoding = MessageUtils.getMessageEncoding(theEncodedByteBuffer);
            // An existing encoded copy is sent only if the connection supports that encoding;
            // otherwise the decoded form is sent, decoding it first while keeping the encoded copy
            // for other connections.
            if (ByteEncoding.isCompatibleWith(encoding, someCapabilities))
            {
                result = theEncodedByteBuffer;
            }
            else
            {
                if (theByteBuffer == null)
                {
                    decode(true);
                }
                result = theByteBuffer;
            }
        }
        else
        {
            byte requiredEncoding = MessageUtils.getMessageEncoding(theByteBuffer);
            // With no encoded copy, the header's encoding byte says whether encoding is wanted.
            // Because of the short-circuit, encode runs only when the connection supports the
            // result, and a failed encode falls back to the decoded buffer.
            if (ByteEncoding.isEncodingNeeded(requiredEncoding))
            {
                byte encoding = ByteEncoding.encodedEncoding(requiredEncoding);
                if (ByteEncoding.isCompatibleWith(encoding, someCapabilities) && encode())
                {
                    result = theEncodedByteBuffer;
                }
            }
            if (result == null)
            {
                result = theByteBuffer;
            }
        }
        // Rewound to offset zero so the whole message, static header included, is written out; the
        // returned buffer is the message's own, not a copy, so its position is shared.
        result.rewind();
        return result;
    }

    @Override
    protected void onMessageLocked()
    {
        // Writes each buffer's limit into its length field so the length header matches the data
        // at lock time. A MessageException, raised when the length no longer fits, becomes
        // IllegalStateException because this override declares no checked exception.
        try
        {
            if (theByteBuffer != null)
            {
                MessageUtils.setMessageLength(theByteBuffer, theByteBuffer.limit());
            }
            if (theEncodedByteBuffer != null)
            {
                MessageUtils.setMessageLength(theEncodedByteBuffer, theEncodedByteBuffer.limit());
            }        
        }
        catch (MessageException e)
        {
            // The length no longer fits the message header
            throw new IllegalStateException(e);
        }
    }

    ByteBuffer getBufferForReading() throws MessageException
    {
        prepareForReading();
        // A read-only view positioned at the body start, sharing content but not the cursor;
        // put(DataMessage) reads other messages through it.
        ByteBuffer result = theByteBuffer.asReadOnlyBuffer();
        result.position(getHeaderLength());
        return result;        
    }

    public final boolean encode() throws MessageException
    {
        // Returns true at once if an encoded copy exists. On success the decoded buffer is kept
        // for reading but the message stops being writable, so the next write decodes and drops
        // the encoded copy.
        if (theEncodedByteBuffer != null)
        {
            return true;
        }
        theEncodedByteBuffer = MessageEncoding.encode(theByteBuffer, getHeaderLength());
        if (theEncodedByteBuffer != null)
        {
            thisIsWritable = false;
            return true;
        }
        else
        {
            // When MessageEncoding.encode returns null, the encoding byte is reset to NONE so the
            // header no longer names an encoding the data does not have.
            MessageUtils.setMessageEncoding(theByteBuffer, Encoding.NONE.byteValue());
            return false;
        }
    }

    public void decode(boolean aKeepEncodedBuffer) throws MessageException
    {
        if (theByteBuffer != null)
        {
            // With a decoded buffer present nothing is decoded. Its length field is refreshed from
            // the limit, skipped for read-only views such as those from the copy constructor, and
            // the encoded copy is dropped when not kept.
            if (!theByteBuffer.isReadOnly())
            {
                MessageUtils.setMessageLength(theByteBuffer, theByteBuffer.limit());
            } 
            if (!aKeepEncodedBuffer)
            {
                theEncodedByteBuffer = null;
            }
            return;
        }
        if (theEncodedByteBuffer == null)
        {
            throw new MessageException("No encoded buffer to decode");
        }

        // Otherwise the encoded copy is decoded, and with no copy either, decoding fails. Dropping
        // the encoded copy makes the message writable again; keeping it leaves the writable flag
        // unchanged.
        theByteBuffer = MessageEncoding.decode(theEncodedByteBuffer, getHeaderLength());
        thisIsReadable = true;
        if (!aKeepEncodedBuffer)
        {
            theEncodedByteBuffer = null;
            thisIsWritable = true;
        } 
    }

    /**
     * Each call returns a new reader or stream over this message; none of them is cached.
     */
    @Override
    public final MessageReader getReader() throws MessageException
    {
        return new MessageReaderImpl(this);
    }

    @Override
    public final InputStream getInputStream()
    {
        return new DataMessageInputStream(this);
    }

    @Override
    public final OutputStream getOutputStream()
    {
        return new DataMessageOutputStream(this);
    }

    @Override
    public final void putObject(Object aValue) throws MessageException
    {
        ObjectOutputStream oos = null;
        try
        {
            oos = new ObjectOutputStream(getOutputStream());
            oos.writeObject(aValue);
            // Closing the stream flushes the serialised bytes into the message. Each call writes
            // its own serialization stream header, which matches nextObject opening a new
            // ObjectInputStream per object.
            oos.close();
        }
        catch (Throwable t)
        {
            IOUtils.closeQuietly(oos);
            throw new MessageException("Unable to serialize object to Message", t);
        }
    }

    @Override
    public final Object nextObject() throws MessageException
    {
        ObjectInputStream ois = null;
        try
        {
            // A new ObjectInputStream is created per call and reads a stream header first, so
            // objects are read back one per putObject call, in order.
            ois = new ObjectInputStream(getInputStream());
            Object result = ois.readObject();
            ois.close();
            return result;    
        }
        catch (Throwable t)
        {
            IOUtils.closeQuietly(ois);
            throw new MessageException("Unable to deserialize Message content to an object", t);
        }
    }

    @Override
    public String toString(boolean aReadBufferFlag)
    {
        byte type = getMessageType();
        ByteBuffer buf = null;
        ByteBuffer encodedBuf = null;
        // Formatting may decode the message as a side effect; a failure is ignored and the encoded
        // buffer is shown instead.
        if (!thisIsReadable)
        {
            try
            {
                prepareForReading();
            }
            catch (Exception e)
            {
                // Ignore
            }
        }

        if (theByteBuffer != null)
        {
            buf = theByteBuffer;
        }
        if (theEncodedByteBuffer != null)
        {
            encodedBuf = theEncodedByteBuffer;
        }
        if (buf == null)
        {
            buf = encodedBuf;
        }

        if (buf == null)
        {
            return "null";
        }
        StringBuilder sb = new StringBuilder(100);
        sb.append("Length=");
        // The length shown is the encoded size when an encoded copy exists, otherwise the decoded
        // limit.
        if (encodedBuf == null)
        {
            sb.append(buf.limit());
        }
        else
        {
            sb.append(encodedBuf.limit());
        }
        sb.append(" Type=");
        sb.append(MessageTypes.getMessageTypeName(type));
        if (encodedBuf != null)
        {
            sb.append(" Encoding=");
            sb.append(ByteEncoding.getEncodingName(MessageUtils.getMessageEncoding(encodedBuf)));
        }
        sb.append(" ");
        if (hasHeaders())
        {
            sb.append("[");
            headersToString(sb, aReadBufferFlag);
            sb.append("]");
        }
        // Body bytes are dumped one by one: 1, 2 and 3 become tags, other control bytes a
        // backslash and their decimal value, and the rest a single char. When only the encoded
        // buffer is available, its bytes are shown.
        if (aReadBufferFlag)
        {
            int len = getHeaderLength();
            for (int i = len; i < buf.limit(); i++)
            {
                byte aByte = buf.get(i);

                if (aByte == 1)
                {
                    sb.append("<RD>");
                }
                else if (aByte == 2)
                {
                    sb.append("<FD>");
                }
                else if (aByte == 3)
                {
                    sb.append("<EF>");
                }
                else if (Character.isISOControl(aByte))
                {
                    sb.append("\\").append(Byte.toString(aByte));
                }
                else
                {
                    sb.append(Character.toString((char) aByte));
                }
            }
        }
        return sb.toString();
    }

    private RecordsFieldsReader getRecordFieldReader()
    {
        // One reader per message, created on first read; the copy constructor does not copy it, so
        // a copy starts with fresh reader state.
        if (theRecordFieldReader == null)
        {
            theRecordFieldReader = new RecordsFieldsReader();
        }
        return theRecordFieldReader;
    }
}
