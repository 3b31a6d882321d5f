package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.TimeService;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageComparator;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.connection.ConnectionCapabilities;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Abstract class that forms the root of the message class hierarchy.
 *
 */

public abstract class MessageImpl implements Message {

    /**
     * The default comparator.
     */
    static final MessageComparator DEFAULT_COMPARATOR =
        new MessageComparator();

    /**
     * The message type.
     */
    private byte theMessageType;

    /**
     *  The header length, in bytes.
     */
    private int theHeaderLength = MessageUtils.getStaticHeaderLength();

    /**
     *  The optional fixed header list (set by derived classes only!).
     */
    private List<String> theFixedHeaders = null;

    /**
     * The optional user header list (set by external users only!).
     */
    private List<String> theUserHeaders = null;

    /**
     * Message priority.
     */
    private boolean thisIsExpedited = false;

    /**
     * The timestamp.
     */
    private long theTimestamp = TimeService.getCurrentTimeMillis();

    /**
     * Whether the message is locked.
     */
    private boolean thisIsLocked = false;


    /**
     * Default constructor.
     *
     * @param messageType the message type.
     */
    protected MessageImpl(byte messageType) {
        // No headers exist yet, so the header length stays at its initial value, the static header
        // length, until headers are set.
        theMessageType = messageType;
    }

    /**
     * Constructor when unpacking from a ByteBuffer.
     *
     * @param messageType the message type.
     * @param buffer the ByteBuffer containing the message to unpack (must be
     *               realigned to message start prior to invocation).
     * @param headerTransformer a transformer function to translate headers
     *        into live objects.
     * @throws MessageException if problem unpacking the message.
     */
    protected MessageImpl(byte messageType,
                          ByteBuffer buffer,
                          MessageHeaderTransformer headerTransformer)
        throws MessageException {

        // The type is assigned before unpacking because unpackHeaders calls the overridable
        // getNumberOfFixedHeaders and applyFixedHeaders. Those run before any subclass field
        // initializer, so a subclass field set in applyFixedHeaders must have no initializer, or
        // the initializer will overwrite it.
        theMessageType = messageType;

        //
        // Unpack the headers - this translates the ByteBuffer header
        // into more coherent java objects.
        //
        unpackHeaders(buffer, headerTransformer);
    }

    /**
     * Allows the message type to be set specifically. Useful for
     * composite messages that support multiple external message
     * types.
     *
     * @param messageType the message type.
     */
    protected void setMessageType(byte messageType) {
        theMessageType = messageType;
    }

    /**
     * Unpack the headers from the message.
     *
     * @param buffer the message buffer.
     * @param headerTransformer a transformer function to translate headers
     *        into live objects.
     * @throws MessageException if problem unpacking headers.
     */
    private void unpackHeaders(final ByteBuffer buffer,
                               final MessageHeaderTransformer headerTransformer)
        throws MessageException {

        // The scan is bounded by the length declared in the message header, not by the buffer
        // limit. Absolute gets are used, so the buffer position is not moved.
        int messageLength = MessageUtils.getMessageLength(buffer);
        int rdPos = MessageUtils.getStaticHeaderLength();

        //
        // We first need to find the record delimiter (byte value 1) for
        // the headers.
        //
        while (rdPos < messageLength) {

            // Byte value 1 is the same character as MessageUtils.RECORD_DELIMITER_STRING. The
            // first one found ends the header section, so no header may contain that byte.
            if (buffer.get(rdPos) == 1) {
                unpackHeaders(buffer, rdPos, headerTransformer);
                return;
            }

            rdPos++;
        }

        //
        // If here then we never found the RD...
        //
        throw new MessageException("Header delimiter not found in message");
    }

