package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.io.message.ChannelMessage;
import com.dortaria.diffusion.utils.utf8.CustomUtf8Encoder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The base class from which all Messages derive
 *
 */
public abstract class MessageImpl implements Message, ChannelMessage {

    private byte theMessageType;
    private int theHeaderLength = MessageUtils.getStaticHeaderLength();
    private boolean isHeaderLengthComputed = false;
    private List<String> theFixedHeaders = null;
    private List<String> theUserHeaders = null;
    private boolean thisIsLocked = false;
    private boolean thisIsFragmented = false;
    private FragmentationDetails fragmentationDetails = null;
    /**
     * This stays -1 unless the headers were unpacked from a ByteBuffer.
     */
    private int theDataPosition = -1;
    private int theOriginalMessageSize;

    /**
     * Constructor for creating a new message instance
     *
     * @param messageType
     */
    protected MessageImpl(byte messageType) {
        // Fragmented is only ever set here, never cleared, so a fragmented type marks the message
        // for good.
        setMessageType(messageType);
    }

    /**
     * Constructor for creating a message from incoming message
     *
     * @param messageType
     * @param buffer
     * @param headerTransformer
     * @throws MessageException
     */
    protected MessageImpl(byte messageType,
                          ByteBuffer buffer,
                          MessageHeaderTransformer headerTransformer) throws MessageException {
        // The type must be set first, because unpacking reads thisIsFragmented to decide whether
        // fragment headers are present.
        setMessageType(messageType);
        // unpack headers
        unpackHeaders(buffer, headerTransformer);
    }

    /**
     * Constructor for creating a message from incoming message
     *
     * @param messageType
     * @param externalMessage
     * @throws MessageException
     */
    protected MessageImpl(byte messageType,
                          ExternalMessage externalMessage) throws MessageException {
        setMessageType(messageType);
        // Headers come as strings, so theDataPosition keeps its -1 default.
        theOriginalMessageSize = externalMessage.getOriginalMessageSize();
        unpackHeaders(externalMessage.getHeaders(), externalMessage.getHeaderTransformer());
    }

    protected MessageImpl(MessageImpl m) throws MessageException {
        // The copy shares the header lists and fragmentation details with the source. Locking
        // first means setHeaders rejects changes to them.
        if (!m.thisIsLocked) {
            throw new IllegalArgumentException("Cannot shallow clone an unlocked message");
        }

        thisIsLocked = true;
        theDataPosition = m.theDataPosition;
        // The header length is taken from the source; if the source never computed it, the copy
        // computes it from the shared headers.
        this.isHeaderLengthComputed = m.isHeaderLengthComputed;
        this.theFixedHeaders = m.theFixedHeaders;
        this.theUserHeaders = m.theUserHeaders;
        this.theHeaderLength = m.theHeaderLength;
        this.theOriginalMessageSize = m.theOriginalMessageSize;
        this.theMessageType = m.theMessageType;
        this.thisIsFragmented = m.thisIsFragmented;
        this.fragmentationDetails = m.fragmentationDetails;
    }

    /**
     * Set the Message type
     *
     * @param messageType
     */
    public void setMessageType(byte messageType) {
        if (FragmentedMessageHelper.isFragmentedType(messageType)) {
            thisIsFragmented = true;
        }
        theMessageType = messageType;
    }

