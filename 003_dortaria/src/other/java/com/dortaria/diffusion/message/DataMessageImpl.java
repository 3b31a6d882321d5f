/*
 * Stores a data message as one byte buffer that holds a fixed static header (length, type and
 * encoding), then user headers and then the body, with a second buffer for the encoded form.
 * Writers append after the buffer limit and grow the buffer as needed. Records are separated by
 * byte 1 and fields by byte 2. Readers walk the body from the end of the headers. Two flags track
 * whether the plain buffer can be read or written, and each public read or write first calls
 * prepareForReading or prepareForWriting, which decodes the encoded buffer on demand.
 * getBufferForWriting picks the plain or encoded form that the connection can take and encodes
 * lazily when the message asks for an encoding.
 */
package com.dortaria.diffusion.message;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.IOUtils;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.message.DataMessage;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessageReader;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.message.encoding.MessageEncoding;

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

@SuppressWarnings("javadoc")
public abstract class DataMessageImpl extends MessageImpl implements DataMessage {

    /** Logger. */
    private static final Logger LOG = LoggerFactory.getLogger(DataMessageImpl.class);

    /**
     * Shared zero-length array passed to List.toArray so header and field lists become String
     * arrays without a new sizing array each time.
     */
    private static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Read once from the configuration when the class loads; each new message starts with this
     * charset until setCharset changes it.
     */
    private static final String DEFAULT_CHARSET = ConfigManager.getConfig().getCharset();

    /**
     * Charset used to turn strings into body bytes and back; header bytes use UTF-8 whatever this
     * is set to.
     */
    private String theCharset;

    /**
     * Plain (decoded) buffer: static header, headers, then body up to its limit, with spare
     * capacity past the limit for appends. It is null while only the encoded form exists.
     */
    private ByteBuffer theByteBuffer;

    /**
     * Encoded copy of the message, or null. When both buffers exist the plain one is for reading
     * and this one is kept for sending.
     */
    private ByteBuffer theEncodedByteBuffer;

    /**
     * True when the plain buffer may be appended to without decoding first; it is cleared whenever
     * an encoded buffer is created or adopted, so that the two forms cannot drift apart.
     */
    private boolean thisIsWritable;

    /**
     * True when the plain buffer exists and can be read; prepareForReading sets it after decoding.
     */
    private boolean thisIsReadable;

    /**
     * Set once any record has been written, so that the next record is preceded by the record
     * delimiter even if earlier writes left the body empty.
     */
    private boolean thisHasRecords;

    /**
     * Minimum number of bytes added to the capacity each time the plain buffer must grow; a larger
     * write grows it by at least its own size instead.
     */
    private int theExtentSize;

    /**
     * Becomes true the first time extendByteBuffer replaces the plain buffer with a larger one,
     * and is never reset.
     */
    private boolean thisHasBeenExtended;

    // Raw message data, only used when DiffusionVM.USE_EXTERNAL_DATA_HACK is set
    private byte[] externalData;

    /**
     * Keeps the read state across nextField and nextRecord calls; rewind resets it, so it must not
     * be shared between messages.
     */
    private final RecordsFieldsReader recordFieldReader;


    /**
     * @param type the message type
     * @param size the initial size of the message
     * @param extentSize the extent size
     * @throws MessageException
     */
    protected DataMessageImpl(byte type, int size, int extentSize) throws MessageException {
        // Passing a null encoding makes the main constructor stamp Encoding.NONE into the header.
        this(type, size, extentSize, null);
    }


    /**
     * @param type the message type
     * @param size the initial size of the message
     * @param extentSize the extent size
     * @param encoding the encoding to use
     * @throws MessageException
     */
    protected DataMessageImpl(byte type, int size, int extentSize, Encoding encoding) throws MessageException {
        // The buffer is sized to the caller's initial size, and the limit marks the end of written
        // bytes. Only the static header is written here, so a new message has limit and position
        // both at the end of the static header and an empty body. A size smaller than the static
        // header makes limit or setMessageLength throw, and this is reported as a too-small
        // buffer.
        super(type);

        recordFieldReader = new RecordsFieldsReader();

        thisIsWritable = false;
        thisIsReadable = false;
        thisHasRecords = false;
        thisHasBeenExtended = false;
        this.theCharset = DEFAULT_CHARSET;
        this.theExtentSize = extentSize;

        try {
            theByteBuffer = ByteBuffer.allocate(size);

            final int headerLength = MessageUtils.getStaticHeaderLength();
            try {
                theByteBuffer.limit(headerLength);
                MessageUtils.setMessageLength(theByteBuffer, headerLength);
            }
            catch (final Throwable ex) {
                throw new MessageException(theByteBuffer + " is too small", ex);
            }
            MessageUtils.setMessageType(theByteBuffer, type);
            // A null encoding is treated as NONE so that the header byte is always set.
            Encoding messageEncoding = encoding;
            if (messageEncoding == null) {
                messageEncoding = Encoding.NONE;
            }
            MessageUtils.setMessageEncoding(theByteBuffer, messageEncoding.byteValue());
            theByteBuffer.position(headerLength);

            thisIsReadable = true;
            thisIsWritable = true;
        }
        catch (final MessageException ex) {
            // Rethrown unchanged so that the too-small message above is not wrapped a second time
            // by the generic handler below.
            throw ex;
        }
        catch (final Throwable ex) {
            throw new MessageException("Unable to create message", ex);
        }
    }


