package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageComparator;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.io.message.ChannelMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic superclass for most message types handled by Diffusion,
 * providing generic methods for handling the static and user headers of an
 * incoming message.
 *
 * A ChannelMessage represents a message that can be written to a channel.
 *
 * This class is NOT synchronised.
 */
@SuppressWarnings({"checkstyle:VisibilityModifier", "checkstyle:DesignForExtension"})
public abstract class MessageImpl implements Message, ChannelMessage {

  /**
   * The logger.
   */
  private static final Logger LOG = LoggerFactory.getLogger(MessageImpl.class);

  /**
   * The default comparator.
   */
  static final MessageComparator DEFAULT_COMPARATOR = new MessageComparator();

  /**
   * The type of this message.
   */
  private byte theMessageType;

  /**
   * The length of the static headers of this message (set if known) and is
   * initialised to the length of the static headers as defined for the
   * MessageUtils being used.
   */
  private int theHeaderLength;

  /**
   * Records whether the header length has been computed.
   */
  private boolean isHeaderLengthComputed;

  /**
   * The message headers for the fixed header fields. This is not final
   * because it is created and the headers added by the constructors for the
   * subclasses and so cannot be created when the object is constructed.
   */
  private List<String> theFixedHeaders;

  /**
   * The message headers for the user specified headers. This is not final because it is created and the headers
   * added by the constructors for the subclasses and so cannot be created when the object is constructed.
   */
  private List<String> theUserHeaders;

  /**
   * The timestamp for the message.
   */
  private long theTimestamp;

  /**
   * Whether the message is to be sent ahead of normal messages.
   */
  private boolean thisIsExpedited = false;

  /**
   * Whether the message is locked against further modification.
   */
  private boolean thisIsLocked;

  /**
   * Whether this messages requires/is fragmentation.
   */
  private boolean thisIsFragmented;

  /**
   * The fragmentation details, set if the message is a fragment.
   */
  private FragmentationDetails fragmentationDetails;

  /**
   * The position of the data within the message buffer.
   */
  private int theDataPosition;

  /**
   * The original message size (not including the static header).
   */
  private int theOriginalMessageSize;

  /**
   * Constructs a new message of the specified type.
   * @param messageType the type of the message to construct
   */
  protected MessageImpl(byte messageType) {
    // The header length starts as just the static header. It is recomputed lazily from the headers
    // once any are set.
    theHeaderLength = MessageUtils.getStaticHeaderLength();
    isHeaderLengthComputed = false;
    theFixedHeaders = null;
    theUserHeaders = null;
    // -1 means no data position is known. Only unpacking from a buffer sets it.
    theDataPosition = -1;
    theTimestamp = System.currentTimeMillis();
    thisIsLocked = false;
    thisIsFragmented = false;
    fragmentationDetails = null;
    // This is called last so the fragmented flag follows the type. It can set the flag but never
    // clears it; only setFragmented does that.
    setMessageType(messageType);
  }

  /**
   * Constructs a new Message object from a byte buffer.
   * @param messageType the type of the message to construct
   * @param buffer the byte buffer to wrap
   * @param headerTransformer a transformer for mapping special headers
   * @throws MessageException if unable to unpack the headers
   */
  protected MessageImpl(byte messageType, ByteBuffer buffer,
                        MessageHeaderTransformer headerTransformer)
      throws MessageException {
    // Headers are unpacked after this(messageType), so the fragmented flag derived from the type
    // decides how they are parsed.
    this(messageType);
    unpackHeaders(buffer, headerTransformer);
  }

  /**
   * Constructs a new Message object from an external representation.
   *
   * @param messageType The message type
   * @param externalMessage The external representation to unpack.
   * @throws MessageException If a problem occurs unpacking the message.
   */
  protected MessageImpl(byte messageType, ExternalMessage externalMessage)
      throws MessageException {
    this(messageType);
    theOriginalMessageSize = externalMessage.getOriginalMessageSize();
    unpackHeaders(externalMessage.getHeaders(), externalMessage.getHeaderTransformer());
  }