    private void unpackHeaders(ByteBuffer buffer,
                               MessageHeaderTransformer headerTransformer) throws MessageException {
        // The length is read at the current position, and both the position and the limit are
        // restored below.
        final int messageLength = MessageUtils.getMessageLength(buffer);
        final int startPosition = buffer.position();
        final int currentLimit = buffer.limit();
        // Set buffer to start of headers
        buffer.position(startPosition + MessageUtils.getStaticHeaderLength());
        // Set limit to end of full message
        buffer.limit(startPosition + messageLength);
        // The size counts everything after the static header up to the end of this message.
        // Example: start 0, length 100 and a 3-byte static header give 97.
        theOriginalMessageSize = buffer.remaining();
        // Get headers
        // this will also set the position in the buffer to the byte following the protocol delimiter
        String[] headers = MessageUtils.splitUntil(buffer,
                                                   (byte) 2,
                                                   (byte) 1);
        // Message data begins at the byte after the protocol delimiter.
        theDataPosition = buffer.position();
        // Reset buffer to start of message
        buffer.position(startPosition);
        // The original limit is restored so the caller can read any bytes after this message.
        buffer.limit(currentLimit);

        // An empty split result is treated as a missing delimiter.
        if (headers.length == 0) {
            throw new MessageException("Header delimiter not found in message");
        }

        unpackHeaders(headers, headerTransformer);
    }

    /**
     * Unpack headers from a set of String[]'s.
     *
     * @param headerList
     * @param headerTransformer
     * @throws MessageException
     */
    private void unpackHeaders(String[] headerList,
                               MessageHeaderTransformer headerTransformer) throws MessageException {
        // Wire order: the first fixed header, then any fragment headers, then the remaining fixed
        // headers, then user headers. Example with 2 fixed headers and [F0, id, 3/5, 400, F1, U0]:
        // the fixed headers are F0 and F1, and U0 is a user header.
        int numberOfFixedHeaders = getNumberOfFixedHeaders();
        int numberOfFragmentHeaders = 0;

        if (thisIsFragmented) {
            numberOfFragmentHeaders = upackHeadersForFragment(headerList);
        }

        if ((headerList != null)
            && ((headerList.length - numberOfFragmentHeaders) > 0)) {
            if ((headerList.length - numberOfFragmentHeaders) < numberOfFixedHeaders) {
                throw new MessageException("Only "
                                           + headerList.length
                                           + " headers when at least "
                                           + numberOfFixedHeaders
                                           + " required");
            }
            if (numberOfFixedHeaders > 0) {
                // Fixed headers are set by top level class
                theFixedHeaders = new ArrayList<String>(numberOfFixedHeaders);
                theFixedHeaders.add(headerList[0]);
            }

            int i = 1;
            for (; i < numberOfFixedHeaders; i++) {
                theFixedHeaders.add(headerList[i + numberOfFragmentHeaders]);
            }

            int headersThusFar = numberOfFixedHeaders + numberOfFragmentHeaders;
            // theUserHeaders stays null unless headers exist beyond the fixed and fragment ones,
            // so the loop below only runs when it is non-null.
            if (headersThusFar < headerList.length) {
                // One or more headers beyond fixed headers. Add to user supplied
                theUserHeaders = new ArrayList<String>(headerList.length
                                                       - headersThusFar);
            }

            for (i = headersThusFar; i < headerList.length; i++) {
                theUserHeaders.add(headerList[i]);
            }
        }
        else {
            // A message with no headers is accepted only for types that declare no fixed headers.
            if (numberOfFixedHeaders > 0) {
                throw new MessageException("No headers supplied");
            }
        }

        if (numberOfFixedHeaders > 0) {
            applyFixedHeaders(theFixedHeaders, headerTransformer);
        }
    }