    /**
     * @param type
     * @param inputBuffer
     * @param transformer
     * @throws MessageException
     */
    protected DataMessageImpl(byte type, ByteBuffer inputBuffer, MessageHeaderTransformer transformer) throws MessageException {
        // Builds a message from bytes read off a connection. The superclass has already parsed the
        // headers through the transformer, and getDataPosition gives where the body starts in the
        // input.
        super(type, inputBuffer, transformer);
        recordFieldReader = new RecordsFieldsReader();

        thisHasRecords = false;
        thisHasBeenExtended = false;
        this.theCharset = DEFAULT_CHARSET;

        try {
            // With USE_EXTERNAL_DATA_HACK set, only the body bytes are copied out into
            // externalData and no plain buffer is built. The flags follow the encoding byte of the
            // input.
            if (DiffusionVM.USE_EXTERNAL_DATA_HACK) {
                final int startPosition = inputBuffer.position();
                // Body length is the total message length less the distance from the start
                // position to the body; for example a length of 120 with the body 40 bytes past
                // the start gives an 80-byte array.
                final int dataLength = MessageUtils.getMessageLength(inputBuffer) - (getDataPosition() - startPosition);
                externalData = new byte[dataLength];
                inputBuffer.position(getDataPosition());
                inputBuffer.get(externalData);

                final byte encoding = MessageUtils.getMessageEncoding(inputBuffer);
                if (ByteEncoding.isEncoded(encoding)) {
                    thisIsReadable = false;
                    thisIsWritable = false;
                }
                else {
                    thisIsReadable = true;
                    thisIsWritable = true;
                }
            }
            else {
                // If the message arrived over the wire, too much data may have been allocated
                final int newHeaderLength = getHeaderLength();
                final int inputMessageLength = MessageUtils.getMessageLength(inputBuffer);
                // The rebuilt message is exactly body length plus the new header length. For
                // example an input length of 120 with the body at 40 and new headers of 30 bytes
                // gives 80 + 30 = 110 bytes, with no spare capacity.
                final int newMessageLength = inputMessageLength - getDataPosition() + newHeaderLength;
                theByteBuffer = ByteBuffer.allocate(newMessageLength);
                // Making the extent equal to the message size means the first append doubles the
                // capacity, e.g. 110 grows to 220.
                theExtentSize = newMessageLength;

                MessageUtils.setMessageLength(theByteBuffer, newMessageLength);
                MessageUtils.setMessageType(theByteBuffer, type);
                final byte encoding = MessageUtils.getMessageEncoding(inputBuffer);
                MessageUtils.setMessageEncoding(theByteBuffer, encoding);
                theByteBuffer.position(MessageUtils.getStaticHeaderLength());

                // Headers are rewritten from the parsed list, not copied raw, so their length
                // matches getHeaderLength for this message.
                final List<String> headers = getAllHeaders();
                copyHeadersToBuffer(theByteBuffer, headers.toArray(EMPTY_STRING_ARRAY));

                // The input's position and limit are saved and restored around the bulk copy so
                // that the caller's buffer is left as it was.
                final int originalPosition = inputBuffer.position();
                final int originalLimit = inputBuffer.limit();
                inputBuffer.position(getDataPosition());
                inputBuffer.limit(inputMessageLength);
                theByteBuffer.put(inputBuffer);
                inputBuffer.position(originalPosition);
                inputBuffer.limit(originalLimit);
                theByteBuffer.position(newHeaderLength);

                // An encoded body cannot be read or appended to directly. The buffer is therefore
                // moved into the encoded slot and both flags are cleared, and the next read or
                // write decodes it on demand.
                if (ByteEncoding.isEncoded(encoding)) {
                    theEncodedByteBuffer = theByteBuffer;
                    theByteBuffer = null;
                    thisIsReadable = false;
                    thisIsWritable = false;
                }
                else {
                    thisIsReadable = true;
                    thisIsWritable = true;
                }
            }
        }
        catch (final Throwable ex) {
            throw new MessageException("Unable to parse message", ex);
        }
    }


    @SuppressWarnings("boxing")
    protected DataMessageImpl(ExternalMessage externalMessage) throws MessageException {
        // Builds a message from an ExternalMessage, whose data is treated as an unencoded body;
        // the encoding byte is written as 0.
        super(externalMessage.getMessageType(), externalMessage);

        recordFieldReader = new RecordsFieldsReader();

        thisHasRecords = false;
        thisHasBeenExtended = false;

        try {
            // Under USE_EXTERNAL_DATA_HACK the raw data array is kept by reference and no buffer
            // is built.
            if (DiffusionVM.USE_EXTERNAL_DATA_HACK) {
                externalData = externalMessage.getData();
            }
            else {
                externalData = null;
                final int headerLength = getHeaderLength();
                final int capacity =
                        MessageUtils.getStaticHeaderLength() + headerLength + externalMessage.getData().length;
                theExtentSize = capacity;
                theByteBuffer = ByteBuffer.allocate(capacity);

                MessageUtils.setMessageLength(theByteBuffer, capacity);
                MessageUtils.setMessageType(theByteBuffer, externalMessage.getMessageType());
                MessageUtils.setMessageEncoding(theByteBuffer, (byte) 0);
                theByteBuffer.position(MessageUtils.getStaticHeaderLength());

                final List<String> headers = getAllHeaders();
                copyHeadersToBuffer(theByteBuffer, headers.toArray(EMPTY_STRING_ARRAY));

                // After the body is copied the limit is set to the end of the written bytes, so
                // that limit keeps meaning "end of message" as it does in the other constructors.
                theByteBuffer.put(externalMessage.getData());
                theByteBuffer.limit(theByteBuffer.position());
                theByteBuffer.position(headerLength);
            }

            // The charset is set to UTF-8 for this message, whatever the configured default is.
            setCharset("UTF-8");

            thisIsReadable = true;
            thisIsWritable = true;
        }
        catch (final Throwable ex) {
            throw new MessageException("Unable to parse message", ex);
        }
    }


    @Override
    public final void setMessageType(byte singleByte) {
        // The type byte is written into every buffer that exists, so that the plain and encoded
        // forms carry the same type when either is sent.
        super.setMessageType(singleByte);

        if (theByteBuffer != null) {
            MessageUtils.setMessageType(theByteBuffer, singleByte);
        }
        if (theEncodedByteBuffer != null) {
            MessageUtils.setMessageType(theEncodedByteBuffer, singleByte);
        }
    }