    /**
     * Unpack the headers from the message, splitting them into the fixed
     * headers and, if there are any, the user headers.
     *
     * @param buffer the message buffer.
     * @param rdPos the position of the record delimiter.
     * @param headerTransformer a transformer function to translate headers
     *        into live objects.
     * @throws MessageException if problem unpacking headers.
     */
    private void unpackHeaders(final ByteBuffer buffer,
                               int rdPos,
                               final MessageHeaderTransformer headerTransformer)
        throws MessageException {

        //
        // Copy the header field into a byte array for use by String
        //
        int staticHeaderLength = MessageUtils.getStaticHeaderLength();
        // For example, with a 5-byte static header and the delimiter at index 12, the 7 bytes at
        // indexes 5 to 11 are the header text.
        int headersLength = (rdPos - staticHeaderLength);
        byte[] headerBytes = new byte[headersLength];
        for (int i = 0; i < headersLength; i++) {
            // The index is absolute from 0, so the message must start at buffer index 0 whatever
            // the buffer's position is.
            headerBytes[i] = buffer.get(i + staticHeaderLength);
        }

        //
        // Extract the headers using String.split.
        //
        String[] headerList =
            new String(headerBytes, Charset.forName("UTF-8")).split(FIELD_DELIMITER_STRING, -1);

        //
        // Ensure that there is at least the required number of fixed
        // headers.
        //
        int numberOfFixedHeaders = getNumberOfFixedHeaders();
        if (headerList == null || headerList.length == 0) {
            if (numberOfFixedHeaders > 0) {
                throw new MessageException("No headers supplied");
            }
        } else if (headerList.length < numberOfFixedHeaders) {
            throw new MessageException("Only " + headerList.length + " headers"
                    + " when at least " + numberOfFixedHeaders + " required");
        } else {

            // The first getNumberOfFixedHeaders() entries are fixed headers and the rest are user
            // headers. A list is created only when an entry goes into it, so with exactly the
            // fixed count hasUserHeaders() stays false. An empty header section splits into one
            // empty string, which is counted as one header.
            for (int i = 0; i < headerList.length; i++) {
                //
                // If we're on a fixed header
                //
                if (i < numberOfFixedHeaders) {

                    if (theFixedHeaders == null) {
                        theFixedHeaders = new ArrayList<String>();
                    }

                    theFixedHeaders.add(headerList[i]);
                } else {

                    if (theUserHeaders == null) {
                        theUserHeaders = new ArrayList<String>();
                    }

                    theUserHeaders.add(headerList[i]);
                }

            }
        }

        //
        // Process the fixed headers (if there are any)
        //
        if (numberOfFixedHeaders > 0) {
            // Reaching here with a positive count means at least that many headers were split, so
            // the list is non-null and holds exactly that many entries.
            applyFixedHeaders(theFixedHeaders, headerTransformer);
        }

        //
        // Set the overall header length
        //
        setHeaderLength();
    }

    /**
     * Gets the number of fixed headers on the message. To be overridden
     * in subclasses.
     *
     * @return The number of fixed headers.
     */
    protected int getNumberOfFixedHeaders() {
        // With the default of zero, every unpacked header becomes a user header.
        return 0;
    }

    /**
     * Resolves the fixed headers into objects. To be overridden in subclasses.
     *
     * @param fixedHeaders list of fixed headers
     * @param headerTransformer a transformer function to translate headers
     *        into live objects.
     * @throws MessageException if there was a problem resolving the headers.
     */
    protected void applyFixedHeaders(List<String> fixedHeaders,
                                     MessageHeaderTransformer headerTransformer)
        throws MessageException {
        // Do nothing by default
    }

    /**
     * Sets the fixed headers - to be used by subclasses to pre-populate
     * the fixed headers.
     *
     * @param headers the set of headers to define.
     * @throws MessageException if there's a problem with the set
     *         of header supplied
     */
    protected void setFixedHeaders(String... headers) throws MessageException {
        // An empty set is rejected, so a subclass with zero fixed headers cannot call this.
        if (headers == null || headers.length == 0) {
            throw new MessageException("No headers supplied");
        }

        //
        // Check the number of fixed headers
        //
        if (headers.length != getNumberOfFixedHeaders()) {
            throw new MessageException("Incorrect number of headers");
        }

        //
        // Ensure that the header fields do not yet exist
        //
        if (hasHeaders()) {
            // User headers count as well, so fixed headers must be set before any call to
            // setHeaders.
            throw new MessageException("Headers already set");
        }

        //
        // Set the fixed headers
        //
        theFixedHeaders = new ArrayList<String>();
        for (String header : headers) {
            if (header == null) {
                // Null is stored as an empty string, so setHeaderLength never calls getBytes on
                // null.
                theFixedHeaders.add("");
            } else {
                theFixedHeaders.add(header);
            }
        }

        //
        // Reset the header length
        //
        setHeaderLength();
    }

