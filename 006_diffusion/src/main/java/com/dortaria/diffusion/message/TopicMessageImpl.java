package com.dortaria.diffusion.message;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.internal.topic.TopicAliasMap;
import com.dortaria.diffusion.api.message.FragmentedMessageLifecycle;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.utils.SequenceGenerator;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An implementation of an topic message for sending data.
 *
 */
public abstract class TopicMessageImpl extends DataMessageImpl implements
    TopicMessage {


    /**
     * This counter is shared by all messages and is changed only inside the synchronized
     * nextAckId.
     */
    private static int theLastAckNumber = 0;

    private String theTopicName;


    private int theTopicNumber = 0;
    private Topic theTopic;


    /*
     * Acknowledgement
     */
    private boolean thisRequiresAck = false;
    /**
     * A value of -1 means no timeout; setAckTimeout maps every non-positive value to -1.
     */
    private long theAckTimeout = -1;
    // When the message has been sent but the ack not received
    // then the thePendingAckId records the ackId.
    private String thePendingAckId = null;

    /**
     * Support for fragmentation
     */
    private List<TopicMessage> theFragments = null;

    /**
     * A value of -1 means no fragmentation. Other values are limited by setFragmentSize.
     */
    private int theFragmentSize = -1;

    private FragmentedMessageLifecycle theFragmentedMessageLifecycle = null;

    /**
     * Construct a TopicMessage
     * 
     * @param messageType The type
     * @param capacity the capacity of the buffer to be created not including
     *            the total message header
     * @param theMap The topic map used for shortform topic names
     * @param fixedHeaders The fixed headers, the first being the topic name
     * @exception MessageException An internal message error
     */
    protected TopicMessageImpl(byte messageType,
                               int capacity,
                               TopicAliasMap theMap, String... fixedHeaders)
        throws MessageException {

        super(messageType,
              MessageUtils.calculateInitialMessageSize(capacity, fixedHeaders),
              calculateExtentCapacity(capacity));


        theTopic = null;
        // Set the topic name before the fixed headers
        setTopicName(fixedHeaders[0]);
        // Subclasses may rewrite fixedHeaders[0] in place, for example by stripping an alias, so
        // the name is recorded before this call.
        setFixedHeaders(theMap, fixedHeaders);
    }


    /**
     * Construct a TopicMessage using a singlefixed header containing the topic
     * name
     * 
     * @param messageType The type
     * @param capacity The capacity of the message
     * @param theMap A map for shortform topic names
     * @param topicName The topic name for the message
     * @exception MessageException An internal message error
     */
    protected TopicMessageImpl(byte messageType,
                               int capacity,
                               TopicAliasMap theMap,
                               String topicName) throws MessageException {

        super(messageType, MessageUtils.calculateInitialMessageSize(capacity, topicName),
                calculateExtentCapacity(capacity));
        // Must specify topic name as an argument here even
        // though its specified in fixed headers.
        theTopic = null;
        setTopicName(topicName);
        setFixedHeaders(theMap, topicName);
    }


    /**
     * Create a copy of the given message buffer, converting to a topic message
     * If the source does not have any TopicName this implies the use of a
     * short-form to respresent the topic in which case it is necessary to
     * Inflate the message using the provided map.
     * 
     * @param messageType The type
     * @param buffer The buffer
     * @param map The map used for inflation of the message
     * @exception MessageException Invalid values in the buffer
     */
    TopicMessageImpl(byte messageType,
                     ByteBuffer buffer,
                     TopicAliasMap map) throws MessageException {

        super(messageType, buffer, map);
        theTopic = null;
    }


    /**
     * Convert an ExternalMessage into an TopicMessageImpl
     * 
     * @param extMsg The message
     * @exception MessageException Invalid values in the buffer
     */
    public TopicMessageImpl(ExternalMessage extMsg)
        throws MessageException {

        super(extMsg);
        theTopic = null;
    }


    /**
     * Construct an TopicMessage with given message type and capacity and topic
     * 
     * @param messageType The type
     * @param capacity the capacity of the buffer to be created
     * not including the total message header
     * @param theMap The map used for shortform topic names
     * @param topic The topic
     * @exception MessageException An internal message error
     */
    public TopicMessageImpl(byte messageType,
                            int capacity,
                            TopicAliasMap theMap,
                            Topic topic)
        throws MessageException {

        super(messageType,
              MessageUtils.calculateInitialMessageSize(capacity, topic.getName()),
              calculateExtentCapacity(capacity));

        theTopic = topic;

        setTopicName(topic.getName());
        /*
         * Pass the topic name again to setFixedHeaders().
         */
        setFixedHeaders(theMap, topic.getName());

    }


    /**
     * Copy constructor.
     * @param source The source message
     * @exception MessageException An internal message error
     */
    public TopicMessageImpl(TopicMessageImpl source)
        throws MessageException {

        super(source);

        // References are copied, not cloned, so the copy and the source share one fragment list
        // and one lifecycle object.
        theTopic = source.theTopic;
        theTopicName = source.theTopicName;
        theTopicNumber = source.theTopicNumber;
        theFragments = source.theFragments;
        theFragmentSize = source.theFragmentSize;
        theAckTimeout = source.theAckTimeout;
        theFragmentedMessageLifecycle = source.theFragmentedMessageLifecycle;
        thePendingAckId = source.thePendingAckId;
        thisRequiresAck = source.thisRequiresAck;
    }


    /**
     * Limits the extent capacity to half the maximum message size.
     */
    private static int calculateExtentCapacity(int capacity) {
        // Example: with a maximum message size of 1000, a capacity of 800 gives 500 and a capacity
        // of 300 stays 300.
        return Math.min(capacity,
                DiffusionVM.INSTANCE.getMaximumMessageSize() / 2);
    }


    void setFixedHeaders(TopicAliasMap theMap, String... fixedHeaders)
        throws MessageException {

        setAndCopyFixedHeaders(fixedHeaders);
    }


    @Override
    public final boolean isTopicMessage() {
        return true;
    }


    @Override
    protected void applyFixedHeaders(List<String> fixedHeaders,
                                     MessageHeaderTransformer transformer)
        throws MessageException {

        setTopicName(fixedHeaders.get(0));
    }




    /**
     * Set the topic name for this message
     * 
     * @param topicName This value could be a topicName or a shortForm
     *            reference
     */
    protected final void setTopicName(String topicName) {
        theTopicName = topicName;
    }


    @Override
    protected int getNumberOfFixedHeaders() {
        if (thisRequiresAck) {
            // The topic plus the acknowledgement ID
            return 2;
        }
        else {
            return 1;
        }
    }


    @Override
    public final String getTopicName() {
        return theTopicName;
    }


    @Override
    public final boolean isFor(String topicPattern) {
        try {
            // A pattern that fails to parse makes the method return false instead of throwing.
            TopicSelector selector = TopicSelector.parse(topicPattern);
            return selector.matches(getTopicName());
        }
        catch (Exception pe) {
        }
        return false;
    }


    @Override
    public final boolean isForTopic(String topicName) {
        return getTopicName().equals(topicName);
    }


    @Override
    public boolean isDelta() {
        return false;
    }

    @Override
    public final int getFragmentSize() {
        return theFragmentSize;
    }

    @Override
    public final FragmentedMessageLifecycle getFragmentedMessageLifecycle() {
        if (theFragmentedMessageLifecycle == null) {
            // The lifecycle is created on first use, so this getter never returns null.
            theFragmentedMessageLifecycle = new FragmentedMessageLifecycle(0);
        }
        return theFragmentedMessageLifecycle;
    }

    @Override
    public final void setFragmentedMessageLifecycle(
            FragmentedMessageLifecycle msgLifecycle) throws MessageException {

        // Acknowledgement and fragmentation exclude each other. A lifecycle is refused once both
        // an ack and a fragment size are set.
        if (isAckRequired() && theFragmentSize > -1) {
            throw new MessageException(
                    "Acknowledgement on Fragmented message is not supported");
        }
        theFragmentedMessageLifecycle = msgLifecycle;
    }

    @Override
    public final void setFragmentSize(int size) throws MessageException {

        // The value -1 turns fragmentation off. Sizes 0 to 3 are rejected; any other value within
        // the maximum message size marks the message as fragmented.
        if (size >= 0 && size < 4) {
            throw new MessageException(
                    "fragment size cannot be smaller than 4");
        }

        if (isAckRequired() && size != -1) {
            throw new MessageException(
                    "Acknowledgement on Fragmented message is not supported");
        }

        if (size > DiffusionVM.INSTANCE.getMaximumMessageSize()) {
            throw new MessageException(
                    "Fragment size cannot be larger then the maximum message size");
        }

        theFragmentSize = size;

        if (size == -1) {
            setFragmented(false);
        }
        else {
            setFragmented(true);
        }
    }

    @Override
    public final boolean isFragment() {
        return FragmentedMessageHelper.isFragmentedType(getMessageType());
    }

    public final void setFragment(boolean fragment) {
        if (fragment) {
            setMessageType(FragmentedMessageHelper
                .getFragmentedMessageType(getMessageType()));
        }
        else {
            setMessageType(FragmentedMessageHelper
                .getStandardMessageType(getMessageType()));
        }
    }

    /**
     * @return true if this message has been processed by fragment() method,
     *         false otherwise
     */
    public final boolean hasBeenFragmented() {

        if (theFragments != null && theFragments.size() != 0) {
            return true;
        }
        return false;
    }


    @Override
    public final boolean requiresFragmentation() {

        if (!isFragment()
                && !hasBeenFragmented()
                && theFragmentSize > 0) {
            return true;
        }
        return false;
    }

    public final List<TopicMessage> getFragments() {
        if (theFragments == null) {
            return Collections.emptyList();
        }
        return theFragments;
    }


    public final int fragment() throws MessageException {

        // Even when nothing is split, an unlocked message gets its standard, unfragmented type
        // back.
        if (!requiresFragmentation()) {
            if (!isLocked()) {
                setMessageType(FragmentedMessageHelper
                    .getStandardMessageType(getMessageType()));
            }
            return 0;
        }

        ByteBuffer buffer = getBufferForReading();

        // The limit is compared against the fragment size, so a body exactly equal to the size
        // goes out unsplit.
        if (buffer.limit() <= getFragmentSize()) {
            /*
             * Small enough to be sent without fragmenting.
             */
            if (!isLocked()) {
                setMessageType(FragmentedMessageHelper
                    .getStandardMessageType(getMessageType()));
            }
            return 0;
        }

        /* fragmentation will take place now */

        setLocked(true);

        final byte fragmentedMessageType =
            FragmentedMessageHelper.getFragmentedMessageType(getMessageType());

        theFragments = new ArrayList<TopicMessage>();

        // must be same on all fragment messages
        final String correlationId = SequenceGenerator.nextValue();

        // This rounds up. Example: 10 bytes with a fragment size of 4 give 2 whole fragments plus
        // a remainder, so 3.
        int totalFrags = (buffer.remaining() / getFragmentSize());
        if ((buffer.remaining() % getFragmentSize()) != 0) {
            totalFrags++;
        }

        final int size = buffer.remaining();

        int fragNumber = 0;

        int bytesToCopy = 0;
        byte[] backupFirstFragmentBuf = null;

        while ((bytesToCopy = Math.min(getFragmentSize(), buffer.remaining()))
                > 0) {

            // Only full-size chunks go through MessageUtils.bytesToCopy. The count it returns can
            // change how many fragments result.
            if (bytesToCopy == getFragmentSize()) {
                bytesToCopy = MessageUtils.bytesToCopy(buffer, bytesToCopy);
            }

            // must create new an array for each fragment as you can't be
            // certain when a fragment has been written and buffer reused
            byte buf[] = new byte[bytesToCopy];

            // do bulk buffer read
            buffer.get(buf, 0, bytesToCopy);

            List<String> fragmentHeaders = new ArrayList<String>();
            fragmentHeaders.add(correlationId);
            // Only the first fragment carries "part/total" and the whole body size. Later
            // fragments carry only their 1-based part number.
            if (fragNumber == 0) {
                fragmentHeaders.add(String.valueOf(fragNumber + 1)
                    + "/" + totalFrags);
                fragmentHeaders.add(String.valueOf(size));
                // The first body is kept so it can be written back after its headers are rewritten
                // below.
                backupFirstFragmentBuf = buf;
            }
            else {
                fragmentHeaders.add(String.valueOf(fragNumber + 1));
            }

            setMessageType(fragmentedMessageType);
            byte fragMessageType = getMessageType();

            boolean shouldStillRequireTopicUpdateAcks = false;
            /* don't do acks on fragmented messages for now */
            if (shouldStillRequireTopicUpdateAcks) {
                if (fragMessageType == 20) {
                    fragMessageType = 30;
                }
                if (fragMessageType == 21) {
                    fragMessageType = 31;
                }
            }
            else {
                // The acknowledgement types assigned by setAckRequired, 30 and 31, are mapped to
                // 20 and 21 so that fragments never carry them.
                if (fragMessageType == 30) {
                    fragMessageType = 20;
                }
                if (fragMessageType == 31) {
                    fragMessageType = 21;
                }
            }

            fragMessageType =
                FragmentedMessageHelper
                    .getFragmentedMessageType(fragMessageType);

            // same as this message but with different buffer
            TopicMessageImpl fragMsg =
                createDuplicateMessage(null,
                                       false,
                                       getFragmentSize()
                                           + getHeaderLength() + 40);
            fragMsg.setMessageType(fragMessageType);
            fragMsg.setFragmentSize(getFragmentSize());
            fragMsg
                .setFragmentedMessageLifecycle(getFragmentedMessageLifecycle());
            fragMsg.setFragment(true);
            fragMsg.setEncoding(getEncoding());

            List<String> headers = fragMsg.getAllHeaders();
            int headerSize = fragMsg.getNumberOfFixedHeaders();
            List<String> fixedHeaders = new ArrayList<String>();
            // The fixed header order is topic, correlation id, fragment headers, then the fragment
            // message's own headers from index 1 onward.
            fixedHeaders.add(headers.get(0));
            fixedHeaders.addAll(fragmentHeaders);
            fixedHeaders
                .addAll(headers.subList(1, headerSize));
            fragMsg.setAndCopyFixedHeaders(fixedHeaders
                .toArray(new String[] {}));

            fragMsg.setHeaders(getHeaders());
            fragMsg.put(buf);

            theFragments.add(fragMsg);
            fragNumber++;
            // fragNumber has already been incremented, so part numbers in the details start at 1.
            fragMsg.setFragmentationDetails(new FragmentationDetails(
                correlationId, fragNumber, totalFrags, size));
        }

        if (theFragments.size() == 0) {
            setMessageType(FragmentedMessageHelper
                .getStandardMessageType(getMessageType()));
        }

        /*
         * if by any chance number of fragments is greater then previously
         * calculated total number of fragments we need to adjust
         */

        if (fragNumber > totalFrags) {
            final TopicMessageImpl first =
                (TopicMessageImpl) theFragments.get(0);
            List<String> fixedHeaders = first.getFixedHeaders();
            fixedHeaders.set(2, "1/" + fragNumber);
            List<String> fixedHeadersExcludingTopicName = first.getHeaders();
            first.setFixedHeaders(fixedHeaders.toArray(new String[] {}));
            first.setHeaders(fixedHeadersExcludingTopicName);
            first.put(backupFirstFragmentBuf);
            for (int i = 0; i < fragNumber; i++) {
                ((TopicMessageImpl) theFragments.get(i)).setFragmentationDetails(
                    new FragmentationDetails(correlationId, i + 1, fragNumber, size));
            }
        }

        return theFragments.size();
    }


    @Override
    public boolean isTopicLoad() {
        return false;
    }


    @Override
    public boolean isFetchReply() {
        return false;
    }


    @Override
    public final String setAckRequired() throws MessageException {

        // An ack is refused once fragmentation is set. setFragmentSize refuses the reverse order.
        if (isFragmented()) {
            throw new MessageException(
                    "Fragmented messages cannot be acknowledged");
        }

        if (thisRequiresAck) {
            throw new MessageException("ACK Required Already set");
        }
        String ackId = nextAckId();
        setAckRequired(ackId);
        // setAckRequired(String) appended the id as fixed header 1, which is why it is read from
        // there.
        return getFixedHeader(1);
    }


    private void setAckRequired(String ackId) throws MessageException {
        // The id becomes fixed header 1, matching getNumberOfFixedHeaders returning 2 and getAckId
        // reading index 1.
        addFixedHeader(ackId);

        if (isDelta()) {
            setMessageType((byte) 31);
        }
        else {
            setMessageType((byte) 30);
        }

        thisRequiresAck = true;
    }


    @Override
    public boolean isAckRequired() {
        return thisRequiresAck;
    }


    @Override
    public final boolean isAckPending() {
        return thePendingAckId != null;
    }


    public final String getPendingAckId() {
        return thePendingAckId;
    }


    public final void setPendingAckId(String ackId) {
        thePendingAckId = ackId;
    }


    @Override
    public String getAckId() {
        if (thisRequiresAck) {
            return getFixedHeader(1);
        }
        else {
            return null;
        }
    }


    @Override
    public final void setAckTimeout(long timeout) {
        if (timeout > 0) {
            theAckTimeout = timeout;
        }
        else {
            theAckTimeout = -1;
        }
    }


    @Override
    public final long getAckTimeout() {
        return theAckTimeout;
    }


    @Override
    public final TopicMessageImpl duplicate()
        throws MessageException {
        return duplicate(false);
    }


    public final TopicMessageImpl duplicateInternal()
        throws MessageException {
        return duplicate(true);
    }


    TopicMessageImpl duplicate(boolean isInternal)
        throws MessageException {
        TopicMessageImpl msg =
            createDuplicateMessage(null, isInternal);

        int actualFixHeadersSize = getFixedHeaders().size();
        if (actualFixHeadersSize > 1) {
          // Extra headers, such as an ack id, are copied only when there is more than the topic
          // header. A lone topic header is already set by createDuplicateMessage. The copy keeps
          // the ack id that createDuplicateMessage gave it.
          final String ackId = msg.getAckId();
          msg.setAndCopyFixedHeaders(getFixedHeader(0));
          for (int i = 1; i < actualFixHeadersSize; i++) {
            msg.addFixedHeader(i == 1 && ackId != null ? ackId : getFixedHeader(i));
          }
        }

        msg.setHeaders(getHeaders());
        msg.setBodyFromMessage(this);
        msg.setFragment(isFragment());
        // The fragment size is applied last. It throws if the copy needs an ack and the size is
        // not -1.
        msg.setFragmentSize(getFragmentSize());

        return msg;
    }


    final TopicMessageImpl createDuplicateMessage(TopicAliasMap theMap,
                                                  boolean isInternal)
        throws MessageException {
        return createDuplicateMessage(theMap, isInternal, capacity());
    }


    TopicMessageImpl createDuplicateMessage(TopicAliasMap theMap,
                                            boolean isInternal,
                                            int capacity)
        throws MessageException {
        TopicMessageImpl msg = newDuplicateMessage(theMap, capacity);
        msg.setTopic(theTopic);
        msg.setTopicNumber(theTopicNumber);
        if (isAckRequired()) {
            // The timeout is copied before the ack is set. Internal copies keep the same ack id;
            // external copies draw a new one.
            msg.setAckTimeout(getAckTimeout());
            if (isInternal) {
                msg.setAckRequired(getAckId());
            }
            else {
                msg.setAckRequired();
            }
        }
        // newDuplicateMessage() produces a TopicLoad or TopicUpdate so to
        // preserve Internal messages we have to restore the messagetype.
        msg.setMessageType(getMessageType());
        msg.setFragmentSize(getFragmentSize());
        msg.setFragmentedMessageLifecycle(getFragmentedMessageLifecycle());
        
        msg.setFragmentationDetails(getFragmentationDetails());
        msg.setTopic(getTopic());
        
        return msg;
    }

    abstract TopicMessageImpl newDuplicateMessage(TopicAliasMap theMap,
                                                  int capacity) throws MessageException;


    @Override
    protected String formatHeaderToString(int i,
                                          String header,
                                          boolean extended) {
        // A header starting with "!" is an alias, so the real name is shown next to it, as in
        // "!x1(a/b)".
        if (i == 0 && header.startsWith("!")) {
            StringBuilder string = new StringBuilder(header);
            string.append("(").append(theTopicName).append(")");
            return string.toString();
        }
        else {
            return header;
        }
    }


    public static synchronized String nextAckId() {
        theLastAckNumber++;
        // Ids are written in base 32, so the 33rd id is "11". Once the count passes
        // Integer.MAX_VALUE it wraps and the ids start with "-".
        return Integer.toString(theLastAckNumber, 32);
    }


    /**
     * check whether this message has the same topic as the message supplied
     * this method is for internal use only
     */
    public final boolean topicMatches(TopicMessageImpl m) {
        // Matching first tries the identity of the Topic object and falls back to comparing names.
        if (theTopic != null && theTopic == m.getTopic()) {
            return true;
        }
        return theTopicName.equals(m.theTopicName);
    }


    public final boolean topicMatches(Topic t) {
        if (t == null) {
            throw new IllegalArgumentException("can't match a null topic");
        }
        else if (theTopic == t) {
            return true;
        }
        else if (theTopic != null) {
            return false;
        }
        else {
            return theTopicName.equals(t.getName());
        }
    }


    public final Topic getTopic() {
        return theTopic;
    }


    public final void setTopic(Topic t) {
        theTopic = t;
    }

    /**
     * Set the number of the topic, 0 if none.
     */
    public final void setTopicNumber(int number) {
        theTopicNumber = number;
    }

    /**
     * Get the number of the topic, 0 if none is set.
     */
    public final int getTopicNumber() {
        return theTopicNumber;
    }
    
    public boolean isCommand() {
        return false;
    }

    @Override
    public boolean isServiceLoad() {
        return false;
    }

    @Override
    public boolean isPagedLoad() {
        return false;
    }

    @Override
    public boolean isTopicNotifyLoad() {
        return false;
    }
    
    
    public final String getCorrelationId() {
        // Each fragment accessor gives null or -1 for messages that are not fragments.
        if(!isFragment()){
            return null;
        }
        return getFragmentationDetails().getCorrelationId();
    }
    
    public final int getTotalParts() {
        if(!isFragment()){
            return -1;
        }
        return getFragmentationDetails().getTotalParts();
    }
    
    public final int getPartNumber() {
        if(!isFragment()){
            return -1;
        }
        return getFragmentationDetails().getPartNum();
    }
    
    public final int getBodySize() {
        if(!isFragment()){
            return -1;
        }
        return getFragmentationDetails().getBodySize();
    }
}