  /**
   * Constructs a shallow copy of a locked message, sharing its headers.
   * @param m the locked message to copy
   * @throws MessageException if the copy cannot be made
   */
  protected MessageImpl(MessageImpl m) throws MessageException {
    if (!m.thisIsLocked) {
      throw new IllegalArgumentException("Cannot shallow clone an unlocked message");
    }
    thisIsLocked = true;
    theDataPosition = m.theDataPosition;
    isHeaderLengthComputed = m.isHeaderLengthComputed;
    theFixedHeaders = m.theFixedHeaders;
    theUserHeaders = m.theUserHeaders;
    theHeaderLength = m.theHeaderLength;
    theOriginalMessageSize = m.theOriginalMessageSize;
    theMessageType = m.theMessageType;
    theTimestamp = m.theTimestamp;
    thisIsFragmented = m.thisIsFragmented;
    fragmentationDetails = m.fragmentationDetails;
  }

  /**
   * Set the message type of a message.
   * @param messageType the message type to set
   */
  public void setMessageType(byte messageType) {
    // This only ever sets the flag. A non-fragmented type leaves an earlier true value in place.
    if (FragmentedMessageHelper.isFragmentedType(messageType)) {
      thisIsFragmented = true;
    }
    this.theMessageType = messageType;
  }

  /**
   * Unpacks the headers from a given buffer.
   * @param buffer the buffer containing the raw data for the message
   * @param headerTransformer a transformer for mapping special headers
   * @throws MessageException if unable to unpack the headers or unable to read the data
   */
  private void unpackHeaders(ByteBuffer buffer,
                             MessageHeaderTransformer headerTransformer) throws MessageException {
    // Position and limit are narrowed to this one message and then restored, so the caller sees
    // the buffer unchanged. For example, start 0, length 100 and a static header of 6 give
    // position 6, limit 100, and an original size of 94.
    int messageLength = MessageUtils.getMessageLength(buffer);
    int startPosition = buffer.position();
    int currentLimit = buffer.limit();
    buffer.position(startPosition + MessageUtils.getStaticHeaderLength());
    buffer.limit(startPosition + messageLength);
    theOriginalMessageSize = buffer.remaining();
    // Headers are separated by byte 2 and end at byte 1
    String[] headers = MessageUtils.splitUntil(buffer, (byte) 2, (byte) 1);
    // This is an absolute index into the buffer, taken where splitUntil left the position after
    // the headers.
    theDataPosition = buffer.position();
    buffer.position(startPosition);
    buffer.limit(currentLimit);
    // An empty result means no header delimiter was found. It is checked only after the position
    // and limit are restored.
    if (headers.length == 0) {
      throw new MessageException("Header delimiter not found in message");
    }
    unpackHeaders(headers, headerTransformer);
  }