    /**
     * Index 0 holds the first fixed header, 1 the correlation id and 2 the part, in the form
     * "part" or "part/total". A body size at index 3 is read only when the total is above 0.
     */
    private int upackHeadersForFragment(String[] headerList) throws MessageException {
        /*
        FragmentationDetails:
            correlationId, partNum [, total, bodySize ]
            partNum / total
        */
        if (headerList.length < 3) {
            throw new MessageException("Insufficient headers for a fragmented message");
        }

        int numberOfFragmentHeaders;

        String fragCorrelationId = null;
        int fragPartNum = -1;
        int fragTotalParts = -1;
        int fragBodySize = -1;

        int idx;

        fragCorrelationId = headerList[1];

        String partsHeader = headerList[2];
        idx = partsHeader.indexOf('/');

        if (idx != -1) {
            // Example: "2/5" gives part 2 of 5. Integer.parseInt throws an unchecked
            // NumberFormatException on non-numeric text.
            fragPartNum = Integer.parseInt(partsHeader.substring(0, idx));
            fragTotalParts = Integer.parseInt(partsHeader.substring(idx + 1));
        }
        else {
            fragPartNum = Integer.parseInt(partsHeader);
        }

        // A total of 0 or none ("3" or "3/0") leaves the body size at -1 and counts only 2
        // fragment headers.
        if (fragTotalParts > 0) {
            if (headerList.length < 4) {
                throw new MessageException("Insufficient headers for a fragmented message");
            }
            fragBodySize = Integer.parseInt(headerList[3]);
            numberOfFragmentHeaders = 3;
        }
        else {
            numberOfFragmentHeaders = 2;
        }

        setFragmentationDetails(new FragmentationDetails(fragCorrelationId,
                                                         fragPartNum,
                                                         fragTotalParts,
                                                         fragBodySize));

        return numberOfFragmentHeaders;
    }

    /**
     * Get the number of fixed headers for this type of message
     *
     * @return The number of fixed headers
     */
    protected int getNumberOfFixedHeaders() {
        // The default is no fixed headers. Subclasses that override this also read them in
        // applyFixedHeaders.
        return 0;
    }

    /**
     * Apply the fixed headers to this message
     *
     * @param fixedHeaders
     * @param headerTransformer
     * @throws MessageException
     */
    protected void applyFixedHeaders(List<String> fixedHeaders,
                                     MessageHeaderTransformer headerTransformer) throws MessageException {
    }

    /**
     * Set an array of fixed headers.
     *
     * @param fixedHeaders
     */
    protected void setFixedHeaders(String... fixedHeaders) {
        if ((fixedHeaders == null) || (fixedHeaders.length == 0)) {
            throw new IllegalArgumentException("No headers supplied");
        }

        // Any earlier fixed headers are replaced, not added to.
        theFixedHeaders = new ArrayList<String>(fixedHeaders.length);
        for (final String header : fixedHeaders) {
            // We have to guard against null headers because they won't get written to the bytebuffer
            if (header == null) {
                theFixedHeaders.add("");
            }
            else {
                theFixedHeaders.add(header);
            }
        }
        // Clearing the flag makes the next getHeaderLength recompute the length with the new
        // headers.
        this.isHeaderLengthComputed = false;
    }

    void addFixedHeader(String fixedHeader) throws MessageException {
        if (theFixedHeaders == null) {
            theFixedHeaders = new ArrayList<String>();
        }
        theFixedHeaders.add(fixedHeader);
        this.isHeaderLengthComputed = false;
    }

    /**
     * Return sub-set of fixed headers
     *
     * @return Fixed header sub-set
     */
    final List<String> getFixedHeaders() {
        return theFixedHeaders;
    }

    /**
     * Return set of user headers
     *
     * @return User headers
     */
    final List<String> getUserHeaders() {
        return theUserHeaders;
    }

    /**
     * Returns true if this message has any headers
     *
     * @return boolean
     */
    final boolean hasHeaders() {
        return ((theFixedHeaders != null) || (theUserHeaders != null));
    }

    final boolean hasUserHeaders() {
        return theUserHeaders != null;
    }

    /**
     * Get all headers, fixed headers first, then user headers.
     *
     * @return List of headers
     */
    final List<String> getAllHeaders() {
        final int fhSize = theFixedHeaders != null ? theFixedHeaders.size() : 0;
        final int uhSize = theUserHeaders != null ? theUserHeaders.size() : 0;
        ArrayList<String> headers = new ArrayList<String>(fhSize + uhSize);

        // Add the fixed headers if they were set.
        if (theFixedHeaders != null) {
            headers.addAll(theFixedHeaders);
        }
        if (theUserHeaders != null) {
            headers.addAll(theUserHeaders);
        }
        return headers;
    }