    /**
     * This will copy the message content of another message to this message and retain
     * the headers from this message.
     *
     * @param aMessage
     * @throws MessageException
     */
    protected final void setBodyFromMessage(DataMessageImpl aMessage) throws MessageException {
        // Each of the other message's buffers that exists is merged with a copy of this message's
        // header bytes, and a buffer missing in the other message is cleared here too. The flags
        // are then recomputed. Writable needs a plain buffer with no encoded twin; readable needs
        // only the plain buffer. Any failure, including a null argument, is reported as a
        // MessageException.
        try {
            // The headers are captured before either buffer is replaced, because
            // getHeadersAsBuffer reads from the current buffers.
            final ByteBuffer headerBuffer = getHeadersAsBuffer();
            final int messageHeaderLength = aMessage.getHeaderLength();

            ByteBuffer mergedBuffer;
            if (aMessage.theByteBuffer != null) {
                mergedBuffer = copyFromBuffer(headerBuffer, aMessage.theByteBuffer, messageHeaderLength);
                theByteBuffer = mergedBuffer;
            }
            else {
                theByteBuffer = null;
            }

            if (aMessage.theEncodedByteBuffer != null) {
                mergedBuffer = copyFromBuffer(headerBuffer, aMessage.theEncodedByteBuffer, messageHeaderLength);
                theEncodedByteBuffer = mergedBuffer;
            }
            else {
                theEncodedByteBuffer = null;
            }
            if (theByteBuffer != null && theEncodedByteBuffer == null) {
                thisIsWritable = true;
            }
            else {
                thisIsWritable = false;
            }
            if (theByteBuffer != null) {
                thisIsReadable = true;
            }
            else {
                thisIsReadable = false;
            }
        }
        catch (final Throwable ex) {
            throw new MessageException("Failed to set message body from another message", ex);
        }
    }


    /**
     * Copies the first getHeaderLength bytes (static header plus user headers) with absolute gets,
     * so that the source buffer's position and limit are unchanged. The plain buffer is used if
     * present, else the encoded one; with neither, this fails with a NullPointerException.
     */
    private ByteBuffer getHeadersAsBuffer() {
        final int headerLength = getHeaderLength();
        final ByteBuffer headerBuffer = ByteBuffer.allocate(headerLength);

        ByteBuffer sourceBuffer;
        if (theByteBuffer != null) {
            sourceBuffer = theByteBuffer;
        }
        else {
            sourceBuffer = theEncodedByteBuffer;
        }
        for (int index = 0; index < headerLength; index++) {
            headerBuffer.put(index, sourceBuffer.get(index));
        }

        return headerBuffer;
    }


    /**
     * The merged size is this header length plus the other message's body length (its limit less
     * its header length). For example a 20-byte header with a source limit of 70 and a source
     * header of 30 gives 20 + 40 = 60 bytes. The result is positioned at the body start.
     */
    private ByteBuffer copyFromBuffer(ByteBuffer headerBuffer, ByteBuffer inputBuffer, int messageHeaderLength) throws MessageException {
        headerBuffer.rewind();
        final int headerLength = headerBuffer.remaining();
        final ByteBuffer mergedBuffer = ByteBuffer.allocate(headerLength + (inputBuffer.limit() - messageHeaderLength));
        mergedBuffer.put(headerBuffer);
        MessageUtils.copyMessageBody(inputBuffer, messageHeaderLength, mergedBuffer, headerLength);
        mergedBuffer.position(headerLength);

        return mergedBuffer;
    }


    @Override
    public final boolean isDataMessage() {
        return true;
    }


    @Override
    public final String getCharset() {
        return theCharset;
    }


    /**
     * Lets callers tell whether appends have outgrown the initial allocation.
     */
    public final boolean hasBeenExtended() {
        return thisHasBeenExtended;
    }


    @Override
    public final void setCharset(String charset) throws MessageException {
        // Charset.forName throws for an unknown or malformed name, or a null one. That is turned
        // into a MessageException, so an invalid name is rejected before it can fail later inside
        // getBytes.
        try {
            Charset.forName(charset);
        }
        catch (final Throwable ex) {
            throw new MessageException("Invalid character set", ex);
        }

        theCharset = charset;
    }


    @Override
    public final Encoding getEncoding() {
        // With only the encoded buffer present, its header byte holds the encoded form, which
        // ByteEncoding.decodedEncoding maps back to the encoding that was requested. The plain
        // buffer holds the requested value directly.
        byte byteValue;
        if (theByteBuffer == null) {
            byteValue = ByteEncoding.decodedEncoding(MessageUtils.getMessageEncoding(theEncodedByteBuffer));
        }
        else {
            byteValue = MessageUtils.getMessageEncoding(theByteBuffer);
        }
        return Encoding.parse(byteValue);
    }


    /**
     * Only records the wanted encoding in the plain header; no encoding work happens until
     * getBufferForWriting. A null argument is ignored and an unchanged value returns early. If an
     * encoded buffer exists it is first decoded and dropped, when the message is not already
     * writable, so the new value is not shadowed by stale encoded bytes.
     */
    @Override
    public final void setEncoding(Encoding encoding) throws MessageException {
        if (encoding != null) {
            if (getEncoding() == encoding) {
                return;
            }

            if (theEncodedByteBuffer != null) {
                prepareForWriting();
            }

            MessageUtils.setMessageEncoding(theByteBuffer, encoding.byteValue());
        }
    }


    /**
     * Gate for every mutation. A locked message always refuses. Otherwise the message is decoded
     * with the encoded copy discarded, because appending to the plain buffer would make any
     * encoded copy stale.
     */
    private void prepareForWriting() throws MessageException {
        if (isLocked()) {
            throw new MessageException("Message is locked");
        }

        if (!thisIsWritable) {
            decode(false);

            thisIsWritable = true;
        }
    }