  /**
   * Unpacks the headers from a given list of header values.
   * @param headerList the header values
   * @param headerTransformer a transformer for mapping special headers
   * @throws MessageException if unable to unpack the headers
   */
  private void unpackHeaders(String[] headerList,
                             MessageHeaderTransformer headerTransformer) throws MessageException {
    int numberOfFixedHeaders = getNumberOfFixedHeaders();
    int numberOfFragmentHeaders = 0;
    if (thisIsFragmented) {
      // A fragmented message needs at least a first header, a correlation id and a part header.
      if (headerList.length < 3) {
        throw new MessageException("Insufficient headers for a fragmented message");
      }

      // Extract fragment information
      String fragCorrelationId = null;
      int fragPartNum = -1;
      int fragTotalParts = -1;
      int fragBodySize = -1;

      fragCorrelationId = headerList[1];
      String partsHeader = headerList[2];
      // The part header is either "part/total" or just "part". For example, "2/5" gives part 2 of
      // 5, and "2" leaves the total at -1.
      int idx = partsHeader.indexOf('/');
      if (idx != -1) {
        fragPartNum = Integer.parseInt(partsHeader.substring(0, idx));
        fragTotalParts = Integer.parseInt(partsHeader.substring(idx + 1));
      } else {
        fragPartNum = Integer.parseInt(partsHeader);
      }

      // When a total is present, a fourth header holds the body size and three fragment headers
      // are consumed; otherwise two are.
      if (fragTotalParts > 0) {
        if (headerList.length < 4) {
          throw new MessageException("Insufficient headers for a fragmented message");
        }
        fragBodySize = Integer.parseInt(headerList[3]);
        numberOfFragmentHeaders = 3;
      } else {
        numberOfFragmentHeaders = 2;
      }
      setFragmentationDetails(new FragmentationDetails(fragCorrelationId, fragPartNum, fragTotalParts, fragBodySize));
    }

    if (headerList != null && (headerList.length - numberOfFragmentHeaders) > 0) {
      if ((headerList.length - numberOfFragmentHeaders) < numberOfFixedHeaders) {
        throw new MessageException(
            "Only " + headerList.length + " headers when at least " + numberOfFixedHeaders + " required");
      }
      // Fragment headers sit after the first header. So the fixed headers are header 0 plus those
      // following the fragment headers. For example, with 2 fixed headers and [a, id, 2/5, 100, b,
      // u1], the fixed headers are [a, b] and the user headers are [u1].
      if (numberOfFixedHeaders > 0) {
        theFixedHeaders = new ArrayList<>();
        // The first field always precedes any fragment headers
        theFixedHeaders.add(headerList[0]);
      }
      for (int i = 1; i < numberOfFixedHeaders; i++) {
        theFixedHeaders.add(headerList[i + numberOfFragmentHeaders]);
      }

      // Everything after the fixed and fragment headers is a user header. The user list is created
      // only if at least one exists.
      for (int i = numberOfFixedHeaders + numberOfFragmentHeaders; i < headerList.length; i++) {
        if (theUserHeaders == null) {
          theUserHeaders = new ArrayList<>();
        }
        theUserHeaders.add(headerList[i]);
      }
    } else {
      if (numberOfFixedHeaders > 0) {
        throw new MessageException("No headers supplied");
      }
    }
    // The subclass hook runs only when the subclass declares fixed headers.
    if (numberOfFixedHeaders > 0) {
      applyFixedHeaders(theFixedHeaders, headerTransformer);
    }
  }

  /**
   * Get the number of compulsory fixed message headers for this message.
   * This is message type specific and should be overridden by message types that
   * have fixed headers.
   * @return the number of fixed headers
   */
  protected int getNumberOfFixedHeaders() {
    return 0;
  }

  /**
   * Sets the compulsory fixed message headers for this message.
   * @param fixedHeaders the fixed message headers
   * @param headerTransformer a transformer for mapping special headers
   * @throws MessageException if an error occurs parsing headers
   */
  protected void applyFixedHeaders(List<String> fixedHeaders,
                                   MessageHeaderTransformer headerTransformer) throws MessageException {
    // Default no-op
  }

  /**
   * Sets the compulsory fixed message headers for this message.
   * @param headers the fixed message headers
   * @throws MessageException if no headers supplied
   */
  protected void setFixedHeaders(String... headers) throws MessageException {
    // A null header is stored as an empty string, so later length and string building never meet a
    // null. The cached header length is invalidated.
    if (headers == null || headers.length == 0) {
      throw new MessageException("No headers supplied");
    }
    theFixedHeaders = new ArrayList<>();
    for (String header : headers) {
      if (header == null) {
        theFixedHeaders.add("");
      } else {
        theFixedHeaders.add(header);
      }
    }
    isHeaderLengthComputed = false;
  }

  /**
   * Adds a fixed header at the end of the list of fixed headers.
   * @param header the fixed message header
   */
  void addFixedHeader(String header) throws MessageException {
    if (theFixedHeaders == null) {
      theFixedHeaders = new ArrayList<>();
    }
    theFixedHeaders.add(header);
    // Every header mutator must reset this flag, or getHeaderLength returns a stale value.
    isHeaderLengthComputed = false;
  }

