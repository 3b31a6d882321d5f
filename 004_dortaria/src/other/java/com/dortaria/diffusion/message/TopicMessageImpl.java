package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.message.DataMessage;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.InternalTopicMessage;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.MessageReader;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.encoding.MessageCodecs;
import com.dortaria.diffusion.utils.io.IOUtils;
import com.dortaria.diffusion.utils.utf8.CharsetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TopicMessageImpl extends InternalMessageImpl
    implements InternalTopicMessage {

    public static final boolean isInternalTopicMessage(
        final InternalMessage m) {
        return (m instanceof TopicMessageImpl);
    }

    private static final Logger LOG = LoggerFactory
        .getLogger(TopicMessageImpl.class);
    private static final String DEFAULT_CHARSET = ConfigManager.getConfig()
        .getCharset();
    @GuardedBy("TopicMessageImpl.class")
    private static int theLastAckNumber = 0;

    public synchronized static String nextAckId() {
        theLastAckNumber++;
        return Integer.toString(theLastAckNumber, 36);
    }

    /**
     * Placeholder for an encoding failure. Once an attempt to encode the body
     * has failed this is stored, and no other attempt is made to encode it.
     */
    private static IBytes ENCODING_FAILED = new ArrayIBytes(new byte[0]);

    private volatile byte theMessageType;
    private final String theTopicName;
    private final int theTopicId;
    // todo make charset final
    private String theCharset = DEFAULT_CHARSET;
    private volatile byte[] serialisedHeaders;
    private volatile ByteBuffer body;
    private volatile IBytes encodedBody;
    private volatile MessageEncoding desiredEncoding;
    private boolean thisHasRecords = false;
    private RecordsFieldsReader theRecordFieldReader;
    private long theAckTimeout = -1L;

    private String thePendingAckId = null;

    /**
     * Create a message of the specified type to be sent on the specified topic.
     */
    protected TopicMessageImpl(final byte type,
        final int capacity,
        final String topicName,
        final int topicId,
        final String ... fixedHeaders) {
        super(fixedHeaders);
        theTopicName = topicName;
        theMessageType = type;
        desiredEncoding = MessageEncoding.NO_ENCODING;
        theTopicId = topicId;
        updateSerialisedHeaders();
        body = ByteBuffer.allocate(capacity);
        body.limit(0);
    }

    /**
     * Create a message from a source message, to be sent on the specified
     * topic.
     */
    protected TopicMessageImpl(final byte type,
        final TopicMessageImpl source,
        final List<String> additionalUserHeaders,
        final String ... fixedHeaders) {
        super(fixedHeaders);
        theMessageType = type;
        theTopicName = source.getTopicName();
        theTopicId = source.getTopicId();
        desiredEncoding = source.desiredEncoding;
        body = source.body;
        if (!additionalUserHeaders.isEmpty()) {
            final List<String> headers =
                new ArrayList<>(source.getHeaders());
            headers.addAll(additionalUserHeaders);
            setUserHeaders(headers);
        } else {
            setUserHeaders(source.getHeaders());
        }
    }

    /**
     * Create a message from a source message, to be sent on the specified
     * topic.
     */
    protected TopicMessageImpl(final TopicMessageImpl source,
        final String topicName,
        final int topicId,
        final String topicHeader) {
        super(source, addAckIdIfRequred(source, topicHeader));
        this.theMessageType = source.theMessageType;
        this.theCharset = source.theCharset;
        this.theAckTimeout = source.theAckTimeout;
        this.desiredEncoding = source.desiredEncoding;
        this.body = source.body;
        theTopicName = topicName;
        theTopicId = topicId;
        updateSerialisedHeaders();
    }

    /**
     * If the source message requires an ack add an ackId to this one.
     */
    private static String[] addAckIdIfRequred(final TopicMessageImpl source,
        final String topicHeader) {
        if (source.isAckRequired()) {
            return new String[]{topicHeader, nextAckId()};
        } else {
            return new String[]{topicHeader};
        }
    }

    /**
     * Create a message from a buffer.
     *
     * @throws ParseMessageException
     */
    protected TopicMessageImpl(final byte messageType,
        final MessageEncoding encoding,
        final ByteBuffer buffer,
        final int fixedHeaderCount,
        final TopicAliasMap topicAliasMap)
        throws ParseMessageException {
        super(fixedHeaderCount, buffer);
        theMessageType = messageType;
        desiredEncoding = encoding;
        theTopicName = fixTopicName(topicAliasMap);
        theTopicId = -1;
        updateSerialisedHeaders();
        // copy the remaining bytes and decode them into the body
        final ByteBuffer bb = ByteBuffer.allocate(buffer.remaining());
        bb.put(buffer);
        bb.position(0);
        body = MessageCodecs.decode(encoding, bb);
    }

    /**
     * Create a message from headers and body
     *
     * @throws ParseMessageException
     */
    protected TopicMessageImpl(final byte messageType,
        final String[] headers,
        final byte[] data,
        final int fixedHeaderCount)
        throws ParseMessageException {
        super(fixedHeaderCount, checkHeaderCount(fixedHeaderCount, headers));
        theMessageType = messageType;
        desiredEncoding = MessageEncoding.NO_ENCODING;
        // Note: does not require alias map
        theTopicName = getFixedHeader(0);
        theTopicId = -1;
        updateSerialisedHeaders();
        // Copy the data rather than wrapping it
        final int initialSize = data.length;
        final ByteBuffer newBuffer = ByteBuffer.allocate(initialSize);
        newBuffer.put(data);
        newBuffer.limit(newBuffer.position());
        newBuffer.position(0);
        body = newBuffer;
        theCharset = CharsetUtils.UTF8.name();
    }

    /**
     * Determines the topic path of a message parsed from a buffer, using the
     * supplied topic alias map.
     *
     * @throws ParseMessageException
     */
    abstract String fixTopicName(TopicAliasMap topicAliasMap)
        throws ParseMessageException;

    private void updateSerialisedHeaders() {
        final byte[] headers =
            new byte[getHeaderLength()];
        putHeadersToBuffer(ByteBuffer.wrap(headers));
        serialisedHeaders = headers;
    }

    /**
     * @return the topic message type
     */
    @Override
    public final byte getMessageType() {
        return theMessageType;
    }

    /**
     * @return the topic id
     */
    @Override
    public final int getTopicId() {
        return theTopicId;
    }

    /**
     * @return true if this is a Delta
     */
    @Override
    public final boolean isDelta() {
        return this instanceof DeltaMessage;
    }

    /**
     * @return true if this is a TopicLoad
     */
    @Override
    public final boolean isTopicLoad() {
        return !(this instanceof DeltaMessage);
    }

    /**
     * @return true if this is a Fetch Reply
     */
    @Override
    public final boolean isFetchReply() {
        return this instanceof FetchReplyMessage;
    }

    /**
     * @return true if this is a Service Request Reply
     */
    @Override
    public boolean isServiceLoad() {
        return false;
    }

    /**
     * @return true if this is a Paged Load
     */
    @Override
    public boolean isPagedLoad() {
        return false;
    }

    /**
     * @return true if this is a TopicNotifyLoad
     */
    @Override
    public boolean isTopicNotifyLoad() {
        return false;
    }

    /**
     * @return true for any messages for a topic
     */
    @Override
    public final boolean isTopicMessage() {
        return true;
    }

    /**
     * @return the path of the topic that the message was sent on.
     */
    @Override
    public final String getTopicName() {
        return getTopicPath();
    }

    /**
     * @return the name of the topic that the message was distributed on.
     */
    @Override
    public final String getTopicPath() {
        return theTopicName;
    }

    /**
     * Returns whether or not this message is for the given topic, given a
     * pattern that may identify only part of the topic tree to check.
     *
     * @param topicPattern
     *            topic to check message for
     * @return whether the pattern matches the topic for the message
     */
    @Override
    public final boolean isFor(final String topicPattern) {
        try {
            return TopicSelector.parse(topicPattern).matches(getTopicName());
        } catch (final TopicInvalidException ex) {
            return false;
        }
    }

    /**
     * @return true if the message belongs to the supplied topicName
     */
    @Override
    public final boolean isForTopic(final String topicName) {
        return theTopicName.equals(topicName);
    }

    /**
     * @return true if message may be conflated, false if not
     */
    public boolean canConflate() {
        return false;
    }

    /**
     * @return the charcter encoding used for the message
     */
    @Override
    public final String getCharset() {
        return theCharset;
    }

    /**
     * Set the character encoding to use for the message.
     *
     * @param charset
     *            the character encoding to use.
     * @throws MessageException
     *             an invalid character encoding specified
     */
    @Override
    public final void setCharset(final String charset) throws MessageException {
        try {
            Charset.forName(charset);
        } catch (final IllegalArgumentException ex) {
            throw new MessageException("Invalid character set", ex);
        }
        theCharset = charset;
    }

    /**
     * Get the content encoding of the message buffer.
     *
     * @return the encoding type in use for the message.
     */
    @Override
    public final Encoding getEncoding() {
        switch (desiredEncoding) {
        case BASE64:
            return Encoding.BASE64;
        case XXTEA:
            return Encoding.ENCRYPT;
        case ZLIB:
            return Encoding.COMPRESS;
        default:
            return Encoding.NONE;
        }
    }

    /**
     * Sets the encoding type used during transmission to and from the server.
     *
     * @param encoding
     *            the new encoding type (defaults to ENCODING_NONE)
     * @throws MessageException
     */
    @Override
    public final void setEncoding(final Encoding encoding)
        throws MessageException {
        if (encoding != null && getEncoding() != encoding) {
            prepareForWriting();
            setEncodingInternal(encoding);
        }
    }

    /**
     * Sets the encoding without checking whether the message is locked.
     *
     * @param encoding
     *            the new encoding type
     */
    public final void setEncodingInternal(final Encoding encoding) {
        switch (encoding) {
        case BASE64:
            desiredEncoding = MessageEncoding.BASE64;
            break;
        case COMPRESS:
            desiredEncoding = MessageEncoding.ZLIB;
            break;
        case ENCRYPT:
            desiredEncoding = MessageEncoding.XXTEA;
            break;
        default:
            desiredEncoding = MessageEncoding.NO_ENCODING;
            break;
        }

    }

    /**
     * Indicate that the server must acknowledge receipt of this message. This
     * must be called before any body data is added to the message and cannot
     * be called on a message that already has user headers set.
     *
     * @return The acknowledgement id of this message.
     * @throws MessageException
     * @see #isAckRequired()
     */
    @Override
    public final String setAckRequired() throws MessageException {
        if (isAckRequired()) {
            throw new MessageException("ACK Required Already set");
        }
        final String ackId = nextAckId();
        prepareForWriting();
        if (length() > 0) {
            throw new MessageException("Message already has data");
        }
        if (hasUserHeaders()) {
            throw new MessageException("Message already has headers");
        }
        addFixedHeader(1, ackId);
        updateSerialisedHeaders();
        theMessageType = this instanceof DeltaMessage
            ? (byte) 31
            : (byte) 30;
        return ackId;
    }

    /**
     * Determine if this message is marked as requiring an
     * acknowledgement by the server.
     *
     * @return boolean
     * @see #setAckRequired()
     */
    @Override
    public final boolean isAckRequired() {
        final byte t = theMessageType;
        return t == 30 ||
               t == 31;
    }

    /**
     * Used to determine whether an acknowledgement is pending for this
     * message.
     *
     * @return boolean
     */
    @Override
    public final boolean isAckPending() {
        return thePendingAckId != null;
    }

    /**
     * @return the ack id to be returned by the server if this message is to be
     *         delivered.
     */
    public final String getPendingAckId() {
        return thePendingAckId;
    }

    /**
     * Set the pending ack id.
     */
    public final void setPendingAckId(final String ackId) {
        thePendingAckId = ackId;
    }

    /**
     * @return the ack id of this message if an ack is required, otherwise
     *         null.
     */
    @Override
    public final String getAckId() {
        if (isAckRequired()) {
            return getFixedHeader(1);
        }
        return null;
    }

    /**
     * Set the ACK timeout (milliseconds) for this message.
     *
     * @param timeout
     *            until the server must have acknowledged the message, or a
     *            timeout equal or less than zero to use the default ACK timeout
     */
    @Override
    public final void setAckTimeout(final long timeout) {
        if (timeout > 0) {
            theAckTimeout = timeout;
        } else {
            theAckTimeout = -1L;
        }
    }

    /**
     * @return the ACK timeout for this message (milliseconds) or -1 for the
     *         message to use the default ACK timeout.
     */
    @Override
    public final long getAckTimeout() {
        return theAckTimeout;
    }

    /**
     * @return a new TopicMessageImpl that is a duplicate of this one with its
     *         own copy of the body.
     */
    @Override
    public final TopicMessageImpl duplicate() {
        final TopicMessageImpl result = internalDuplicate();
        final ByteBuffer source = result.getBufferForReading();
        final ByteBuffer bb = ByteBuffer.allocate(source.remaining());
        bb.put(source);
        bb.position(0);
        result.body = bb;
        return result;
    }

    /**
     * Duplicates this message for distribution on a stream, needs to take its
     * topic id and topic name.
     *
     * @return a new TopicMessageImpl that is a virtually lightweight duplicate
     *         of this one. Only the body buffer is retained and since this is
     *         assumed basically immutable will be shared with other messages.
     */
    @Override
    public final TopicMessageImpl internalDuplicate() {
        return internalDuplicate(theTopicName, theTopicId);
    }

    /**
     * Abstract version of {@link #internalDuplicate()}.
     */
    @Override
    public abstract TopicMessageImpl internalDuplicate(
        String topicName,
        int topicId);

    @Override
    protected final String fixedHeaderToString(
        final int index, final String value, final boolean full) {
        if (index == 0 && value.startsWith("!")) {
            final StringBuilder string = new StringBuilder(value);
            string.append('(').append(theTopicName).append(')');
            return string.toString();
        } else {
            return value;
        }
    }

    /**
     * Locks the message causing it to trim it body buffer.
     */
    @Override
    public void lock() {
        super.lock();
        final ByteBuffer bb = body;
        final int used = bb.limit();
        if (bb.capacity() > used) {
            final ByteBuffer newBuffer = ByteBuffer.allocate(used);
            newBuffer.put(bb.array(), 0, used);
            body = newBuffer;
        }
    }

    // Template methods - Writing data
    /**
     * Is writing to this message allowed?
     *
     * @throws MessageException
     */
    private void prepareForWriting() throws MessageException {
        if (isLocked()) {
            throw new MessageException("Message is locked");
        }
    }

    /**
     * Add a single byte to the message buffer.
     *
     * @param aByte
     * @throws MessageException
     */
    @Override
    public final void put(final byte aByte) throws MessageException {
        prepareForWriting();
        putByte(aByte);
    }

    private void putByte(final byte aByte) {
        ensureCapacity(1);
        body.put(aByte);
    }

    /**
     * Add an array of bytes to the message buffer.
     *
     * @param data
     * @throws MessageException
     */
    @Override
    public final void put(final byte[] data) throws MessageException {
        if (data != null) {
            prepareForWriting();
            putBytes(data);
        }
    }

    protected final void putBytes(final byte[] data) {
        ensureCapacity(data.length);
        body.put(data);
    }

    /**
     * Add the bytes from a ByteBuffer to the message buffer.
     *
     * @param buffer
     * @throws MessageException
     */
    @Override
    public final void put(final ByteBuffer buffer) throws MessageException {
        if (buffer == null) {
            return;
        }
        prepareForWriting();
        ensureCapacity(buffer.remaining());
        body.put(buffer);
    }

    /**
     * Ensures that there is capacity to add the required number of bytes to the
     * end of the buffer.
     *
     * @param required
     *            number of bytes that need to be added.
     */
    private void ensureCapacity(final int required) {
        final ByteBuffer original = body;
        final int originalLimit = original.limit();
        final int originalCapacity = original.capacity();

        // extra space needed for message to expand
        final int extent = required - (originalCapacity - originalLimit);
        if (extent > 0) {
            final int extendedSize =
                originalCapacity + Math.max(extent, originalCapacity);
            final ByteBuffer newBuffer = ByteBuffer.allocate(extendedSize);
            original.position(0);
            newBuffer.put(original);
            if (LOG.isTraceEnabled()) {
                LOG.trace(
                    "Message {} has been extended from {} to {} bytes",
                    describeMessage(false),
                    originalCapacity,
                    extendedSize);
            }
            body = newBuffer;
        } else {
            body.position(originalLimit);
        }
        body.limit(originalLimit + required);
    }

    /**
     * Add data into the Message body. Each string is encoded using the
     * message charset and no delimiters are added.
     *
     * @param data
     *            String array of fields to be put in Message body
     */
    @Override
    public final void put(final String ... data) throws MessageException {
        if (data != null) {
            prepareForWriting();
            for (final String field : data) {
                putString(field);
            }
        }
    }

    /**
     * Add the data from a DataMessage.
     *
     * @param msg
     *            DataMessage containing the data you wish to add
     *
     * @throws MessageException
     */
    @Override
    public final void put(final DataMessage msg) throws MessageException {
        if (msg != null) {
            prepareForWriting();
            put(
                ((TopicMessageImpl) msg).getBufferForReading());
        }
    }

    /**
     * Put a single String onto the message.
     *
     * @param aString
     * @throws MessageException
     */
    private void putString(final String aString) throws MessageException {
        if (aString != null) {
            try {
                putBytes(aString.getBytes(getCharset()));
            } catch (final UnsupportedEncodingException ex) {
                throw new MessageException("Unable to encode characters as"
                        + " bytes",
                    ex);
            }
        }
    }

    /**
     * Add a single Record to the Message.
     *
     * @param fields
     *            String array of fields in the Record
     *
     * @throws MessageException
     */
    @Override
    public final void putRecord(final String ... fields)
        throws MessageException {
        prepareForWriting();
        putFields(fields, true);
    }

    /**
     * Add a single Record to the Message.
     *
     * @param fields
     *            Collection to be put into the message as a Record
     *
     * @throws MessageException
     */
    @Override
    public final void putRecord(final Collection<?> fields)
        throws MessageException {
        if (fields == null) {
            return;
        }
        prepareForWriting();
        putFields(fields, true);
    }

    /**
     * Add a single Record to the Message.
     *
     * @param fields
     *            byte[] array of fields in the Record
     *
     * @throws MessageException
     */
    @Override
    public final void putRecord(final byte[] ... fields)
        throws MessageException {
        prepareForWriting();
        putFields(fields, true);
    }

    /**
     * Add all the Records to the Message.
     *
     * @param records
     *            the Records to add; a null Record is added as an empty one
     * @throws MessageException
     */
    @Override
    public final void putRecords(final Record ... records)
        throws MessageException {
        if (records == null) {
            return;
        }
        prepareForWriting();
        for (final Record record : records) {
            if (record != null) {
                putFields(
                    record.getFields().toArray(EMPTY_STRING_ARRAY),
                    true);
            } else {
                putFields(EMPTY_STRING_ARRAY, true);
            }
        }
    }

    /**
     * Add a Collection of Records to the Message.
     *
     * @param records
     *            Collection in the Collection must be instances of Record
     * @throws MessageException
     */
    @Override
    public final void putRecords(final Collection<Record> records)
        throws MessageException {
        if (records == null) {
            return;
        }
        putRecords(records.toArray(new Record[0]));
    }

    /**
     * Add fields to the Message.
     *
     * <p>
     * N.B. If you use putFields without Records then the fields can be
     * extracted using the nextField() method, but will be not be able to
     * extract the fields using nextRecord().
     *
     * @param fields
     *            the fields to add
     *
     * @throws MessageException
     */
    @Override
    public final void putFields(final String ... fields)
        throws MessageException {
        prepareForWriting();
        putFields(fields, false);
    }

    /**
     * Add fields to the Message.
     *
     * <p>
     * N.B. If you use putFields without Records then the fields can be
     * extracted using the nextField() method, but will be not be able to
     * extract the fields using nextRecord().
     *
     * @param fields
     *            the fields to add; each non-null one is added using its
     *            toString()
     * @throws MessageException
     */
    @Override
    public final void putFields(final Collection<?> fields)
        throws MessageException {
        if (fields == null) {
            return;
        }
        prepareForWriting();
        putFields(fields, false);
    }

    private void putDelimiter(final boolean record) {
        final int l = length();
        if (record) {
            if (thisHasRecords || l > 0) {
                putByte((byte) 1);
            }
        } else {
            if (l > 0 && body.get(l - 1) != 1) {
                putByte((byte) 2);
            }
        }
    }

    private void putFields(final String[] fields, final boolean record)
        throws MessageException {
        if (fields == null) {
            return;
        }
        final int lim = body.limit();
        final int pos = body.position();
        putDelimiter(record);
        try {
            if (record && fields.length == 1 && "".equals(fields[0])) {
                putByte((byte) 5);
            } else {
                boolean delimiter = false;
                for (final String field : fields) {
                    if (delimiter) {
                        putByte((byte) 2);
                    } else {
                        delimiter = true;
                    }
                    putString(field);
                }
            }
            if (record) {
                thisHasRecords = true;
            }
        } catch (final MessageException ex) {
            body.limit(lim).position(pos);
            throw ex;
        }
    }

    private void putFields(final Collection<?> fields, final boolean record)
        throws MessageException {
        if (fields == null) {
            return;
        }
        final int lim = body.limit();
        final int pos = body.position();
        putDelimiter(record);
        try {
            if (record && fields.size() == 1
                && "".equals(fields.iterator().next())) {
                putByte((byte) 5);
            } else {
                boolean delimiter = false;
                for (final Object field : fields) {
                    if (delimiter) {
                        putByte((byte) 2);
                    } else {
                        delimiter = true;
                    }
                    // a null field is left empty
                    if (field != null) {
                        putString(field.toString());
                    }
                }
            }
            if (record) {
                thisHasRecords = true;
            }
        } catch (final MessageException ex) {
            body.limit(lim).position(pos);
            throw ex;
        }
    }

    /**
     * Add a series of fields to the buffer as binary data.
     *
     * @param fields
     * @throws MessageException
     */
    @Override
    public final void putFields(final byte[] ... fields)
        throws MessageException {
        prepareForWriting();
        putFields(fields, false);
    }

    private void putFields(final byte[][] fields, final boolean record) {
        if (fields == null) {
            return;
        }
        putDelimiter(record);
        if (record && fields.length == 1 && fields[0].length == 0) {
            putByte((byte) 5);
        } else {
            boolean delimiter = false;
            for (final byte[] field : fields) {
                if (delimiter) {
                    putByte((byte) 2);
                } else {
                    delimiter = true;
                }
                // a null field is left empty
                if (field != null) {
                    putBytes(field);
                }
            }
        }
        if (record) {
            thisHasRecords = true;
        }
    }

    /**
     * Reset position of read buffer to the start.
     *
     * @throws MessageException
     */
    @Override
    public final void rewind() throws MessageException {
        // reset the reader so it knows position has changed
        getRecordFieldReader().reset();
        body.position(0);
    }

    public final int bufferPosition() {
        return body.position();
    }

    public final void bufferPosition(final int position) {
        body.position(position);
    }

    @Override
    public final byte[] asBytes() {
        final ByteBuffer bb = body;
        return Arrays.copyOfRange(bb.array(), 0, bb.limit());
    }

    @Override
    public final IBytes getBody() {
        return new ArrayIBytes(asBytes());
    }

    @Override
    public final ByteBuffer asByteBuffer() {
        return ByteBuffer.wrap(asBytes());
    }

    /**
     * Get contents of Message as a String using the current Charset encoding.
     *
     * @return the entire Message body as a String
     * @throws MessageException
     */
    @Override
    public final String asString() throws MessageException {
        final ByteBuffer bb = body;
        try {
            return new String(bb.array(), 0, body.limit(), getCharset());
        } catch (final UnsupportedEncodingException ex) {
            throw new MessageException("Unable to encode bytes as characters",
                ex);
        }
    }

    /**
     * Extract all the Fields (in the order they appear) from the Message body.
     *
     * @return the entire Message body as a List of Strings
     * @throws MessageException
     */
    @Override
    public final List<String> asFields() throws MessageException {
        final List<String> fields = new ArrayList<>();
        final int currentPosition = bufferPosition();
        try {
            rewind();
            for (Record record = nextRecord(); record != null; record =
                nextRecord()) {
                fields.addAll(record.getFields());
            }
        } finally {
            bufferPosition(currentPosition);
        }
        return fields;
    }

    /**
     * Extract all the Records (in the order they appear) from the Message body.
     *
     * @return the entire Message body as a List of Records
     * @throws MessageException
     */
    @Override
    public final List<Record> asRecords() throws MessageException {
        return asRecords(null);
    }

    /**
     * Extract all the Records from the Message body using the supplied
     * MRecord metadata.
     *
     * @param metadata
     *            The MRecord metadata to be used to extract the Records.
     * @return the entire Message body as a List of Records
     *
     * @throws MessageException
     */
    @Override
    public final List<Record> asRecords(final MRecord metadata)
        throws MessageException {
        final List<Record> records = new ArrayList<>();
        final int currentPosition = bufferPosition();
        try {
            rewind();
            for (Record record = nextRecord(metadata); record != null; record =
                nextRecord(metadata)) {
                records.add(record);
            }
        } finally {
            bufferPosition(currentPosition);
        }
        return records;
    }

    // Template Methods - Reading data

    /**
     * get a single byte. Reading beyond the end of the buffer throws a
     * MessageException.
     *
     * @throws MessageException
     */
    @Override
    public final byte nextByte() throws MessageException {
        return nextByte(body);
    }

    final byte nextByte(final ByteBuffer buffer) throws MessageException {
        try {
            return buffer.get();
        } catch (final BufferUnderflowException ex) {
            throw new MessageException("Failed to read next byte from data "
                + "buffer",
                ex);
        }
    }

    /**
     * get a subset of bytes of length destination.length. If remaining() is
     * less than destination.length a MessageException is thrown.
     *
     * @param destination
     */
    @Override
    public final void nextBytes(final byte[] destination)
        throws MessageException {
        nextBytes(body, destination);
    }

    final void nextBytes(final ByteBuffer buffer, final byte[] destination)
        throws MessageException {
        if (destination == null) {
            return;
        }
        try {
            buffer.get(destination);
        } catch (final BufferUnderflowException ex) {
            throw new MessageException("Failed to read bytes from data "
                + "buffer",
                ex);
        }
    }

    /**
     * Return the next field on the message.
     *
     * @return The Field as a string or null if the next item on the message is
     *         a record or there are no more fields.
     * @throws MessageException
     */
    @Override
    public final String nextField() throws MessageException {
        return getRecordFieldReader().nextField(body);
    }

    /**
     * Return the next Record on the message. This method can handle any Fields
     * that have been put into the Message and will return all items as Records.
     *
     * @return The next Record or null if there are no more Records.
     * @throws MessageException
     */
    @Override
    public final Record nextRecord() throws MessageException {
        return nextRecord(null);
    }

    /**
     * Return the next Record on the message, using the supplied MRecord
     * metadata to extract the Record.
     *
     * @param metadata
     *            the MRecord metatadata used to read the Record from the
     *            message.
     * @return the next Record on the message
     * @throws MessageException
     */
    @Override
    public final Record nextRecord(final MRecord metadata)
        throws MessageException {
        return nextRecord(metadata, null);
    }

    /**
     * Return the next Record on the message, using the supplied MRecord
     * metadata to extract the Record.
     *
     * @param metadata
     *            the MRecord metatadata used to read the Record from the
     *            message.
     * @param emptyFieldValue
     *            the value to use for any Fields extracted from the Message with
     *            a zero length using the metadata.
     * @return the next Record on the message
     * @throws MessageException
     */
    public final Record nextRecord(final MRecord metadata,
        final String emptyFieldValue) throws MessageException {
        return getRecordFieldReader().nextRecord(body,
            metadata,
            emptyFieldValue);
    }

    // Template Methods - general

    @Override
    public final boolean hasRemaining() {
        return remaining() > 0;
    }

    /**
     * @return the Message buffer bytes that has not been read.
     */
    @Override
    public final int remaining() {
        return body.limit() - body.position();
    }

    /**
     * The reported size of the Message: six bytes plus the body length and the
     * length of the serialised headers.
     *
     * @return the reported size of the Message
     */
    @Override
    public final int reportedSize() {
        return 6
            + length()
            + serialisedHeaders.length;
    }

    /**
     * @return the size of this Message in bytes, the same as
     *         {@link #reportedSize()}.
     */
    @Override
    public final int size() {
        return this.reportedSize();
    }

    /**
     * The length of the message body.
     *
     * @return the length of the body portion of the message.
     */
    @Override
    public final int length() {
        return body.limit();
    }

    /**
     * How many bytes are free in the Message buffer beyond the end of the
     * body.
     *
     * @return the number of available bytes.
     * @throws MessageException
     */
    @Override
    public final int available() throws MessageException {
        return body.capacity() - body.limit();
    }

    /**
     * Add user headers to the Message.
     *
     * @param newHeaders
     *            the user headers to add.
     * @throws MessageException
     */
    @Override
    public final void setHeaders(final String ... newHeaders)
        throws MessageException {
        setHeaders(Arrays.asList(newHeaders));
    }

    @Override
    public final void setHeaders(final List<String> newHeaders)
        throws MessageException {
        if (newHeaders != null && !newHeaders.isEmpty()) {
            prepareForWriting();
            if (hasUserHeaders()) {
                throw new MessageException("Headers already set");
            }
            if (length() > 0) {
                throw new MessageException("Headers cannot be set as message "
                        + "already has data");
            }
            setUserHeaders(newHeaders);
        }
    }

    @Override
    protected final void setUserHeaders(final List<String> newHeaders) {
        super.setUserHeaders(newHeaders);
        updateSerialisedHeaders();
    }

    /**
     * @param connectionInfo
     *            Not null. The ConnectionInfo of the connection the message will
     *            be written to.
     * @return size of the message in bytes. This is the exact size of byte
     *         buffer to be sent to the client if
     *         {@link #write(ByteBuffer, ConnectionInfo)} is used.
     */
    @Override
    public final int size(final ConnectionInfo connectionInfo) {
        assert isLocked();
        return (useProtocol10Format(connectionInfo)
            ? 4
            : serialisedHeaders.length)
            + (encoding(connectionInfo) == MessageEncoding.NO_ENCODING
                ? length()
                : encodedBody.length());
    }

    private boolean useProtocol10Format(final ConnectionInfo connectionInfo) {
        return !(this instanceof FetchReplyMessage) &&
            connectionInfo
                .getProtocolVersion()
                .isAtLeast(ProtocolVersion.PROTOCOL_10_VERSION);
    }

    private byte protocol10MessageType() {
        if (this instanceof DeltaMessage) {
            return 5;
        }
        assert this instanceof TopicLoadMessage : this;
        return 4;
    }

    // Writes a 4 byte length, 1 byte message type and 1 byte encoding before
    // the content.
    @Override
    public final void writeWithDPTHeader(
        final ByteBuffer buffer, final ConnectionInfo connectionInfo) {
        final MessageEncoding encoding = encoding(connectionInfo);
        if (useProtocol10Format(connectionInfo)) {
            if (encoding == MessageEncoding.NO_ENCODING) {
                writeWithDPTHeaderNotEncodedProtocol10(buffer);
            } else {
                writeWithDPTHeaderEncodedProtocol10(buffer, encoding);
            }
        } else {
            if (encoding == MessageEncoding.NO_ENCODING) {
                writeWithDPTHeaderNotEncodedProtocol9(buffer);
            } else {
                writeWithDPTHeaderEncodedProtocol9(buffer, encoding);
            }
        }
    }

    private void writeWithDPTHeaderNotEncodedProtocol10(
        final ByteBuffer buffer) {
        final ByteBuffer bb = this.body;
        // WIRE FORMAT:
        // 6 + (4 + length) bytes
        // header, topic id, body
        putDPTHeader(
            buffer,
            bb.limit() + 4,
            protocol10MessageType(),
            MessageEncoding.NO_ENCODING);

        buffer.putInt(theTopicId);
        // Write body data
        buffer.put(bb.array(), 0, bb.limit());
    }

    private void writeWithDPTHeaderEncodedProtocol10(
        final ByteBuffer buffer, final MessageEncoding encoding) {
        final IBytes eb = this.encodedBody;
        // WIRE FORMAT:
        // 6 + (4 + encodedLength) bytes
        // header, topic id, encoded body
        putDPTHeader(
            buffer,
            eb.length() + 4,
            protocol10MessageType(),
            encoding);

        // Write encoded body to buffer
        buffer.putInt(theTopicId);
        eb.copyTo(buffer);
    }

    private void writeWithDPTHeaderNotEncodedProtocol9(
        final ByteBuffer buffer) {
        final ByteBuffer bb = this.body;
        final byte[] sh = this.serialisedHeaders;
        // WIRE FORMAT:
        // 6 + headersLength + bodyLength bytes
        // header, serialised headers, body
        putDPTHeader(
            buffer, bb.limit() + sh.length, theMessageType,
            MessageEncoding.NO_ENCODING);
        // Write headers and body data
        buffer.put(sh);
        buffer.put(bb.array(), 0, bb.limit());
    }

    private void writeWithDPTHeaderEncodedProtocol9(
        final ByteBuffer buffer, final MessageEncoding encoding) {
        final IBytes eb = this.encodedBody;
        final byte[] sh = this.serialisedHeaders;
        // WIRE FORMAT:
        // 6 + headersLength + encodedLength bytes
        // header, serialised headers, encoded body
        putDPTHeader(buffer, eb.length() + sh.length, theMessageType, encoding);
        // Write headers and encoded body to buffer
        buffer.put(sh);
        eb.copyTo(buffer);
    }

    private static void putDPTHeader(
        final ByteBuffer buffer,
        final int headerAndBodyLength,
        final byte messageType,
        final MessageEncoding encoding) {
        // total length: the 6 header bytes plus headers and body
        buffer.putInt(
            6
            + headerAndBodyLength);
        // write message type and encoding
        buffer.put(messageType);
        buffer.put(encoding.toEncodingByte());
    }

    private MessageEncoding encoding(final ConnectionInfo connectionInfo) {
        assert isLocked();
        final MessageEncoding encoding = this.desiredEncoding;
        // Only encode messages if encoding was requested and can be handled by
        // the remote endpoint
        if (encoding.shouldEncode(connectionInfo.getCapabilities())) {
            final IBytes eb = this.encodedBody;
            if (eb != null) {
                return eb == ENCODING_FAILED
                    ? MessageEncoding.NO_ENCODING
                    : encoding;
            } else {
                // encode the whole body from the start
                body.position(0);
                final IBytes result = MessageCodecs
                    .encode(encoding, body);
                if (result == null) {
                    encodedBody = ENCODING_FAILED;
                    return MessageEncoding.NO_ENCODING;
                }
                encodedBody = result;
                return encoding;
            }
        } else {
            return MessageEncoding.NO_ENCODING;
        }
    }

    /**
     * Write this message into the specified ByteBuffer. The ByteBuffer should
     * have at least {size} bytes remaining. The same arguments as for
     * {@link #size(ConnectionInfo)}.
     *
     * @param buffer
     *            The ByteBuffer to write into. The number of bytes written is
     *            the same as the value returned from {@link #size(ConnectionInfo)}
     *            with the same value for {@code connectionInfo}.
     * @param connectionInfo
     *            Not null. The ConnectionInfo of the connection the message will
     *            be written to.
     */
    @Override
    public final void write(
        final ByteBuffer buffer, final ConnectionInfo connectionInfo) {
        final MessageEncoding encoding = encoding(connectionInfo);
        if (useProtocol10Format(connectionInfo)) {
            buffer.put(
                encoding
                    .encodeWithMessageTypeByte(
                        protocol10MessageType()));
            buffer.putInt(theTopicId);
        } else {
            buffer.put(
                encoding
                    .encodeWithMessageTypeByte(theMessageType));
            buffer.put(this.serialisedHeaders);
        }
        if (encoding == MessageEncoding.NO_ENCODING) {
            final ByteBuffer bb = body;
            buffer.put(bb.array(), 0, bb.limit());
        } else {
            this.encodedBody.copyTo(buffer);
        }
    }

    /**
     * Write this message to the specified OutputStream.
     *
     * @param out
     *            The OutputStream to write to.
     * @param connectionInfo
     *            Ignored.
     */
    @Override
    public final void write(
        final OutputStream out,
        final ConnectionInfo connectionInfo)
        throws IOException {
        assert isLocked();
        out.write(this.serialisedHeaders);
        final ByteBuffer bb = body;
        out.write(bb.array(), 0, bb.limit());
    }

    /**
     * Write this message into the specified OutputStream with the header
     * required for the polling transceiver.
     *
     * @param out
     *            The stream to write the message to.
     * @param connectionInfo
     *            Not null. The connection
     * @throws IOException
     */
    @Override
    public final void writeWithPollingHeader(
        final OutputStream out, final ConnectionInfo connectionInfo)
        throws IOException {
        final MessageEncoding encoding = encoding(connectionInfo);
        if (useProtocol10Format(connectionInfo)) {
            if (encoding == MessageEncoding.NO_ENCODING) {
                writeWithPollingHeaderNotEncodedProtocol10(out);
            } else {
                writeWithPollingHeaderEncodedProtocol10(out, encoding);
            }
        } else {
            if (encoding == MessageEncoding.NO_ENCODING) {
                writeWithPollingHeaderNotEncodedProtocol9(out);
            } else {
                writeWithPollingHeaderEncodedProtocol9(out, encoding);
            }
        }
    }

    private void writeWithPollingHeaderNotEncodedProtocol10(
        final OutputStream out) throws IOException {
        // WIRE FORMAT:
        // message type with encoding byte, length int (4 + body length),
        // topic id int, body
        out.write(
            MessageEncoding.NO_ENCODING
                .encodeWithMessageTypeByte(
                    protocol10MessageType()));
        final ByteBuffer bb = this.body;
        writeIntBigEndian(out, bb.limit() + 4);
        writeIntBigEndian(out, theTopicId);
        out.write(bb.array(), 0, bb.limit());
    }

    private void writeWithPollingHeaderEncodedProtocol10(
        final OutputStream out,
        final MessageEncoding encoding) throws IOException {
        // WIRE FORMAT:
        // message type with encoding byte, length int (4 + encoded length),
        // topic id int, encoded body
        out.write(
            encoding
                .encodeWithMessageTypeByte(
                    protocol10MessageType()));
        final IBytes eb = this.encodedBody;
        // Write encoded body to output stream
        writeIntBigEndian(out, eb.length() + 4);
        writeIntBigEndian(out, theTopicId);
        eb.copyTo(out);
    }

    private void writeWithPollingHeaderNotEncodedProtocol9(
        final OutputStream out) throws IOException {
        // WIRE FORMAT:
        // message type with encoding byte, length int (headers + body),
        // serialised headers, body
        out.write(
            MessageEncoding.NO_ENCODING
                .encodeWithMessageTypeByte(getMessageType()));
        final ByteBuffer bb = this.body;
        writeIntBigEndian(out, bb.limit() + serialisedHeaders.length);
        out.write(serialisedHeaders);
        out.write(bb.array(), 0, bb.limit());
    }

    private void writeWithPollingHeaderEncodedProtocol9(
        final OutputStream out,
        final MessageEncoding encoding) throws IOException {
        // WIRE FORMAT:
        // message type with encoding byte, length int (headers + encoded
        // body), serialised headers, encoded body
        out.write(encoding.encodeWithMessageTypeByte(getMessageType()));
        // Write encoded body to output stream
        final IBytes eb = this.encodedBody;
        writeIntBigEndian(out, eb.length() + serialisedHeaders.length);
        out.write(serialisedHeaders);
        eb.copyTo(out);
    }

    final ByteBuffer getBufferForReading() {
        final ByteBuffer buffer = body.asReadOnlyBuffer();
        buffer.position(0);
        return buffer;
    }

    /**
     * Get the MessageReader through which you can read the contents of this
     * Message. The reader will track the position on the Message body if
     * interleaving read and write operations.
     */
    @Override
    public final MessageReader getReader() throws MessageException {
        return new MessageReaderImpl(this);
    }

    private final class OutputStreamImpl extends OutputStream {

        @Override
        public void write(final int b) throws IOException {

            try {
                prepareForWriting();
            } catch (final MessageException ex) {
                throw new IOException(ex);
            }
            putByte((byte) b);
        }

        @Override
        public void write(final byte[] b, final int off, final int len)
            throws IOException {

            try {
                prepareForWriting();
            } catch (final MessageException ex) {
                throw new IOException(ex);
            }
            ensureCapacity(len);
            body.put(b, off, len);
        }
    }

    private final class InputStreamImpl extends InputStream {

        @Override
        public int available() throws IOException {
            return remaining();
        }

        @Override
        public int read() throws IOException {
            try {
                if (!hasRemaining()) {
                    return -1;
                } else {
                    return nextByte() & 0xFF;
                }
            } catch (final MessageException ex) {
                throw new IOException(ex);
            }
        }

        @Override
        public int read(final byte[] b, final int off, final int len)
            throws IOException {
            final int r = remaining();
            final int n;
            if (len <= r) {
                n = len;
            } else if (r == 0) {
                return -1;
            } else {
                n = r;
            }
            body.get(b, off, n);
            return n;
        }

        @Override
        public String toString() {
            return TopicMessageImpl.this.toString();
        }
    }

    @Override
    public final InputStream getInputStream() {
        return new InputStreamImpl();
    }

    @Override
    public final OutputStream getOutputStream() {
        return new OutputStreamImpl();
    }

    /**
     * This is the convenience method to write an object into this Message. It
     * is the same as creating an ObjectOutputStream and writing the object to
     * that Stream. There is also the convenience method #nextObject to read this
     * back again.
     *
     * @param object
     *            the object to write into the Message.
     * @throws MessageException
     */
    @Override
    public final void putObject(final Object object) throws MessageException {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(getOutputStream());
            oos.writeObject(object);
            oos.close();
        } catch (final Exception ex) {
            IOUtils.closeQuietly(oos);
            throw new MessageException(
                "Unable to serialize object to Message",
                ex);
        }
    }

    /**
     * This is the convenience method to read an object from the Message. It is
     * the same as creating an ObjectInputStream and reading the object from
     * that.
     *
     * @return the object
     * @throws MessageException
     */
    @Override
    public final Object nextObject() throws MessageException {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(getInputStream());
            final Object obj = ois.readObject();
            ois.close();
            return obj;
        } catch (final Exception ex) {
            IOUtils.closeQuietly(ois);
            throw new MessageException("Unable to deserialize Message "
                + "content to an object",
                ex);
        }
    }

    /**
     * Returns a String representation of this message, optionally including all
     * body data (performance of this call will degrade if full == true and is
     * not recommended except for debugging or offline inspection).
     * <p>
     * Full descriptions show the body with these byte values substituted:
     * </p>
     * <table>
     * <tr>
     * <th>Marker</th>
     * <th>Byte</th>
     * </tr>
     * <tr>
     * <td>{@code <RD>}</td>
     * <td>1, record delimiter.</td>
     * </tr>
     * <tr>
     * <td>{@code <FD>}</td>
     * <td>2, field delimiter.</td>
     * </tr>
     * <tr>
     * <td>{@code <EF>}</td>
     * <td>3</td>
     * </tr>
     * <tr>
     * <td>{@code <RM>}</td>
     * <td>4</td>
     * </tr>
     * <tr>
     * <td>{@code <FM>}</td>
     * <td>5</td>
     * </tr>
     * </table>
     * <p>
     * Other control bytes are shown as a backslash and their decimal value.
     * </p>
     */
    @Override
    public String describeMessage(final boolean full) {
        final ByteBuffer buffer = body;
        final StringBuilder sb = new StringBuilder(100);

        sb.append("Length=");
        sb.append(length());
        sb.append('/');
        sb.append(reportedSize());

        sb.append(" Type=");
        sb.append(MessageTypes
            .getMessageTypeName(theMessageType));
        final MessageEncoding encoding = desiredEncoding;
        if (encoding != MessageEncoding.NO_ENCODING) {
            sb.append(' ');
            sb.append(encoding);
        }

        sb.append(" [");
        headersToString(sb, full);
        sb.append(']');

        if (full) {
            for (int i = 0; i < buffer.limit(); i++) {
                final byte aByte = buffer.get(i);
                if (aByte == 1) {
                    sb.append("<RD>");
                } else if (aByte == 2) {
                    sb.append("<FD>");
                } else if (aByte == 3) {
                    sb.append("<EF>");
                } else if (aByte == 5) {
                    sb.append("<FM>");
                } else if (aByte == 4) {
                    sb.append("<RM>");
                } else {
                    if (Character.isISOControl(aByte)) {
                        sb.append('\\');
                        sb.append(Byte.toString(aByte));
                    } else {
                        sb.append(Character.toString((char) aByte));
                    }
                }
            }
        }
        return sb.toString();
    }

    private RecordsFieldsReader getRecordFieldReader()
        throws MessageException {
        if (theRecordFieldReader == null) {
            theRecordFieldReader = new RecordsFieldsReader(getCharset());
        }
        return theRecordFieldReader;
    }

    /**
     * @return the full 'pretty' representation of this message including
     *         headers and data, as {@link #describeMessage(boolean)}.
     */
    @Override
    public String toMessage(final boolean full) {
        return describeMessage(full);
    }
}