    @Override
    public final void put(byte aByte) throws MessageException {
        prepareForWriting();
        putByte(aByte);
    }


    /**
     * Appends one byte at the current limit. Raising the limit past the capacity throws
     * IllegalArgumentException, which triggers one growth step before retrying. The position is
     * then moved to the old limit so the byte lands after existing data.
     */
    private void putByte(byte aByte) throws MessageException {
        final int p = theByteBuffer.limit();
        try {
            theByteBuffer.limit(p + 1);
        }
        catch (final IllegalArgumentException ex) {
            extendByteBuffer(1);
            theByteBuffer.limit(p + 1);
        }
        catch (final Throwable ex) {
            throw new MessageException(theByteBuffer + " Full", ex);
        }
        theByteBuffer.position(p);
        theByteBuffer.put(aByte);
    }


    @Override
    public final void put(byte[] data) throws MessageException {
        // A null array is ignored without checking the lock or decoding.
        if (data != null) {
            prepareForWriting();
            putBytes(data);
        }
    }


    /**
     * New capacity is the old one plus the larger of the request and the extent size. For example
     * a capacity of 100 with an extent of 50 grows to 150 for a one-byte write, but to 180 for an
     * 80-byte write. Non-fragmented messages are capped at the VM maximum message size; if the cap
     * leaves no room beyond the current capacity the write fails.
     */
    private void extendByteBuffer(int minimumExtent) throws MessageException {
        final long startTime = System.currentTimeMillis();
        final int originalCapacity = theByteBuffer.capacity();
        final int extent = Math.max(minimumExtent, theExtentSize);
        int extendedSize = originalCapacity + extent;

        if (!isFragmented()) {
            // Do not allow non-fragmented messages to be of infinite size
            final int maxMessageSize = DiffusionVM.INSTANCE.getMaximumMessageSize();
            if (extendedSize > maxMessageSize) {
                extendedSize = maxMessageSize;
                if (extendedSize <= originalCapacity) {
                    throw new MessageException("Unable to extend message beyond max message size");
                }
            }
        }

        final ByteBuffer tmpBuffer = ByteBuffer.allocate(extendedSize);
        final int p = theByteBuffer.position();
        final int l = theByteBuffer.limit();

        // The whole old buffer up to its limit is copied from index 0, including headers, and the
        // old position and limit are reapplied to the copy.
        theByteBuffer.rewind();
        tmpBuffer.put(theByteBuffer);
        tmpBuffer.position(p);
        tmpBuffer.limit(l);

        theByteBuffer = tmpBuffer;
        thisHasBeenExtended = true;

        // Only non-fragmented growth is logged, and only at debug level.
        if (!isFragmented() && LOG.isDebugEnabled()) {
            LOG.debug("Message {} has been extended from {} to {} taking {}ms", toString(false), Integer.valueOf(originalCapacity), Integer.valueOf(theByteBuffer.capacity()),
                    Long.valueOf(System.currentTimeMillis() - startTime));
        }
    }


    /**
     * Same append pattern as putByte, but the growth step is at least the array length so that one
     * extension is enough for a large write.
     */
    private void putBytes(byte[] data) throws MessageException {
        final int p = theByteBuffer.limit();
        final int l = data.length;
        try {
            theByteBuffer.limit(p + l);
        }
        catch (final IllegalArgumentException ex) {
            extendByteBuffer(data.length);
            theByteBuffer.limit(p + l);
        }
        catch (final Throwable ex) {
            throw new MessageException("Failed to put " + l + " bytes into " + theByteBuffer, ex);
        }
        theByteBuffer.position(p);
        theByteBuffer.put(data);
    }


    @Override
    public final void put(ByteBuffer aBuffer) throws MessageException {
        // Appends the remaining bytes of the given buffer, from its position to its limit, and
        // advances its position to its limit. A null buffer is ignored.
        if (aBuffer == null) {
            return;
        }

        prepareForWriting();
        final int p = theByteBuffer.limit();
        final int l = aBuffer.remaining();
        try {
            theByteBuffer.limit(p + l);
        }
        catch (final IllegalArgumentException ex) {
            extendByteBuffer(l);
            theByteBuffer.limit(p + l);
        }
        catch (final Throwable ex) {
            throw new MessageException("Unable to put contents of buffer " + aBuffer + " into message", ex);
        }

        theByteBuffer.position(p);
        theByteBuffer.put(aBuffer);
    }


    @Override
    public final void put(String... data) throws MessageException {
        // Each string is encoded with the message charset and appended with no delimiter between
        // them; null elements are skipped.
        if (data != null) {
            prepareForWriting();

            for (final String element : data) {
                putString(element);
            }
        }
    }


    @Override
    public final void put(DataMessage aMessage) throws MessageException {
        if (aMessage != null) {
            prepareForWriting();
            // Reads the other message through a read-only view positioned at its body start, so
            // the other message's own position is not moved. Only the body is copied and its
            // headers are left out. Any other DataMessage implementation fails the cast.
            final ByteBuffer messageBuffer = ((DataMessageImpl) aMessage).getBufferForReading();
            put(messageBuffer);
        }
    }


    /**
     * Null writes nothing. UnsupportedEncodingException from getBytes is rewrapped, though
     * setCharset already rejects unknown charsets.
     */
    private void putString(String data) throws MessageException {
        if (data != null) {
            try {
                putBytes(data.getBytes(getCharset()));
            }
            catch (final UnsupportedEncodingException ex) {
                throw new MessageException("Unable to encode characters as bytes", ex);
            }
        }
    }


    /**
     * Writes the strings as a new record. A null array is passed on and ignored there, but the
     * message is still decoded for writing first.
     */
    @Override
    public final void putRecord(String... data) throws MessageException {
        prepareForWriting();
        putFields(data, true);
    }