  /**
   * Returns the list of fixed message headers for this message.
   * @return the fixed message headers or null, if none were set
   */
  final List<String> getFixedHeaders() {
    // This returns the live list, not a copy. Changes made through it do not reset the cached
    // header length.
    return theFixedHeaders;
  }

  /**
   * Returns the user headers of this message.
   * @return the user headers or null, if none were set
   */
  final List<String> getUserHeaders() {
    return theUserHeaders;
  }

  /**
   * Returns whether message headers are set.
   * @return true if the headers are set otherwise false
   */
  final boolean hasHeaders() {
    return theFixedHeaders != null || theUserHeaders != null;
  }

  /**
   * Returns whether user headers are set.
   * @return true if user headers are set otherwise false
   */
  final boolean hasUserHeaders() {
    return theUserHeaders != null;
  }

  /**
   * Returns the list of message headers for this message
   * (the fixed headers and then the user headers).
   * @return the message headers
   */
  final List<String> getAllHeaders() {
    // A new list is built on each call, holding the fixed headers first and then the user headers.
    ArrayList<String> headers = new ArrayList<>();
    if (theFixedHeaders != null) {
      headers.addAll(theFixedHeaders);
    }
    if (theUserHeaders != null) {
      headers.addAll(theUserHeaders);
    }
    return headers;
  }

  /**
   * Retrieves the user specified message header.
   * @param headerIndex the index of the header to retrieve
   * @return the header value
   */
  @Override
  public final String getHeader(int headerIndex) {
    // An out-of-range index gives null rather than an exception.
    String header = null;
    if (theUserHeaders != null) {
      try {
        header = theUserHeaders.get(headerIndex);
      } catch (Throwable ex) {
        // Header didn't exist so will return null
      }
    }
    return header;
  }

  /**
   * Retrieves a fixed header value.
   * @param index the index of the required header
   * @return the value of the field
   */
  protected final String getFixedHeader(int index) {
    return theFixedHeaders.get(index);
  }

  /**
   * Sets the user specified message headers.
   * @param headers the message headers
   * @throws MessageException - if headers already set
   */
  @Override
  public final void setHeaders(String... headers) throws MessageException {
    // Null or empty input is a no-op. It neither raises "already set" nor blocks a later call.
    if (headers == null || headers.length == 0) {
      return;
    }
    setHeaders(Arrays.asList(headers));
  }

  /**
   * Sets the user specified message headers.
   * @param headers the message headers
   * @throws MessageException - if headers already set
   */
  @Override
  public void setHeaders(List<String> headers) throws MessageException {
    if (headers == null || headers.size() == 0) {
      return;
    }
    // User headers can be set once only. A second non-empty call fails even when the message is
    // unlocked.
    if (theUserHeaders != null) {
      throw new MessageException("Headers already set");
    }
    if (isLocked()) {
      throw new MessageException("Message is locked");
    }
    theUserHeaders = new ArrayList<>();
    for (String header : headers) {
      if (header == null) {
        theUserHeaders.add("");
      } else {
        theUserHeaders.add(header);
      }
    }
    isHeaderLengthComputed = false;
  }

  /**
   * Returns the user message headers for this message.
   * @return the user message headers or an empty List if there are none
   * @see Message#getHeaders()
   */
  @Override
  public final List<String> getHeaders() {
    // When headers are set, this returns the live list, not a copy.
    if (theUserHeaders == null) {
      return Collections.emptyList();
    }
    return theUserHeaders;
  }

  /**
   * Returns the type of the message.
   * @return the message type
   */
  public final byte getMessageType() {
    return theMessageType;
  }

  /**
   * Tests whether the message is fragmented.
   * @return true if the message is fragmented, otherwise false
   */
  public final boolean isFragmented() {
    return thisIsFragmented;
  }

  /**
   * Tests whether the message is a fragment.
   * This method defaults to false unless overridden
   * @return true if the message is a fragment, otherwise false
   */
  public boolean isFragment() {
    return false;
  }

  /**
   * Set whether the message is fragmented.
   * @param requiresFragmentation Whether the message is to be fragmented
   */
  public void setFragmented(boolean requiresFragmentation) {
    thisIsFragmented = requiresFragmentation;
  }