    /**
     * Adds a single fixed header to the end of the list of fixed headers.
     * Subclasses can use this to facilitate progressive population of the
     * fixed headers.
     *
     * @param header the header string
     * @throws MessageException if there's a problem whilst processing the
     *         header.
     */
    void addFixedHeader(String header) throws MessageException {

        // Unlike setFixedHeaders, this checks neither the count nor for null. A null header is
        // stored as is, and setHeaderLength then calls getBytes on it, so callers must pass a
        // non-null value.
        if (theFixedHeaders == null) {
            theFixedHeaders = new ArrayList<String>();
        }

        theFixedHeaders.add(header);

        //
        // Reset the header length
        //
        setHeaderLength();
    }

    /**
     * Check whether the message has header fields.
     *
     * @return true if there are headers (either system or user), false otherwise.
     */
    final boolean hasHeaders() {
        return (theFixedHeaders  != null) || (theUserHeaders   != null);
    }

    /**
     * Check whether the message has user header fields.
     *
     * @return true if there are user headers.
     */
    final boolean hasUserHeaders() {
        return (theUserHeaders != null);
    }

    /**
     * Get a list of all headers.
     *
     * @return A list of the current headers
     */
    final List<String> getAllHeaders() {
        // A new list is built on each call, with fixed headers ahead of user headers, which is the
        // order they are split from on unpacking.
        ArrayList<String> result = new ArrayList<String>();

        if (theFixedHeaders != null) {
            result.addAll(theFixedHeaders);
        }
        if (theUserHeaders != null) {
            result.addAll(theUserHeaders);
        }

        return result;
    }

    /**
     * Retrieve the header field at the given index. The index starts
     * from 0 (zero for the first user header). Returns <code>null</code>
     * if there is no such header.
     *
     * @param index the header index.
     * @return the header object, or <code>null</code> if not there.
     */
    @Override
    public final String getHeader(final int index) {
        // The index counts user headers only. A negative or out-of-range index, or having no user
        // headers, yields null because the exception is swallowed.
        String result = null;

        if (theUserHeaders != null) {
            try {
                result = theUserHeaders.get(index);
            } catch (Throwable t) {
                // Do nothing
            }
        }

        return result;
    }