    @Override
    public final void putRecord(Collection<?> aList) throws MessageException {
        if (aList == null) {
            return;
        }

        prepareForWriting();
        putFields(aList, true);
    }


    @Override
    public final void putRecord(byte[]... data) throws MessageException {
        prepareForWriting();
        putFields(data, true);
    }


    @Override
    public final void putRecords(Record... data) throws MessageException {
        if (data != null) {
            prepareForWriting();
            for (final Record element : data) {
                if (element != null) {
                    putFields(element.getFields().toArray(EMPTY_STRING_ARRAY), true);
                }
                else {
                    putFields(EMPTY_STRING_ARRAY, true);
                }
            }
        }

    }


    @Override
    public final void putRecords(Collection<Record> aList) throws MessageException {
        if (aList != null) {
            // Converted to an array so records are written in iteration order by the array
            // overload.
            putRecords(aList.toArray(new Record[0]));
        }
    }


    @Override
    public final void putFields(String... data) throws MessageException {
        prepareForWriting();
        putFields(data, false);
    }


    @Override
    public final void putFields(Collection<?> aList) throws MessageException {
        if (aList == null) {
            return;
        }

        prepareForWriting();
        putFields(aList, false);
    }


    // Byte 1 delimits records, byte 2 delimits fields
    private void putFields(String[] data, boolean isRecord) throws MessageException {
        if (data == null) {
            return;
        }

        final int l = theByteBuffer.limit();
        final int p = theByteBuffer.position();
        try {
            if (isRecord) {
                if (thisHasRecords || l > getHeaderLength()) {
                    putByte((byte) 1);
                }
            }
            else {
                // Reads the last written byte by absolute index. On an empty body this is the last
                // header byte, which decides whether a leading field delimiter is written.
                final byte lastByte = theByteBuffer.get(l - 1);
                if (lastByte != 1) {
                    putByte((byte) 2);
                }
            }

            boolean delimit = false;

            // Elements after the first get a field delimiter. A null string writes no bytes but
            // still takes its slot, giving an empty field.
            for (final String element : data) {
                if (delimit) {
                    putByte((byte) 2);
                }
                else {
                    delimit = true;
                }
                putString(element);
            }

            if (isRecord) {
                thisHasRecords = true;
            }
        }
        catch (final MessageException ex) {
            theByteBuffer.limit(l).position(p);
            throw ex;
        }
    }


    /**
     * Same layout rules as the String array overload, with each element written through toString.
     * A null element becomes an empty field and is not skipped.
     */
    private void putFields(Collection<?> aList, boolean isRecord) throws MessageException {
        if (aList == null) {
            return;
        }

        final int l = theByteBuffer.limit();
        final int p = theByteBuffer.position();
        try {
            if (isRecord) {
                if (thisHasRecords || l > getHeaderLength()) {
                    putByte((byte) 1);
                }
            }
            else {
                final byte lastByte = theByteBuffer.get(l - 1);
                if (lastByte != 1) {
                    putByte((byte) 2);
                }
            }

            boolean delimit = false;

            for (final Object element : aList) {
                if (delimit) {
                    putByte((byte) 2);
                }
                else {
                    delimit = true;
                }
                if (element != null) {
                    putString(element.toString());
                }
            }

            if (isRecord) {
                thisHasRecords = true;
            }
        }
        catch (final MessageException ex) {
            theByteBuffer.limit(l).position(p);
            throw ex;
        }
    }


    @Override
    public final void putFields(byte[]... data) throws MessageException {
        prepareForWriting();
        putFields(data, false);
    }


    /**
     * Same layout rules as the String array overload, but raw bytes are written through the public
     * put(byte[]), which checks writability again. A null element adds no bytes, giving an empty
     * field.
     */
    private void putFields(byte[][] data, boolean isRecord) throws MessageException {
        if (data == null) {
            return;
        }

        final int l = theByteBuffer.limit();
        final int p = theByteBuffer.position();
        try {
            if (isRecord) {
                if (thisHasRecords || l > getHeaderLength()) {
                    putByte((byte) 1);
                }
            }
            else {
                final byte lastByte = theByteBuffer.get(l - 1);
                if (lastByte != 1) {
                    putByte((byte) 2);
                }
            }
            boolean delimit = false;

            for (final byte[] element : data) {
                if (delimit) {
                    putByte((byte) 2);
                }
                else {
                    delimit = true;
                }
                put(element);
            }

            if (isRecord) {
                thisHasRecords = true;
            }
        }
        catch (final MessageException ex) {
            theByteBuffer.limit(l).position(p);
            throw ex;
        }
    }


    @Override
    public final void rewind() throws MessageException {
        if (!thisIsReadable) {
            prepareForReading();
        }
        recordFieldReader.reset();
        theByteBuffer.position(getHeaderLength());
    }


    /**
     * Position is absolute within the whole buffer, headers included, not an offset into the body.
     */
    public final int bufferPosition() throws MessageException {
        if (!thisIsReadable) {
            prepareForReading();
        }
        return theByteBuffer.position();
    }


    /**
     * Accepts any absolute position up to the limit; nothing keeps it out of the header area.
     */
    public final void bufferPosition(int newPosition) throws MessageException {
        if (!thisIsReadable) {
            prepareForReading();
        }
        theByteBuffer.position(newPosition);
    }


    /**
     * Decodes while keeping the encoded copy, so a message can be read and still be sent in its
     * encoded form.
     */
    protected void prepareForReading() throws MessageException {
        decode(true);
        thisIsReadable = true;
    }


    @Override
    public final byte[] asBytes() throws MessageException {
        // Copies the whole body, from the header end to the limit, into a new array. The caller's
        // read position is restored in the finally block even if the copy fails.
        final int currentPosition = bufferPosition();

        try {
            final byte[] allBytes = new byte[theByteBuffer.limit() - getHeaderLength()];
            rewind();
            theByteBuffer.get(allBytes);

            return allBytes;
        }
        finally {
            bufferPosition(currentPosition);
        }
    }