  /**
   * Sets the fragmentation details for the message.
   *
   * @param fragmentationDetails The fragmentation details for the message.
   */
  public void setFragmentationDetails(FragmentationDetails fragmentationDetails) {
    this.fragmentationDetails = fragmentationDetails;
  }

  /**
   * Get the fragmentation details.
   *
   * @return The fragmentation details
   */
  public FragmentationDetails getFragmentationDetails() {
    return fragmentationDetails;
  }

  /**
   * This calculates the full header length of the message.
   */
  private void setHeaderLength() {
    // Length = static header + UTF-8 bytes of each header + one delimiter byte per header. For
    // example, static 6 with "ab" and "é" gives 6 + 2 + 2 + 2 = 12. The platform charset is used
    // only if UTF-8 encoding throws.
    int headerLength = MessageUtils.getStaticHeaderLength();
    if (hasHeaders()) {
      List<String> headers = getAllHeaders();
      for (String header : headers) {
        byte[] headerBytes;
        try {
          headerBytes = header.getBytes("UTF-8");
        } catch (Exception ex) {
          headerBytes = header.getBytes();
        }
        headerLength += headerBytes.length;
      }
      headerLength += headers.size();
    }
    theHeaderLength = headerLength;
  }

  /**
   * Returns the full header length of the message (for calculating indexes).
   *
   * @return the full header length of the message
   */
  final int getHeaderLength() {
    // The result is cached until a header mutator clears isHeaderLengthComputed.
    if (!isHeaderLengthComputed) {
      setHeaderLength();
      isHeaderLengthComputed = true;
    }
    return theHeaderLength;
  }

  /**
   * Tests whether the message is a topic message.
   *
   * @return <code>true</code> if the message is a topic message, otherwise
   * <code>false</code>
   */
  @Override
  public boolean isTopicMessage() {
    return false;
  }

  /**
   * Is the message an external publisher control message.
   * @return true if this is an external publisher control message
   */
  public boolean isExternalPublisherControlMessage() {
    return false;
  }

  /**
   * Tests whether the message is a topic message from client.
   *
   * @return <code>true</code> if the message is a topic message from client,
   * otherwise <code>false</code>
   */
  public boolean isClientTopicMessage() {
    return false;
  }

  /**
   * Tests whether the message is a data message.
   *
   * @return <code>true</code> if the message is a data message, otherwise
   * <code>false</code>
   */
  public boolean isDataMessage() {
    return false;
  }

  /**
   * Tests whether the message is a control message.
   *
   * @return <code>true</code> if the message is a control message, otherwise
   * <code>false</code>
   */
  public boolean isControlMessage() {
    return false;
  }

  /**
   * Tests whether the message is a topic control message.
   *
   * @return <code>true</code> if the message is a topic control message, otherwise
   * <code>false</code>
   */
  public boolean isTopicControlMessage() {
    return false;
  }

  /**
   * Tests whether the message is a topic add control message.
   *
   * @return <code>true</code> if the message is a topic add control message,
   * otherwise <code>false</code>
   */
  public boolean isTopicAdd() {
    return false;
  }

  /**
   * Tests whether the message is a topic remove control message.
   *
   * @return <code>true</code> if the message is a topic remove control message,
   * otherwise <code>false</code>
   */
  public boolean isTopicRemove() {
    return false;
  }

  /**
   * Test whether the message is a close request message.
   *
   * @return <code>true</code> if the message is close request message,
   * otherwise <code>false</code>
   */
  public boolean isCloseRequest() {
    return false;
  }

  /**
   * Test whether the message is an abort notification message.
   *
   * @return <code>true</code> if the message is abort notification message,
   * otherwise <code>false</code>
   */
  public boolean isAbortNotification() {
    return false;
  }

  /**
   * Test whether the message is a ping request or response message.
   *
   * @return <code>true</code> if the message is a ping request or response
   * message, otherwise <code>false</code>
   */
  public boolean isServerPingMessage() {
    return false;
  }

