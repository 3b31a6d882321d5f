package com.dortaria.diffusion.message;

import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.message.TopicMessageComparator;
import com.dortaria.diffusion.api.message.TopicMessageComparators;
import com.dortaria.diffusion.clients.ack.AckManager;
import com.dortaria.diffusion.nio.buffers.ByteBufferPool;
import com.dortaria.diffusion.topic.TopicAliasMap;
import com.dortaria.diffusion.topic.TopicSelector;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The class is the base class for all topic based messages.
 * This class provides a mechanism, through the use of an additional
 * header, to acknowledge that a specific message has been received by the
 * receiving party.
 *
 */
public abstract class TopicMessageImpl extends DataMessageImpl
    implements TopicMessage {
    /**
     * The topic name for the message.
     */
    private String theTopicName;

    /**
     * Indicates whether this message should or has been acknowledged.
     */
    private boolean thisRequiresAck = false;

    /**
     * The time outgoing ACK'ed messages can wait before being resent.
     */
    private long theAckTimeout = -1;

    /**
     * Superclass logic for the construction of a new message.
     *
     * @param aMessageType
     * @param aChannelName
     * @param aBufferPool
     * @param aTopicAliasTable 
     * @throws MessageException 
     */
    protected TopicMessageImpl(final byte aMessageType,
        final String aChannelName,
        final ByteBufferPool aBufferPool,
        final TopicAliasMap aTopicAliasTable)
        throws MessageException {
        // setTopicHeader may be overridden, and it runs before any subclass field initialisers.
        // Overrides must not depend on subclass fields.
        super(aMessageType, aBufferPool);

        theTopicName = aChannelName;
        this.setTopicHeader(aChannelName, aTopicAliasTable);
    }

    /**
     * Inbound message constructor.
     *
     * @param aMessageType
     * @param aByteBuffer
     * @param aBufferPool
     * @param aTopicAliasTable 
     * @throws MessageException 
     */
    TopicMessageImpl(final byte aMessageType,
        final ByteBuffer aByteBuffer,
        final ByteBufferPool aBufferPool,
        final TopicAliasMap aTopicAliasTable)
        throws MessageException {
        super(aMessageType, aByteBuffer, aBufferPool, aTopicAliasTable);
    }

    /**
     * Construct a Topic message from a DataMessage.
     *
     * @param aMessageType
     * @param aTopic
     * @param aMessage
     * @throws MessageException
     */
    TopicMessageImpl(final byte aMessageType,
        final String aTopic,
        final DataMessageImpl aMessage)
        throws MessageException {
        // The topic header is set first. setHeaders then brings across the source message's other
        // headers.
        this(aMessageType, aTopic, aMessage.getBufferPool(), null);

        // Copy over the rest of the headers and the message body.
        this.setHeaders(aMessage.getHeaders());
        this.setBodyFromMessage(aMessage);
    }

    /**
     * Sets the topic header depending on whether topic aliasing is in place.
     *
     * @param aTopicString
     * @param aTopicAliasTable 
     * @throws MessageException 
     */
    void setTopicHeader(final String aTopicString,
        final TopicAliasMap aTopicAliasTable /* unused */)
        throws MessageException {
        // Construct the fixed header.
        this.setFixedHeaders(aTopicString);
    }

    /**
     * This is final so every subclass is treated as a topic message by equalsMessage and
     * compareTo.
     */
    @Override
    public final boolean isTopicMessage() {
        return true;
    }

    /**
     * Apply the fixed headers of the message.
     * Validate the topic header.
     * 
     * @param aList
     * @param aHeaderTransformer
     * @throws MessageException 
     */
    @Override
    protected void applyFixedHeaders(final List<String> aList,
        final MessageHeaderTransformer aHeaderTransformer)
        throws MessageException {
        // Set the topic
        this.setTopicName(aList.get(0));
    }

    /**
     * Sets the topic name.
     *
     * @param aTopicName
     */
    protected final void setTopicName(final String aTopicName) {
        // Inbound messages get their topic name only through this method, from applyFixedHeaders.
        theTopicName = aTopicName;
    }

    @Override
    protected int getNumberOfFixedHeaders() {
        // The ACK ID added by setAckRequired counts as a second fixed header.
        if (thisRequiresAck) {
            return 2;
        }

        return 1;
    }

    @Override
    public final String getTopicName() {
        return theTopicName;
    }

    @Override
    public final boolean isFor(final String aTopicSelector) {
        // A selector that cannot be parsed, or any failure while matching, just means no match.
        try {
            final TopicSelector ts =
                TopicSelector.parse(aTopicSelector);

            return ts.matches(this.getTopicName());
        } catch (final Exception exception) {
            return false;
        }
    }

    @Override
    public final boolean isForTopic(final String aTopicName) {
        // This is an exact String.equals match with no selector parsing.
        return this.getTopicName()
            .equals(aTopicName);
    }

    @Override
    public boolean isDelta() {
        return false;
    }

    @Override
    public boolean isTopicLoad() {
        return false;
    }

    @Override
    public final String setAckRequired() throws MessageException {

        // A second call would add another fixed header, so it is refused.
        if (thisRequiresAck) {
            throw new MessageException("ACK Required Already set");
        }

        // The ACK ID becomes fixed header 1, after the topic header at 0, and getAckId reads it
        // from there.
        this.addFixedHeader(AckManager.nextMessageId());

        // The type is switched before the flag is set, and delta and non-delta messages get
        // different ACK types.
        if (this.isDelta()) {
            this.setMessageType((byte) 31);
        } else {
            this.setMessageType((byte) 30);
        }

        thisRequiresAck = true;

        this.setExpedited(true);

        return getFixedHeader(1);
    }

    @Override
    public boolean isAckRequired() {
        return thisRequiresAck;
    }

    @Override
    public String getAckId() {
        if (thisRequiresAck) {
            return getFixedHeader(1);
        }
        return null;
    }

    @Override
    public final void setAckTimeout(final long aTimeout) {
        // Zero and negative values are stored as -1. For example setAckTimeout(0) leaves -1.
        if (aTimeout > 0) {
            theAckTimeout = aTimeout;
        } else {
            theAckTimeout = -1;
        }
    }

    @Override
    public long getAckTimeout() {
        return theAckTimeout;
    }

    /**
     * The subclass supplies an empty message of its own kind first. Headers and then the body are
     * copied onto it.
     */
    @Override
    public final TopicMessage duplicate() throws MessageException {
        // Allow the instantiated class (Delta/Load) to create an empty clone.
        TopicMessageImpl newMessage = this.createDuplicateMessage();

        // Then copy the headers...
        newMessage.setHeaders(this.getHeaders());

        // And the data, then return the populated duplicate.
        newMessage.setBodyFromMessage(this);
        return newMessage;
    }

    /**
     * Creates an empty message of the same kind, used by duplicate().
     */
    abstract TopicMessageImpl createDuplicateMessage()
        throws MessageException;

    @Override
    protected final boolean equalsMessage(final Message aMessage) {
        // A non-topic message is never equal. A comparator registered for this topic takes
        // precedence over the inherited comparison.
        if (aMessage.isTopicMessage()) {

            final TopicMessageComparator comp =
                 TopicMessageComparators.getComparator(this.getTopicName());
            
            if (comp != null) {
                return comp.equals(this, aMessage);
            } else {
                return super.equalsMessage(aMessage);
            }
        }

        return false;
    }

    @Override
    public final int compareTo(final Message aMessage) {
        // A null or non-topic argument falls through to the inherited ordering.
        if ((aMessage != null) && aMessage.isTopicMessage()) {
            final TopicMessageComparator comp =
                TopicMessageComparators.getComparator(this.getTopicName());

            if (comp != null) {
                return comp.compare(this, aMessage);
            }
        }
        return super.compareTo(aMessage);
    }

    @Override
    protected void headersToString(final StringBuilder aString) {
        List<String> headers = getAllHeaders();
        
        String topicName = headers.get(0);
        aString.append(topicName);
        
        // An alias header is followed by the resolved name, e.g. "!x(a/b)".
        if (topicName.startsWith("!")) {
            aString.append("(");
            aString.append(theTopicName);
            aString.append(")");
        }
        
        // After the topic header is removed, each remaining header is prefixed by "<FD>". For
        // example ["a/b","h"] gives "a/b<FD>h<RD>".
        headers.remove(0);
        
        for (String header : headers) {
            aString.append("<FD>");
            aString.append(header);
        }

        aString.append("<RD>");
    }
}