    @Override
    public final ByteBuffer asByteBuffer() throws MessageException {
        // Copies the body into a new heap buffer. The returned buffer is left positioned after the
        // copied bytes, with no flip, and the message's own read position is restored.
        final int currentPosition = bufferPosition();
        try {
            rewind();
            ByteBuffer tmpBuffer = ByteBuffer.allocate(theByteBuffer.remaining());
            tmpBuffer.put(theByteBuffer);
            return tmpBuffer;
        }
        finally {
            bufferPosition(currentPosition);
        }
    }


    @Override
    public final String asString() throws MessageException {
        try {
            // Decodes the full body bytes with the message charset, not from the current read
            // position.
            return new String(asBytes(), getCharset());
        }
        catch (final MessageException ex) {
            throw ex;
        }
        catch (final Throwable ex) {
            throw new MessageException("Unable to encode bytes as characters", ex);
        }
    }


    @Override
    public final List<String> asFields() throws MessageException {
        // Reads every field from the start of the body, treating record delimiters as field breaks
        // as the reader does, and then restores the caller's position.
        final List<String> fields = new ArrayList<>();
        final int currentPosition = bufferPosition();
        try {
            rewind();
            while (hasRemaining()) {
                fields.add(nextField());
            }
        }
        finally {
            bufferPosition(currentPosition);
        }

        return fields;
    }


    @Override
    public final List<Record> asRecords() throws MessageException {
        // With no metadata the reader builds each record without an MRecord.
        return asRecords(null);
    }


    @Override
    public final List<Record> asRecords(MRecord mrecord) throws MessageException {
        // Reads all records from the body start and then restores the caller's position, so it can
        // be used in the middle of a read.
        final List<Record> records = new ArrayList<>();
        final int currentPosition = bufferPosition();
        try {
            rewind();
            while (hasRemaining()) {
                records.add(nextRecord(mrecord));
            }
        }
        finally {
            bufferPosition(currentPosition);
        }

        return records;
    }


    @Override
    public final byte nextByte() throws MessageException {
        if (!thisIsReadable) {
            prepareForReading();
        }
        return nextByte(theByteBuffer);
    }


    final byte nextByte(ByteBuffer buffer) throws MessageException {
        try {
            return buffer.get();
        }
        catch (final Throwable ex) {
            throw new MessageException("Failed to read next byte from data buffer", ex);
        }
    }


    @Override
    public final void nextBytes(byte[] aByteArray) throws MessageException {
        if (!thisIsReadable) {
            prepareForReading();
        }
        nextBytes(theByteBuffer, aByteArray);
    }


    /**
     * Fills the whole array or fails. If fewer bytes remain than the array length, ByteBuffer.get
     * throws and nothing is read, because the bulk get moves the position only on success.
     */
    final void nextBytes(ByteBuffer buffer, byte[] aByteArray) throws MessageException {
        if (aByteArray == null) {
            return;
        }

        try {
            buffer.get(aByteArray);
        }
        catch (final Throwable ex) {
            throw new MessageException("Failed to read bytes from data buffer", ex);
        }
    }


    @Override
    public final String nextField() throws MessageException {
        if (!thisIsReadable) {
            prepareForReading();
        }
        // The header length is passed so the reader can tell where the body begins.
        return recordFieldReader.nextField(theByteBuffer, getCharset(), getHeaderLength());
    }


    @Override
    public final Record nextRecord() throws MessageException {
        return nextRecord(null);
    }


    @Override
    public final Record nextRecord(MRecord mrecord) throws MessageException {
        if (!thisIsReadable) {
            prepareForReading();
        }
        // The optional MRecord is handed to the reader, which shapes the returned record from it.
        return recordFieldReader.nextRecord(theByteBuffer, mrecord, getCharset(), getHeaderLength());
    }


    @Override
    public final boolean hasRemaining() throws MessageException {
        return remaining() > 0;
    }


    @Override
    public final int remaining() throws MessageException {
        // Counts bytes from the read position to the end of the body.
        if (!thisIsReadable) {
            prepareForReading();
        }
        return theByteBuffer.limit() - theByteBuffer.position();
    }


    @Override
    public final int size() {
        if (theEncodedByteBuffer != null) {
            return theEncodedByteBuffer.limit();
        }
        return theByteBuffer.limit();
    }


    @Override
    public final int capacity() {
        if (theByteBuffer != null) {
            return theByteBuffer.capacity();
        }
        return theEncodedByteBuffer.capacity();
    }


    @Override
    public final int length() throws MessageException {
        if (!thisIsReadable) {
            prepareForReading();
        }
        return theByteBuffer.limit() - getHeaderLength();
    }


    @Override
    public final int available() throws MessageException {
        // Space left before the next append forces growth. A locked message reports 0 rather than
        // throwing, and an encoded message is decoded and its encoded copy dropped.
        if (isLocked()) {
            return 0;
        }
        if (!thisIsWritable) {
            prepareForWriting();
        }
        return theByteBuffer.capacity() - theByteBuffer.limit();
    }


    @Override
    protected final void setFixedHeaders(String... fixedHeaders) throws MessageException {
        if (fixedHeaders == null) {
            return;
        }

        super.setFixedHeaders(fixedHeaders);
        final int messageLength = getHeaderLength();
        theByteBuffer.position(MessageUtils.getStaticHeaderLength());
        try {
            theByteBuffer.limit(messageLength);
            MessageUtils.setMessageLength(theByteBuffer, messageLength);
        }
        catch (final Throwable ex) {
            throw new MessageException(theByteBuffer + " is too small for Message headers of size " + messageLength, ex);
        }

        copyHeadersToBuffer(theByteBuffer, fixedHeaders);
    }