  /**
   * Test whether the message is a client ping request or response message.
   *
   * @return <code>true</code> if the message is a client ping request or response
   * message, otherwise <code>false</code>
   */
  public boolean isClientPingMessage() {
    return false;
  }

  public boolean isCredentialsMessage() {
    return false;
  }

  public boolean isCredentialsRejectedMessage() {
    return false;
  }

  /**
   * Tests whether the message is a fetch request message.
   * @return true if a fetch request message, otherwise false
   */
  public boolean isFetchRequest() {
    return false;
  }

  /**
   * Tests whether the message is a status request message.
   * @return <code>true</code> if a status request message, otherwise <code>false</code>
   */
  public boolean isTopicStatus() {
    return false;
  }

  /**
   * Tests whether the message is a cancel fragments message.
   * @return true if a cancel fragments message, otherwise false
   */
  public boolean isCancelFragments() {
    return false;
  }

  /**
   * Tests whether the message is to be sent ahead of normal messages.
   * @return true if the message is expedited, otherwise false
   */
  public final boolean isExpedited() {
    return thisIsExpedited;
  }

  /**
   * Sets whether the message is to be sent ahead of normal messages.
   * @param expedited true to expedite the message
   */
  public void setExpedited(final boolean expedited) {
    thisIsExpedited = expedited;
  }

  /**
   * Sets the timestamp for the message.
   *
   * @param timestamp the timestamp for the message
   */
  public final void setTimestamp(long timestamp) {
    theTimestamp = timestamp;
  }

  /**
   * Gets the timestamp of the message.
   * @return the timestamp
   */
  public final long getTimestamp() {
    return theTimestamp;
  }

  /**
   * Returns whether this message has been locked for modification.
   * @return true if the message has been locked otherwise false
   */
  public final boolean isLocked() {
    return thisIsLocked;
  }

  /**
   * Locks modification of this message.
   * @param lock the lock value
   */
  public final void setLocked(boolean lock) {
    // Only locking is expected. With assertions enabled, passing false fails; with them disabled,
    // the message is unlocked.
    assert (lock);
    thisIsLocked = lock;
    onMessageLocked();
  }

  /**
   * Called when the message is locked; subclasses override it to finish their buffers.
   */
  protected void onMessageLocked() {
  }

  /**
   * Writes the message to the buffer. Nothing is written if the buffer is <code>null</code>.
   *
   * @param buffer The {@link ByteBuffer} to write to, or <code>null</code>.
   * @param connectionCapabilities Information about the connection.
   * @throws MessageException if the message could not be written to the buffer.
   */
  public final void write(ByteBuffer buffer, ConnectionCapabilities connectionCapabilities) throws MessageException {
    // A null buffer is skipped silently. Any failure, including too little room in the buffer, is
    // rethrown as a MessageException.
    if (buffer != null) {
      try {
        buffer.put(getBufferForWriting(connectionCapabilities));
      } catch (Throwable e) {
        throw new MessageException("Unable to write message to buffer", e);
      }
    }
  }

  /**
   * Is the message an ack message.
   * @return is this an ack message
   */
  public boolean isAckMessage() {
    return false;
  }

  /**
   * Is the message an acknowledged message.
   * @return is this an acknowledged message
   */
  public boolean isAckRequired() {
    return false;
  }

  /**
   * Gets the ack id.
   * @return the ackId, empty by default
   */
  public String getAckId() {
    return "";
  }

  /**
   * Compares this message to another message using the default comparator.
   *
   * @param message the message to compare
   */
  @Override
  public int compareTo(Message message) {
    return DEFAULT_COMPARATOR.compare(this, message);
  }

  /**
   * Compares this message to another message and orders based on a comparator.
   *
   * @param message the message to compare
   * @param comparator the comparator to use (null = default one)
   */
  @Override
  @SuppressWarnings("checkstyle:FinalParameters")
  public final int compareTo(Message message, MessageComparator comparator) {
    // A null comparator falls back to the default comparator.
    if (comparator == null) {
      return compareTo(message);
    }
    return comparator.compare(this, message);
  }