    /**
     * @param index the index.
     * @return the fixed header.
     */
    protected final String getFixedHeader(final int index) {
        // Valid only after fixed headers exist; until then the list is null.
        return theFixedHeaders.get(index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void setHeaders(final String... headers) throws MessageException {

        // Null or empty input is ignored without error, even when headers were already set.
        if (headers == null || headers.length == 0) {
            return;
        }

        setHeaders(Arrays.asList(headers));
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setHeaders(final List<String> headers) throws MessageException {
        if (headers == null || headers.size() == 0) {
            return;
        }

        // Only user headers are checked, so user headers may follow fixed headers, but only once.
        if (theUserHeaders != null) {
            throw new MessageException("Headers already set");
        }

        theUserHeaders = new ArrayList<String>();
        for (String header : headers) {
            if (header == null) {
                theUserHeaders.add("");
            } else {
                theUserHeaders.add(header);
            }
        }

        //
        // Reset the header length
        //
        setHeaderLength();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final List<String> getHeaders() {
        if (theUserHeaders == null) {
            return Collections.emptyList();
        }

        // This is the internal list itself. Changing it skips setHeaderLength and leaves
        // getHeaderLength stale.
        return theUserHeaders;
    }

    /**
     * @return the message type.
     */
    public final byte getMessageType() {
        return theMessageType;
    }

    /**
     * Calculate and set the header length.
     */
    private void setHeaderLength() {

        //
        // Iterate all the headers and add up the lengths...
        //
        int headerLength = MessageUtils.getStaticHeaderLength();
        // Each header adds its UTF-8 byte count plus one delimiter byte. For example, "ab" and "é"
        // give 2 + 2 + 2 = 6 bytes on top of the static header.
        if (hasHeaders()) {
            List<String> headers = getAllHeaders();

            for (String header : headers) {

                byte[] headerBytes;
                try {
                    headerBytes = header.getBytes("UTF-8");
                } catch (Exception e) {
                    headerBytes = header.getBytes();
                }

                headerLength += headerBytes.length;
            }

            headerLength += headers.size();
        }

        theHeaderLength = headerLength;
    }

    /**
     * Get the network header length.
     *
     * @return the header length, in bytes.
     */
    final int getHeaderLength() {
        return theHeaderLength;
    }


    //
    // Virtual methods
    //
    /**
     * @return true if this is a topic message.
     */
    @Override
    public boolean isTopicMessage() {
        return false;
    }


    /**
     * @return true if this is a client topic message.
     */
    public boolean isClientTopicMessage() {
        return false;
    }

    /**
     * @return true if this is a data message.
     */
    public boolean isDataMessage() {
        return false;
    }


    /**
     * @return true if this is a control message.
     */
    public boolean isControlMessage() {
        return false;
    }


    /**
     * @return true if this is a topic control message.
     */
    public boolean isTopicControlMessage() {
        return false;
    }


    /**
     * @return true if this is an external publisher control message.
     */
    public boolean isExternalPublisherControlMessage() {
        return false;
    }


    /**
     * @return true if is TopicAddMessage.
     */
    public boolean isTopicAdd() {
        return false;
    }


    /**
     * @return true if is TopicRemoveMessage.
     */
    public boolean isTopicRemove() {
        return false;
    }


    /**
     * @return true if this is a close request.
     */
    public boolean isCloseRequest() {
        return false;
    }

    /**
     * @return true if is AbortNotification.
     */
    public boolean isAbortNotification() {
        return false;
    }

    public boolean isServerPingMessage() {
        return false;
    }

    public boolean isClientPingMessage() {
        return false;
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public final boolean isExpedited() {
        return thisIsExpedited;
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public void setExpedited(final boolean expedited) {
        thisIsExpedited = expedited;
    }

    /**
     * Reset the timestamp - useful for recycling messages.
     *
     * @param timestamp the new timestamp.
     */
    public final void setTimestamp(long timestamp) {
        theTimestamp = timestamp;
    }

    /**
     * @return the timestamp.
     */
    public final long getTimestamp() {
        return theTimestamp;
    }

    /**
     * @return true if the message is locked.
     */
    public final boolean isLocked() {
        return thisIsLocked;
    }

    /**
     * @param value whether the message is locked.
     */
    public final void setLocked(boolean value) {
        thisIsLocked = value;
    }

    /**
     * @param capabilities the connection capabilities.
     * @return the buffer to write.
     * @throws MessageException on error.
     */
    public abstract ByteBuffer
        getBufferForWriting(ConnectionCapabilities capabilities)
        throws MessageException;

    /**
     * Writes the message into the given buffer.
     *
     * @param writeBuffer the buffer to write to.
     * @param capabilities the connection capabilities.
     * @throws MessageException on error.
     */
    public final void write(final ByteBuffer writeBuffer,
            ConnectionCapabilities capabilities)
        throws MessageException {
        if (writeBuffer != null) {
            try {
                // put copies the remaining bytes of the returned buffer and advances writeBuffer.
                // Too little space, or any other failure, surfaces as a MessageException. A null
                // writeBuffer is silently skipped.
                writeBuffer.put(getBufferForWriting(capabilities));
            } catch (Throwable t) {
                throw new MessageException("Unable to write message to buffer", t);
            }
        }
    }


    /**
     * Check whether this is an ACK message.
     *
     * @return true if yes.
     */
    public boolean isAckMessage() {
        return false;
    }


    /**
     * Check whether this is an ACK-required message.
     *
     * @return true if yes.
     */
    public boolean isAckRequired() {
        return false;
    }


    /**
     * Get the message Id. By default this is the empty string.
     *
     * @return the id.
     */
    public String getAckId() {
        return "";
    }


    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public int compareTo(Message other) {
        return DEFAULT_COMPARATOR.compare(this, other);
    }

    /**
     *
     * {@inheritDoc}
     *
     */
    @Override
    public final int compareTo(Message other, MessageComparator comparator) {
        // A null comparator falls back to compareTo(other), which a subclass may override, so it
        // need not use DEFAULT_COMPARATOR.
        if (comparator == null) {
            return compareTo(other);
        }

        return comparator.compare(this, other);
    }

    /**
     * {@inheritDoc}
     */
    //
    // Developers note: this method is final so that it cannot
    // be overridden.  Instead, derived classes should override
    // equalsMessage(Message).
    //
    @Override
    public final boolean equals(final Object o) {
        // Only MessageImpl instances can be equal. Any other Message implementation compares
        // unequal here.
        if (o == null || !(o instanceof MessageImpl)) {
            return false;
        }

        return equalsMessage((Message) o);
    }


    /**
     * Standard equality test for messages. Defaults to the
     * default comparator. Derived classes may override this
     * method.
     *
     * @param o the object to compare.
     * @return true if the default comparator considers the
     *              messages equal.
     */
    protected boolean equalsMessage(Message o) {
        return DEFAULT_COMPARATOR.equals(this, o);
    }
}