    // Headers are separated by byte 2 and terminated by byte 1
    private void copyHeadersToBuffer(ByteBuffer buffer, String... headers) {
        byte[] headerBytes;

        boolean delimit = false;
        for (final String header : headers) {
            if (delimit) {
                buffer.put((byte) 2);
            }
            else {
                delimit = true;
            }

            try {
                headerBytes = header.getBytes("UTF-8");
            }
            catch (final Throwable ex) {
                headerBytes = header.getBytes();
            }

            buffer.put(headerBytes);
        }

        buffer.put((byte) 1);
    }


    @Override
    public final void setHeaders(List<String> newHeaders) throws MessageException {
        // Null or empty lists are ignored. Otherwise headers can only be added while the body is
        // empty, since the body would have to move.
        if (newHeaders == null || newHeaders.size() == 0) {
            return;
        }

        prepareForWriting();

        // Compared against the header length before the superclass updates it, so that any body
        // byte is detected.
        int messageLength = theByteBuffer.limit();
        final int headerLength = getHeaderLength();
        if (messageLength > headerLength) {
            throw new MessageException("Headers can not be set as message already has data");
        }

        super.setHeaders(newHeaders);
        messageLength = getHeaderLength();
        try {
            theByteBuffer.limit(messageLength);
            MessageUtils.setMessageLength(theByteBuffer, messageLength);
        }
        catch (final Throwable ex) {
            throw new MessageException(theByteBuffer + " is too small for Message headers of size " + messageLength, ex);
        }

        final int staticHeaderLength = MessageUtils.getStaticHeaderLength();
        // When user headers already exist, their trailing byte 1 is turned into a field separator
        // and writing continues after it. For example existing "ab" stored as a b 1, followed by
        // setHeaders(["c"]), gives a b 2 c 1. With no user headers, writing starts at the static
        // header end.
        if (headerLength > staticHeaderLength) {
            theByteBuffer.put(headerLength - 1, (byte) 2);
            theByteBuffer.position(headerLength);
        }
        else {
            theByteBuffer.position(staticHeaderLength);
        }

        byte[] headerBytes;

        boolean delimit = false;
        for (final String header : newHeaders) {
            if (delimit) {
                theByteBuffer.put((byte) 2);
            }
            else {
                delimit = true;
            }
            // A null header still gets its separator and becomes an empty header.
            if (header != null) {
                try {
                    headerBytes = header.getBytes("UTF-8");
                }
                catch (final Throwable ex) {
                    headerBytes = header.getBytes();
                }

                theByteBuffer.put(headerBytes);
            }
        }

        theByteBuffer.put((byte) 1);
    }


    /**
     * @see com.dortaria.diffusion.message.MessageImpl#addFixedHeader(java.lang.String)
     */
    @Override
    final void addFixedHeader(String aString) throws MessageException {
        // Appends one fixed header using the same terminator-to-separator step as setHeaders. It
        // is refused once the body has data or once user headers exist.
        prepareForWriting();

        int messageLength = theByteBuffer.limit();
        final int headerLength = getHeaderLength();
        if (messageLength > headerLength) {
            throw new MessageException("Message already has data");
        }

        if (hasUserHeaders()) {
            throw new MessageException("Message already has headers");
        }

        super.addFixedHeader(aString);
        messageLength = getHeaderLength();
        // Here the failure message does not carry the original exception.
        try {
            theByteBuffer.limit(messageLength);
            MessageUtils.setMessageLength(theByteBuffer, messageLength);
        }
        catch (final Throwable ex) {
            throw new MessageException(theByteBuffer + " can not accomodate headers of size " + messageLength);
        }

        final int staticHeaderLength = MessageUtils.getStaticHeaderLength();
        if (headerLength > staticHeaderLength) {
            theByteBuffer.put(headerLength - 1, (byte) 2);
            theByteBuffer.position(headerLength);
        }
        else {
            theByteBuffer.position(staticHeaderLength);
        }

        byte[] headerBytes;
        try {
            headerBytes = aString.getBytes("UTF-8");
        }
        catch (final Throwable ex) {
            headerBytes = aString.getBytes();
        }

        theByteBuffer.put(headerBytes);
        theByteBuffer.put((byte) 1);
    }


    @Override
    public final ByteBuffer getBufferForWriting(ConnectionCapabilities capabilities) throws MessageException {
        assert isLocked();

        ByteBuffer writeBuffer = null;

        if (theEncodedByteBuffer != null) {
            final byte messageEncoding = MessageUtils.getMessageEncoding(theEncodedByteBuffer);
            if (ByteEncoding.isCompatibleWith(messageEncoding, capabilities)) {
                writeBuffer = theEncodedByteBuffer;
            }
            else {
                // Decoding is necessary
                if (theByteBuffer == null) {
                    decode(true);
                }
                writeBuffer = theByteBuffer;
            }
        }
        else {
            // No encoded data buffer available

            final byte requestedEncoding = MessageUtils.getMessageEncoding(theByteBuffer);
            if (ByteEncoding.isEncodingNeeded(requestedEncoding)) {
                final byte encoding = ByteEncoding.encodedEncoding(requestedEncoding);

                if (ByteEncoding.isCompatibleWith(encoding, capabilities)) {
                    if (encode()) {
                        // We use the encoded buffer if we successfully encoded the data
                        writeBuffer = theEncodedByteBuffer;
                    }
                }
            }

            if (writeBuffer == null) {
                writeBuffer = theByteBuffer;
            }
        }

        // Need to ensure that the message length field is correct
        MessageUtils.setMessageLength(writeBuffer, writeBuffer.limit());
        // The length field is refreshed from the chosen buffer's limit and the position is rewound
        // to 0, so the static header and the headers go out with the body.
        writeBuffer.rewind();
        return writeBuffer;
    }