  /**
   * Indicates whether this message equals another object.
   * For another MessageImpl the comparison is delegated to the equalsMessage
   * method; any error raised by the comparison is logged and gives false.
   *
   * @param object the object to compare
   * @return true if the two objects are equal otherwise false
   */
  @Override
  @SuppressWarnings("checkstyle:FinalParameters")
  public final boolean equals(Object object) {
    if (object == null || !(object instanceof MessageImpl)) {
      return false;
    }
    // Errors raised by the comparison are logged and treated as not equal, so equals never throws.
    try {
      return equalsMessage((Message) object);
    } catch (Throwable e) {
      if (LOG.isErrorEnabled()) {
        LOG.error("Comparator error", e);
      }
      return false;
    }
  }

  /**
   * Indicates whether this message equals another Message.
   *
   * @param message the object to compare
   * @return true if the two objects are equal otherwise false
   */
  protected boolean equalsMessage(Message message) {
    return DEFAULT_COMPARATOR.equals(this, message);
  }

  /**
   * Appends the headers to the supplied StringBuilder, separated by field delimiter markers
   * and followed by a record delimiter marker.
   *
   * @param string the StringBuilder to append to
   * @param isLoggingMessageData Whether message data is being logged
   */
  protected final void headersToString(StringBuilder string, boolean isLoggingMessageData) {
    // Headers are separated by "<FD>", and "<RD>" is always appended, even when there are no
    // headers.
    List<String> headers = getAllHeaders();
    boolean needDelimiter = false;
    int headerIndex = 0;
    for (String header : headers) {
      if (needDelimiter) {
        string.append("<FD>");
      } else {
        needDelimiter = true;
      }
      string.append(formatHeaderToString(headerIndex, header, isLoggingMessageData));
      headerIndex++;
    }
    string.append("<RD>");
  }

  /**
   * Allows subclasses an opportunity to modify how header values are represented in string form.
   *
   * <p>A use case is to mask header values that needn't or shouldn't be logged in their entirety as are the case with
   * credentials.
   *
   * @param index The index of the header.
   * @param value The header value.
   * @param isLoggingMessageData Whether the message data is being logged or not.
   * @return A string representation of the header.
   */
  protected String formatHeaderToString(int index, String value, boolean isLoggingMessageData) {
    return value;
  }

  /**
   * Gets a detailed string representation of the message for tool and server logging purposes.
   *
   * @param isLoggingMessageData Whether message data is being logged
   * @return a string representation of the message
   */
  @Override
  public String logMessage(boolean isLoggingMessageData) {
    return toString(isLoggingMessageData);
  }

  /**
   * Gets the buffer containing all the required data for writing on the
   * connection.
   *
   * @param connectionCapabilities Information about the connection
   * @return the buffer
   * @throws MessageException - if the buffer cannot be produced
   */
  public abstract ByteBuffer getBufferForWriting(ConnectionCapabilities connectionCapabilities)
      throws MessageException;

  /**
   * Returns the buffer capacity of the message.
   *
   * @return the buffer capacity of the message
   */
  abstract int capacity();

  /**
   * Tests whether the message requires fragmentation.
   *
   * @return <code>true</code> if the message requires fragmentation, otherwise <code>false</code>
   */
  public boolean requiresFragmentation() {
    return false;
  }

  /**
   * Gets a string representation of the message for debugging purposes.
   *
   * @return a string representation of the message
   */
  @Override
  public final String toString() {
    // Message data is always included here, whatever the logging configuration says.
    return toString(true);
  }

  /**
   * Get the position into the message buffer where the data starts.
   *
   * @return the data position
   */
  int getDataPosition() {
    return theDataPosition;
  }

  /**
   * Get the original size of the raw message (not including the static header).
   *
   * @return a original size of the raw message in bytes
   */
  public int getOriginalMessageSize() {
    return theOriginalMessageSize;
  }

  /**
   * Returns whether this message can have the same message parts as
   * previous messages for the topic used to reduce the size of the
   * message being sent (known as conflation).
   *
   * @return true if the message can be conflated otherwise false
   */
  public boolean canConflate() {
    return false;
  }
}