    /**
     * Return a specific header.
     *
     * @param index
     * @return The header
     */
    @Override
    public final String getHeader(int index) {
        // The index refers to user headers only. An out-of-range index, or no user headers, gives
        // null instead of an exception.
        String header = null;
        if (theUserHeaders != null) {
            try {
                header = theUserHeaders.get(index);
            }
            catch (Throwable ex) {
                // ignore
            }
        }
        return header;
    }

    /**
     * Get a fixed header
     *
     * @param index
     * @return Fixed header
     */
    protected final String getFixedHeader(int index) {
        // This throws if no fixed headers were set.
        return theFixedHeaders.get(index);
    }

    /**
     * Set the headers for the item. These headers should be specific to this
     * particular item.
     *
     * @param headers
     * @throws MessageException
     */
    @Override
    public final void setHeaders(String... headers) throws MessageException {
        // Passing no headers is silently ignored, matching the List overload.
        if ((headers == null) || (headers.length == 0)) {
            return;
        }
        setHeaders(Arrays.asList(headers));
    }

    @Override
    public void setHeaders(List<String> headers) throws MessageException {
        // Ignore request to set zero headers
        if (headers == null || headers.size() == 0) {
            return;
        }

        // User headers can be set only once, and only before locking. The "already set" check
        // comes first.
        if (theUserHeaders != null) {
            throw new MessageException("Headers already set");
        }

        if (isLocked()) {
            throw new MessageException("Message is locked");
        }

        theUserHeaders = new ArrayList<String>();

        // We have to guard against null headers because they won't get written to the bytebuffer
        for (final String header : headers) {
            if (header == null) {
                theUserHeaders.add("");
            }
            else {
                theUserHeaders.add(header);
            }
        }
        this.isHeaderLengthComputed = false;
    }

    /**
     * Gets the user headers for this message instance.
     *
     * @return an <code>List</code>. Might be empty.
     */
    @Override
    public final List<String> getHeaders() {
        if (theUserHeaders == null) {
            return Collections.emptyList();
        }
        // The stored list itself is returned, not a copy.
        return theUserHeaders;
    }

    /**
     * @return Message type
     */
    public final byte getMessageType() {
        return theMessageType;
    }

    public final boolean isFragmented() {
        return thisIsFragmented;
    }

    public boolean isFragment() {
        return false;
    }

    public void setFragmented(boolean isFragmented) {
        thisIsFragmented = isFragmented;
    }

    public void setFragmentationDetails(FragmentationDetails fragmentationDetails) {
        this.fragmentationDetails = fragmentationDetails;
    }

    public FragmentationDetails getFragmentationDetails() {
        return this.fragmentationDetails;
    }

    /**
     * The length is the static header, plus the encoded byte length of every header, plus one
     * delimiter byte per header. Example: headers "ab" and "cde" add 5 + 2 = 7 bytes.
     */
    private void setHeaderLength() {
        int headerLength = MessageUtils.getStaticHeaderLength();

        if (hasHeaders()) {
            headerLength = headersLength(headerLength, theFixedHeaders);
            headerLength = headersLength(headerLength, theUserHeaders);

            final int fhSize = theFixedHeaders != null ? theFixedHeaders.size() : 0;
            final int uhSize = theUserHeaders != null ? theUserHeaders.size() : 0;
            headerLength += (fhSize + uhSize);
        }
        this.theHeaderLength = headerLength;
    }

    private int headersLength(int headerLength,
                              List<String> headers) {
        if (headers == null) {
            return headerLength;
        }

        for (int i = 0; i < headers.size(); i++) {
            final String header = headers.get(i);
            final int l = CustomUtf8Encoder.stringLengthInBytes(header);

            // If we get a -1 here then we have gotten a malformed string
            if (l == -1) {
                // This is unchecked, so it escapes methods that declare only MessageException.
                throw new RuntimeException("Malformed header");
            }
            headerLength += l;
        }
        return headerLength;
    }