    /**
     * Always calls prepareForReading, which also refreshes the length field. The returned view
     * shares the bytes but has its own position, set to the body start, and cannot be written
     * through.
     */
    ByteBuffer getBufferForReading() throws MessageException {
        prepareForReading();

        final ByteBuffer readOnlyBuffer = theByteBuffer.asReadOnlyBuffer();
        readOnlyBuffer.position(getHeaderLength());

        return readOnlyBuffer;
    }


    /**
     * Attempt to encode the buffer and return true if encoding was successful and false otherwise
     *
     * @return true if the buffer was encoded
     * @throws MessageException
     */
    public final boolean encode() throws MessageException {
        // An existing encoded buffer counts as success, so encoding happens at most once.
        if (theEncodedByteBuffer != null) {
            return true;
        }

        // A successful encode clears writability, so the next write decodes again and drops this
        // copy rather than leave it stale.
        theEncodedByteBuffer = MessageEncoding.encode(theByteBuffer, getHeaderLength());
        if (theEncodedByteBuffer != null) {
            thisIsWritable = false;
            return true;
        }

        // When encoding does not yield a buffer, the header is reset to NONE so later sends go out
        // plain without trying again.
        MessageUtils.setMessageEncoding(theByteBuffer, Encoding.NONE.byteValue());
        return false;
    }


    /**
     * Decodes the encoded buffer if no plain buffer exists yet.
     *
     * @param keepEncoded whether the encoded buffer is retained
     */
    public void decode(boolean keepEncoded) throws MessageException {
        // Under USE_EXTERNAL_DATA_HACK no buffers are kept, so decoding does nothing.
        if (DiffusionVM.USE_EXTERNAL_DATA_HACK) {
            return;
        }

        // If a writable buffer exists only its length is brought up to date, and the encoded
        // buffer is dropped unless it is to be kept
        if (theByteBuffer != null) {
            MessageUtils.setMessageLength(theByteBuffer, theByteBuffer.limit());
            if (!keepEncoded) {
                theEncodedByteBuffer = null;
            }
            return;
        }
        else if (theEncodedByteBuffer == null) {
            // Having neither buffer means there is nothing to read or write.
            throw new MessageException("No encoded buffer to decode");
        }

        theByteBuffer = MessageEncoding.decode(theEncodedByteBuffer, getHeaderLength());
        thisIsReadable = true;

        // Dropping the encoded copy is what makes the message writable again; keeping it leaves
        // writability unchanged.
        if (!keepEncoded) {
            theEncodedByteBuffer = null;
            thisIsWritable = true;
        }
    }


    @Override
    public final MessageReader getReader() throws MessageException {
        // Each call returns a new reader over this message.
        return new MessageReaderImpl(this);
    }


    @Override
    public final InputStream getInputStream() {
        // A new stream over this message is returned each time.
        return new DataMessageInputStream(this);
    }


    @Override
    public final OutputStream getOutputStream() {
        // A new output stream over this message is returned each time.
        return new DataMessageOutputStream(this);
    }


    /**
     * Writes the object with Java serialization through the message output stream. close flushes
     * the serialized bytes into the message; on failure the stream is closed quietly and the error
     * wrapped.
     */
    @Override
    public final void putObject(Object object) throws MessageException {
        ObjectOutputStream oos = null;

        try {
            oos = new ObjectOutputStream(getOutputStream());
            oos.writeObject(object);
            oos.close();
        }
        catch (final Throwable ex) {
            IOUtils.close(oos);
            throw new MessageException("Unable to serialize object to Message", ex);
        }
    }


    @Override
    public final Object nextObject() throws MessageException {
        ObjectInputStream ois = null;

        try {
            ois = new ObjectInputStream(getInputStream());
            final Object obj = ois.readObject();
            ois.close();

            return obj;
        }
        catch (final Throwable ex) {
            IOUtils.close(ois);
            throw new MessageException("Unable to deserialize Message content to an object", ex);
        }
    }


    @Override
    public String toString(boolean debug) {
        final byte messageType = getMessageType();
        if (!thisIsReadable) {
            try {
                prepareForReading();
            }
            catch (final Exception ex) {
                // ignore
            }
        }

        ByteBuffer messageBuffer = null;
        if (theByteBuffer != null) {
            messageBuffer = theByteBuffer;
        }

        ByteBuffer encodedMessageBuffer = null;
        if (theEncodedByteBuffer != null) {
            encodedMessageBuffer = theEncodedByteBuffer;
        }

        if (messageBuffer == null) {
            messageBuffer = encodedMessageBuffer;
        }

        if (messageBuffer == null) {
            return "null";
        }

        final StringBuilder sb = new StringBuilder(100);
        sb.append("Length=");
        if (encodedMessageBuffer == null) {
            sb.append(messageBuffer.limit());
        }
        else {
            sb.append(encodedMessageBuffer.limit());
        }

        sb.append(" Type=");
        sb.append(MessageTypes.getMessageTypeName(messageType));

        if (encodedMessageBuffer != null) {
            sb.append(" Encoding=");
            sb.append(ByteEncoding.getEncodingName(MessageUtils.getMessageEncoding(encodedMessageBuffer)));
        }
        sb.append(" ");

        if (hasHeaders()) {
            sb.append("[");
            headersToString(sb, debug);
            sb.append("]");
        }

        if (debug) {
            // In debug mode the body is dumped byte by byte, with bytes 1, 2 and 3 shown as tags
            // and other bytes cast straight to char.
            for (int index = getHeaderLength(); index < messageBuffer.limit(); index++) {
                final byte aByte = messageBuffer.get(index);
                if (aByte == 1) {
                    sb.append("<RD>");
                }
                else if (aByte == 2) {
                    sb.append("<FD>");
                }
                else if (aByte == 3) {
                    sb.append("<EF>");
                }
                else {
                    sb.append((char) aByte);
                }
            }
        }

        return sb.toString();
    }


    /**
     * Set only by the constructors under USE_EXTERNAL_DATA_HACK; otherwise it is null.
     */
    public byte[] getExternalData() {
        return externalData;
    }
}
