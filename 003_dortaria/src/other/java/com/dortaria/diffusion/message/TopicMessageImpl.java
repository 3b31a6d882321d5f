/*
 * Abstract base for data messages sent for a topic, holding the topic name as the first fixed
 * header, an optional topic number, acknowledgement state and fragmentation settings. Requiring an
 * ack appends an ack id as a second fixed header and switches the message type to 30 or 31.
 * fragment() splits the readable body into new fragment messages built through
 * createDuplicateMessage, which in turn relies on each subclass's newDuplicateMessage. Acks and
 * fragmentation exclude each other: the fragment setters reject acked messages and setAckRequired
 * rejects fragmented ones. Ack ids come from one static counter shared by all instances.
 */
package com.dortaria.diffusion.message;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.internal.topic.NumberedTopic;
import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.message.FragmentedMessageLifecycle;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.message.TopicMessageComparator;
import com.dortaria.diffusion.api.message.TopicMessageComparators;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.utils.SequenceGenerator;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class TopicMessageImpl extends DataMessageImpl implements TopicMessage {

    private String theTopicName;

    /**
     * Zero means no topic number; topicMatches only trusts numbers greater than zero.
     */
    private int theTopicNumber = 0;

    /**
     * Drives getNumberOfFixedHeaders: with the flag set the message carries two fixed headers
     * (topic, ack id), otherwise one.
     */
    private boolean thisRequiresAck = false;

    /**
     * -1 means no timeout; setAckTimeout maps every non-positive value to -1.
     */
    private long theAckTimeout = -1;

    /**
     * Independent of the ack id in the fixed headers; set from outside through setPendingAckId,
     * and null means no ack is pending.
     */
    private String thePendingAckId = null;

    /**
     * Stays null until fragment() runs; getFragments hides null behind an empty list.
     */
    private List<TopicMessage> theFragments = null;

    /**
     * Shared by every instance and only changed inside the synchronized nextAckId.
     */
    private static int theLastAckNumber = 0;

    /**
     * -1 means the message is not to be fragmented; any accepted non-negative value marks it
     * fragmented.
     */
    private int theFragmentSize = -1;

    /**
     * Created lazily with a default on first read, so fragments made from this message share one
     * lifecycle object.
     */
    private FragmentedMessageLifecycle theFragmentedMessageLifecycle = null;

    /**
     * headers[0] must be the topic name; an empty headers array fails here with
     * ArrayIndexOutOfBoundsException.
     */
    protected TopicMessageImpl(byte theType,
                               int theNumberOfHeaderSlots,
                               TopicAliasMap theMap,
                               String... headers)
        throws MessageException {

        // The last size argument is capped at half the configured maximum message size, so a large
        // header slot count cannot grow it past that.
        super(theType,
            MessageUtils.calculateInitialMessageSize(theNumberOfHeaderSlots, headers),
            Math.min(theNumberOfHeaderSlots,
                DiffusionVM.INSTANCE.getMaximumMessageSize() / 2));

        // The topic field is set directly before the fixed headers are stored.
        setTopicName(headers[0]);
        setFixedHeaders(theMap, headers);

    }

    /**
     * Same as the varargs form, with the topic name as the only fixed header.
     */
    protected TopicMessageImpl(byte theType,
                               int theBufferSize,
                               TopicAliasMap theMap,
                               String theTopicName) throws MessageException {
        super(theType,
            MessageUtils.calculateInitialMessageSize(theBufferSize, theTopicName),
            Math.min(theBufferSize,
                DiffusionVM.INSTANCE.getMaximumMessageSize() / 2));

        setTopicName(theTopicName);
        setFixedHeaders(theMap, theTopicName);
    }

    TopicMessageImpl(byte messageType,
                     ByteBuffer message, TopicAliasMap map)
        throws MessageException {
        super(messageType, message, map);
    }

    public TopicMessageImpl(ExternalMessage rawMessage)
        throws MessageException {
        super(rawMessage);
    }

    /**
     * The alias map is accepted but not used here; only the header values reach the superclass.
     */
    void setFixedHeaders(TopicAliasMap theMap,
                         String... fixedHeaders) throws MessageException {
        setFixedHeaders(fixedHeaders);
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.message.MessageImpl#isTopicMessage()
     */
    public final boolean isTopicMessage() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.message.MessageImpl#applyFixedHeaders(java.util.List, com.dortaria.diffusion.message.MessageHeaderTransformer)
     */
    protected void applyFixedHeaders(List<String> fixedHeaders,
                                     MessageHeaderTransformer transformer)
        throws MessageException {
        // Only the first header is read, as the topic name; a second ack id header does not set
        // thisRequiresAck here.
        setTopicName(fixedHeaders.get(0));
    }

    /**
     * @param theTopicName The theTopicName to set.
     */
    protected final void setTopicName(String theTopicName) {
        this.theTopicName = theTopicName;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.message.MessageImpl#getNumberOfFixedHeaders()
     */
    protected int getNumberOfFixedHeaders() {
        // The count is 2 only after setAckRequired has run.
        return thisRequiresAck ? 2 : 1;
    }

    /**
     * @see com.dortaria.diffusion.api.message.TopicMessage#getTopicName()
     */
    public final String getTopicName() {
        return theTopicName;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.message.TopicMessage#isFor(java.lang.String)
     */
    public final boolean isFor(String selector) {

        // Any failure, including an unparsable selector, yields false instead of an exception.
        try {
            TopicSelector topicSelector = TopicSelector.parse(selector);
            return topicSelector.matches(getTopicName());
        } catch (Exception ex) {
            return false;
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.message.TopicMessage#isForTopic(java.lang.String)
     */
    public final boolean isForTopic(String theTopicName) {
        // Exact string comparison, so the topic name must already be set.
        return getTopicName().equals(theTopicName);
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.message.TopicMessage#isDelta()
     */
    public boolean isDelta() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.message.TopicMessage#getFragmentSize()
     */
    public final int getFragmentSize() {
        return theFragmentSize;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.message.TopicMessage#getFragmentedMessageLifecycle()
     */
    public final FragmentedMessageLifecycle getFragmentedMessageLifecycle() {
        if (theFragmentedMessageLifecycle == null) {
            // The default lifecycle is built with 0 and then reused on later calls.
            theFragmentedMessageLifecycle = new FragmentedMessageLifecycle(0);
        }
        return theFragmentedMessageLifecycle;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.message.TopicMessage#setFragmentedMessageLifecycle(com.dortaria.diffusion.api.message.FragmentedMessageLifecycle)
     */
    public final void setFragmentedMessageLifecycle(FragmentedMessageLifecycle lifecycle)
        throws MessageException {

        // Rejected only when an ack is required and a fragment size (anything above -1) is already
        // set.
        if (isAckRequired() && theFragmentSize > -1) {
            throw new MessageException(
                "Acknowledgement on Fragmented message is not supported");
        }

        theFragmentedMessageLifecycle = lifecycle;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.message.TopicMessage#setFragmentSize(int)
     */
    public final void setFragmentSize(int size) throws MessageException {

        // Sizes 0 to 3 are refused; -1 is the value that turns fragmentation off.
        if (size >= 0 && size < 4) {
            throw new MessageException("fragment size cannot be smaller than 4");
        }

        // An acked message can only be given -1, keeping acks and fragmentation apart.
        if (isAckRequired() && size != -1) {
            throw new MessageException(
                "Acknowledgement on Fragmented message is not supported");
        }

        if (size > DiffusionVM.INSTANCE.getMaximumMessageSize()) {
            throw new MessageException(
                "Fragment size cannot be larger then the maximum message size");
        }

        // -1 clears the fragmented flag; every other size that got this far sets it.
        theFragmentSize = size;
        if (size == -1) {
            setFragmented(false);
        } else {
            setFragmented(true);
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.message.TopicMessage#isFragment()
     */
    public final boolean isFragment() {
        // Fragment status is read from the message type, not from a field, so setMessageType
        // changes it.
        return FragmentedMessageHelper.isFragmentedType(getMessageType());
    }

    /**
     * Swaps between the fragmented and standard variants of the current type.
     */
    public final void setFragment(boolean isFragment) {
        if (isFragment) {
            setMessageType(FragmentedMessageHelper
                .getFragmentedMessageType(getMessageType()));
        } else {
            setMessageType(FragmentedMessageHelper
                .getStandardMessageType(getMessageType()));
        }
    }

    public final boolean hasBeenFragmented() {
        // True only once fragment() has produced at least one fragment.
        if (theFragments == null || theFragments.size() == 0) {
            return false;
        }
        return true;
    }

    public final boolean requiresFragmentation() {

        // All three must hold: not already a fragment, not split before, and a positive fragment
        // size.
        if (!isFragment() && !hasBeenFragmented() && theFragmentSize > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the live list, not a copy.
     */
    public final List<TopicMessage> getFragments() {
        if (theFragments == null)
            return Collections.emptyList();

        return theFragments;
    }

    /**
     * Returns the number of fragments produced, or 0 when nothing was split; in the 0 case this
     * message's type is set back to its standard variant.
     */
    public final int fragment() throws MessageException {
        if (requiresFragmentation()) {
            ByteBuffer buf = getBufferForReading();
            // A buffer whose limit fits in one fragment is sent whole.
            if (buf.limit() <= getFragmentSize()) {
                setMessageType(FragmentedMessageHelper
                    .getStandardMessageType(getMessageType()));
                return 0;
            }

            // This message is locked before any fragment is taken from its buffer.
            setLocked(true);

            byte fragmentedMsgType = FragmentedMessageHelper
                .getFragmentedMessageType(getMessageType());
            theFragments = new ArrayList<TopicMessage>();

            // One generated id, shared by every fragment, is their correlation id and their first
            // fragmentation header.
            String fragmentationContextId = SequenceGenerator.nextValue();

            // Ceiling division: 10 readable bytes with fragment size 4 gives 10/4 = 2, plus 1 for
            // the remainder of 2, so 3.
            int estimatedNumberOfFragments = buf.remaining()
                / getFragmentSize();

            if (buf.remaining() % getFragmentSize() != 0) {
                estimatedNumberOfFragments++;
            }
            int offset = 0;
            int originalMessageSize = buf.remaining();
            byte[] firstFragmentBase64 = null;
            // offset here is the length of the next chunk, not a position; the loop ends when the
            // buffer has no bytes left.
            while ((offset = Math.min(getFragmentSize(), buf.remaining())) > 0) {

                // Only full-size chunks go through MessageUtils.bytesToCopy, which may return
                // fewer bytes, so the real fragment count can exceed the estimate.
                if (offset == getFragmentSize()) {
                    offset = MessageUtils.bytesToCopy(buf, offset);
                }
                byte[] tmp = new byte[offset];
                buf.get(tmp, 0, offset);

                List<String> fixedHeaders = new ArrayList<String>();
                fixedHeaders.add(fragmentationContextId);
                // The first fragment carries id, "part/estimate" and the original size; later ones
                // carry id and part number. With 10 bytes and size 4: id, "1/3", "10", then id,
                // "2", then id, "3".
                if (theFragments.size() == 0) {
                    fixedHeaders.add(String.valueOf(theFragments.size() + 1)
                            + "/" + estimatedNumberOfFragments);
                    fixedHeaders.add(String.valueOf(originalMessageSize));
                    // The first chunk is kept so the first fragment's body can be put again if its
                    // header is rewritten after the loop.
                    firstFragmentBase64 = tmp;
                } else {
                    fixedHeaders.add(String.valueOf(theFragments.size() + 1));

                }

                // This message's own type is switched to its fragmented variant, and the fragment
                // type is derived from it.
                setMessageType(fragmentedMsgType);
                byte fragmentMessageType =
                    getMessageType();
                // This flag is always false, so only the else branch runs: ack types 30 and 31 are
                // mapped to 20 and 21 before the fragmented variant is taken.
                boolean fragmentRequiresAck = false;
                if (fragmentRequiresAck) {
                    if (fragmentMessageType == 20)
                        fragmentMessageType = 30;
                    if (fragmentMessageType == 21)
                        fragmentMessageType = 31;
                } else {
                    if (fragmentMessageType == 30)
                        fragmentMessageType = 20;
                    if (fragmentMessageType == 31)
                        fragmentMessageType = 21;
                }
                fragmentMessageType = FragmentedMessageHelper
                    .getFragmentedMessageType(fragmentMessageType);

                // Extra capacity: fragment size plus this message's header length plus 40 bytes;
                // false means a new ack id would be drawn if an ack were required.
                TopicMessageImpl inProgressFragmentedMsg = createDuplicateMessage(
                    null,
                    false,
                    getFragmentSize()
                        + getHeaderLength()
                        + 40);

                // Fragment type, size, the shared lifecycle, fragment flag and encoding are copied
                // from this message.
                inProgressFragmentedMsg.setMessageType(fragmentMessageType);
                inProgressFragmentedMsg.setFragmentSize(getFragmentSize());
                inProgressFragmentedMsg
                    .setFragmentedMessageLifecycle(getFragmentedMessageLifecycle());
                inProgressFragmentedMsg.setFragment(true);
                inProgressFragmentedMsg.setEncoding(getEncoding());

                // Fixed headers are rebuilt as the duplicate's first header (topic), then the
                // fragmentation headers, then the duplicate's other fixed headers up to
                // getNumberOfFixedHeaders. Without an ack, off is 1, the sublist is empty and the
                // result is topic, id, "1/3", "10".
                List<String> existingHeaders = inProgressFragmentedMsg
                    .getAllHeaders();
                int off = inProgressFragmentedMsg.getNumberOfFixedHeaders();
                List<String> originalHeaders = new ArrayList<String>();
                originalHeaders.add(existingHeaders.get(0));
                originalHeaders.addAll(fixedHeaders);
                originalHeaders.addAll(existingHeaders.subList(1, off));

                inProgressFragmentedMsg.setFixedHeaders(originalHeaders
                    .toArray(new String[0]));

                // Headers are copied after the fixed headers, then the chunk is written as the
                // body.
                inProgressFragmentedMsg.setHeaders(getHeaders());
                inProgressFragmentedMsg.put(tmp);
                theFragments.add(inProgressFragmentedMsg);
                // The part number is the list size just after adding, so parts are numbered from
                // 1.
                inProgressFragmentedMsg
                    .setFragmentationDetails(new FragmentationDetails(
                        fragmentationContextId, theFragments.size(),
                        estimatedNumberOfFragments, originalMessageSize));
            }
            // If the loop ran zero times this message goes back to its standard type.
            if (theFragments.size() == 0) { // can be the case that there is nothing to fragment

                setMessageType(FragmentedMessageHelper
                    .getStandardMessageType(getMessageType()));
            }

            // When bytesToCopy made more chunks than estimated, the third fixed header of the
            // first fragment ("1/estimate") is set to the real count. Its headers are saved before
            // the fixed headers are replaced, then set again and the first chunk put again.
            if (theFragments.size() > estimatedNumberOfFragments) {
                TopicMessageImpl firstFragment = (TopicMessageImpl) theFragments
                    .get(0);
                List<String> correctFixedHeaders = firstFragment
                    .getFixedHeaders();
                correctFixedHeaders.set(2,
                    "1/" + theFragments.size());

                List<String> headers = firstFragment.getHeaders();
                firstFragment.setFixedHeaders(correctFixedHeaders
                    .toArray(new String[0]));
                firstFragment.setHeaders(headers);
                firstFragment.put(firstFragmentBase64);
                // Every fragment's details are renewed so each reports the real total.
                for (int i = 0; i < theFragments.size(); i++) {
                    ((TopicMessageImpl) theFragments.get(i))
                        .setFragmentationDetails(new FragmentationDetails(
                            fragmentationContextId, i + 1,
                            theFragments.size(), originalMessageSize));
                }
            }
        } else {
            setMessageType(FragmentedMessageHelper
                .getStandardMessageType(getMessageType()));
            return 0;
        }

        return theFragments.size();
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.message.TopicMessage#isTopicLoad()
     */
    public boolean isTopicLoad() {
        return false;
    }


    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.message.TopicMessage#isFetchReply()
     */
    public boolean isFetchReply() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.message.TopicMessage#setAckRequired()
     */
    public final String setAckRequired() throws MessageException {
        // Refused for fragmented messages and when already set; the new id becomes the second
        // fixed header and is returned from it.
        if (isFragmented()) {
            throw new MessageException(
                "Fragmented messages cannot be acknowledged");
        }
        if (thisRequiresAck) {
            throw new MessageException("ACK Required Already set");
        }
        String ackId = nextAckId();
        setAckRequired(ackId);
        return getFixedHeader(1);
    }

    /**
     * @param fixedHeader the ack id to add as a fixed header
     * @throws MessageException 
     */
    private void setAckRequired(String fixedHeader) throws MessageException {
        // Delta messages take type 31 and others 30; the flag is set last, so
        // getNumberOfFixedHeaders then reports 2. This private form skips the public checks and
        // lets internal duplicates keep an existing id.
        addFixedHeader(fixedHeader);
        byte id;
        if (isDelta()) {
            id = (byte) 31;
            setMessageType(id);
        } else {
            id = (byte) 30;
            setMessageType(id);
        }
        thisRequiresAck = true;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.message.TopicMessage#isAckRequired()
     */
    public boolean isAckRequired() {
        return thisRequiresAck;
    }

    public final boolean isAckPending() {
        return thePendingAckId != null;
    }

    public final String getPendingAckId() {
        return thePendingAckId;
    }

    public final void setPendingAckId(String ackId) {
        thePendingAckId = ackId;
    }

    /**
     * @see com.dortaria.diffusion.api.message.TopicMessage#getAckId()
     */
    public String getAckId() {
        // The id is the second fixed header, and it is only read while the ack flag is set.
        if (thisRequiresAck) {
            return getFixedHeader(1);
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.message.TopicMessage#setAckTimeout(long)
     */
    public final void setAckTimeout(long timeout) {
        if (timeout > 0) {
            theAckTimeout = timeout;
        } else {
            theAckTimeout = -1;
        }
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.message.TopicMessage#getAckTimeout()
     */
    public final long getAckTimeout() {
        return theAckTimeout;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.message.TopicMessage#duplicate()
     */
    public final TopicMessage duplicate() throws MessageException {
        return duplicate(false);
    }

    public final TopicMessage duplicateInternal() throws MessageException {
        return duplicate(true);
    }

    /**
     * createDuplicateMessage already copies topic number, ack state, type and fragment settings.
     * When there is more than the topic header, the fixed headers are copied again, using the
     * duplicate's own ack id at index 1: an original with topic and id "a" gives topic and a fresh
     * id externally, or topic and "a" internally.
     */
    private TopicMessage duplicate(boolean isInternal)
        throws MessageException {
        TopicMessageImpl theNewMessage = createDuplicateMessage(
            null,
            isInternal);
        int headers = getFixedHeaders().size();
        if (headers > 1) {
            String newAckId = theNewMessage.getAckId();
            theNewMessage.setFixedHeaders(getFixedHeader(0));
            for (int i = 1; i < headers; i++) {
                theNewMessage.addFixedHeader(i == 1 && newAckId != null
                    ? newAckId : getFixedHeader(i));
            }
        }
        // Headers, body, fragment flag and fragment size are copied last; setFragmentSize would
        // throw for an acked message with a size other than -1.
        theNewMessage.setHeaders(getHeaders());
        theNewMessage.setBodyFromMessage(this);
        theNewMessage.setFragment(isFragment());
        theNewMessage.setFragmentSize(getFragmentSize());
        return theNewMessage;
    }

    final TopicMessageImpl createDuplicateMessage(
                                                  TopicAliasMap map,
                                                  boolean isInternal)
        throws MessageException {
        // The duplicate gets this message's current capacity.
        return createDuplicateMessage(
            map,
            isInternal,
            capacity());
    }

    /**
     * @param isInternal
     *            determines whether to preserve the original ACK-ID
     */
    TopicMessageImpl createDuplicateMessage(
                                            TopicAliasMap map,
                                            boolean isInternal,
                                            int capacity)
        throws MessageException {
        // The subclass supplies an empty instance of its own kind; ack state is applied before the
        // type, so the final setMessageType leaves the original's type in place of the 30 or 31
        // set by the ack call.
        TopicMessageImpl theNewMessage = newDuplicateMessage(map, capacity);
        theNewMessage.setTopicNumber(getTopicNumber());
        if (isAckRequired()) {
            theNewMessage.setAckTimeout(getAckTimeout());
            if (isInternal) {
                theNewMessage.setAckRequired(getAckId());
            } else {
                theNewMessage.setAckRequired();
            }
        }
        theNewMessage.setMessageType(getMessageType());
        theNewMessage.setFragmentSize(getFragmentSize());
        theNewMessage
            .setFragmentedMessageLifecycle(getFragmentedMessageLifecycle());

        theNewMessage.setFragmentationDetails(getFragmentationDetails());
        return theNewMessage;
    }

    /**
     * Each subclass returns a fresh, empty message of its own kind for the given map and capacity.
     */
    abstract TopicMessageImpl newDuplicateMessage(
                                                  TopicAliasMap map,
                                                  int capacity)
        throws MessageException;

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.message.MessageImpl#equalsMessage(com.dortaria.diffusion.api.message.Message)
     */
    protected final boolean equalsMessage(Message other) {
        // Non-topic messages never match; a comparator registered for this topic name wins over
        // the superclass comparison.
        if (other.isTopicMessage()) {
            TopicMessageComparator comparator = TopicMessageComparators
                .getComparator(getTopicName());
            if (comparator != null) {
                return comparator.equals(this, other);
            }
            return super.equalsMessage(other);
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.message.TopicMessage#compareTo(com.dortaria.diffusion.api.message.Message)
     */
    public final int compareTo(Message other) {
        // Null and non-topic messages use superclass ordering, as do topics with no registered
        // comparator.
        if (other == null || !other.isTopicMessage()) {
            return super.compareTo(other);
        } else {
            TopicMessageComparator comparator = TopicMessageComparators
                .getComparator(getTopicName());
            if (comparator != null) {
                return comparator.compare(this, other);
            }
        }
        return super.compareTo(other);
    }

    protected String formatHeaderToString(int position,
                                          String theHeader,
                                          boolean theIncludeBody) {
        // Only a first header in alias form (starting with "!") is expanded, e.g. "!a" for topic
        // "x/y" prints as "!a(x/y)"; the body flag is not used here.
        if (position == 0 && theHeader.startsWith("!")) {
            StringBuilder h = new StringBuilder(theHeader);
            h.append("(");
            h.append(theTopicName);
            h.append(")");
            return h.toString();
        } else {
            return theHeader;
        }
    }

    /**
     * Build the next ack id
     * 
     * @return  -next ack id
     */
    synchronized public static String nextAckId() {
        // Ids are the counter in base 32: the 32nd call gives "10" and the 33rd "11". Past
        // Integer.MAX_VALUE the counter wraps to negative values.
        theLastAckNumber++;
        return Integer.toString(
            theLastAckNumber,
            32);
    }

    /**
     * Compares two topic messages to see if they have the same topic
     *
     * @param msg the other message.
     * @return true if the topics are the same
     */
    public final boolean topicMatches(TopicMessageImpl msg) {

        // If both topic numbers are set then use them

        if (theTopicNumber > 0 && msg.theTopicNumber > 0) {
            // Numbers decide only when both sides have one; this 5 and other 0 falls back to
            // comparing names.
            return theTopicNumber == msg.theTopicNumber;
        }

        // Look at the topic names...

        return theTopicName.equals(msg.theTopicName);
    }

    /**
     *  See if this message has the same topic as the given numbered topic.
     */
    public final boolean topicMatches(NumberedTopic topic) {

        // Same rule as the message form, with the topic's number and name.
        int number = topic.getTopicNumber();

        // If both topic numbers are set then use them

        if (theTopicNumber > 0 && number > 0) {
            return theTopicNumber == number;
        }

        // Look at the topic names...

        return theTopicName.equals(topic.getName());
    }

    /**
     * Set the topic number.
     */
    public final void setTopicNumber(int number) {
        theTopicNumber = number;
    }

    /**
     * Get the topic number.
     */
    public final int getTopicNumber() {
        return theTopicNumber;
    }

    public boolean isCommand() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.message.TopicMessage#isServiceLoad()
     */
    public boolean isServiceLoad() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.message.TopicMessage#isPagedLoad()
     */
    public boolean isPagedLoad() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.api.message.TopicMessage#isTopicNotifyLoad()
     */
    public boolean isTopicNotifyLoad() {
        return false;
    }

    public final String getCorrelationId() {
        // Fragment accessors answer null or -1 for non-fragments; for fragments they read the
        // fragmentation details, where body size is the original message's full size.
        if (!isFragment()) {
            return null;
        }
        return getFragmentationDetails().getCorrelationId();
    }

    public final int getTotalParts() {
        if (!isFragment()) {
            return -1;
        }
        return getFragmentationDetails().getTotalParts();
    }

    public final int getPartNumber() {
        if (!isFragment()) {
            return -1;
        }
        return getFragmentationDetails().getPartNum();
    }

    public final int getBodySize() {
        if (!isFragment()) {
            return -1;
        }
        return getFragmentationDetails().getBodySize();
    }

}