    final int getHeaderLength() {
        // The length is computed lazily. Every method that changes headers clears the flag.
        if (!isHeaderLengthComputed) {
            setHeaderLength();
            isHeaderLengthComputed = true;
        }
        return theHeaderLength;
    }

    ///////////////////// Definitions of common boolean logic methods /////////////////////////
    @Override public boolean isTopicMessage() {
        return false;
    }

    public boolean isClientTopicMessage() {
        return false;
    }

    public boolean isDataMessage() {
        return false;
    }

    public boolean isControlMessage() {
        return false;
    }

    public boolean isTopicControlMessage() {
        return false;
    }

    public boolean isTopicAdd() {
        return false;
    }

    public boolean isTopicRemove() {
        return false;
    }

    public boolean isCloseRequest() {
        return false;
    }

    public boolean isAbortNotification() {
        return false;
    }

    public boolean isServerPingMessage() {
        return false;
    }

    public boolean isClientPingMessage() {
        return false;
    }

    public boolean isCredentialsMessage() {
        return false;
    }

    public boolean isCredentialsRejectedMessage() {
        return false;
    }

    public boolean isFetchRequest() {
        return false;
    }

    public boolean isTopicStatus() {
        return false;
    }

    public boolean isCancelFragments() {
        return false;
    }

    public final boolean isLocked() {
        return thisIsLocked;
    }

    public final void setLocked(boolean isLocked) throws MessageException {
        // Only true is a valid argument. This check runs only when assertions are enabled.
        assert isLocked;

        // Do not permit duplicate locks
        if (thisIsLocked) {
            return;
        }

        thisIsLocked = isLocked;

        // The hook runs once, after the flag is set, so overrides already see isLocked() return
        // true.
        onMessageLocked();
    }

    /**
     * Intended for override by sub classes to be alerted when the message is locked
     */
    protected void onMessageLocked() throws MessageException {

    }

    // ByteBuffer manipulation
    public final void write(ByteBuffer buffer,
                            ConnectionCapabilities connectionCaps) throws MessageException {
        // A null buffer writes nothing and raises no error.
        if (buffer != null) {
            try {
                buffer.put(getBufferForWriting(connectionCaps));
            }
            catch (Throwable ex) {
                // Any failure, such as a BufferOverflowException when the buffer lacks room, is
                // wrapped in MessageException.
                throw new MessageException("Unable to write message to buffer", ex);
            }
        }
    }

    public boolean isAckMessage() {
        return false;
    }

    public boolean isAckRequired() {
        return false;
    }

    public String getAckId() {
        return "";
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////  Protected methods ///////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////
    protected final void headersToString(StringBuilder string,
                                   boolean rawString) {
        // Headers are joined with "<FD>", and "<RD>" is always appended, even when there are no
        // headers.
        List<String> headers = getAllHeaders();
        boolean delimiter = false;
        int index = 0;

        for (final String header : headers) {
            if (delimiter) {
                string.append("<FD>");
            }
            else {
                delimiter = true;
            }
            string.append(formatHeaderToString(index, header, rawString));
            index++;
        }
        string.append("<RD>");
    }

    protected String formatHeaderToString(int index,
                                          String value,
                                          boolean rawString) {
        return value;
    }

    @Override
    public String logMessage(boolean thisIsLoggingMessageData) {
        return toString(thisIsLoggingMessageData);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////  Abstract methods ////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////
    public abstract ByteBuffer getBufferForWriting(ConnectionCapabilities connectionCaps) throws MessageException;

    /**
     * @return Size of the message
     */
    abstract int capacity();

    /////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// Defaulted methods /////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////
    public boolean requiresFragmentation() {
        return false;
    }

    @Override public final String toString() {
        return toString(true);
    }

    int getDataPosition() {
        return theDataPosition;
    }

    public int getOriginalMessageSize() {
        return theOriginalMessageSize;
    }

    public boolean canConflate() {
        return false;
    }
}
