package com.dortaria.diffusion.api.message;

/**
 * Diffusion <tt>TopicMessage</tt> is used by interface methods and returns a message from
 * a topic, such as <tt>sendToTopic</tt> for a
 * topic client. A <tt>TopicMessage</tt> can be from any topic, with any content, and may
 * have one or more header fields to assist in the
 * classification of a message for multiplexed topics where one message handler processes
 * several topics. The message may be classified by
 * its topic, delta, fetch reply, or topic load state (a snapshot update of a topic on its
 * creation), and there are interface methods
 * to query this.
 * <p>
 * Clients send topic messages using:
 * <ul>
 * <li>The <tt>sendToTopic</tt> method from a {@link TopicClient.Session TopicClient Session}.</li>
 * <li>The <tt>sendToTopic</tt> method from the {@link com.dortaria.diffusion.client.features.control.topics.TopicUpdate}
 * Feature.</li>
 * </ul>
 * <p>
 * Messages can be updated by either sending:
 * <ul>
 * <li>Topic Messages from topics connected to store/forward (MessageSource)
 * channels</li>
 * <li>Topic Update Messages from a remote system</li>
 * </ul>
 * Refer to {@linkplain #getFragmentedMessageLifecycle()},  {@linkplain #setFragmentedMessageLifecycle(FragmentedMessageLifecycle)},
 * {@linkplain #setAckRequired()}, {@linkplain #isAckRequired()}, {@linkplain #setAckTimeout(long)}, {@linkplain #getAckTimeout()} for how to
 * set these up.
 * <p/>
 * To view how messages are received refer to {@link com.dortaria.diffusion.client.features.Topics.TopicMessageHandler}
 * For topic message traffic, the target server for this message is determined by a
 * combination of the id of recipients and topics to
 * which the recipients are subscribed.
 * <p>
 * Topic message fields and content use the functions from the {@link DataMessage} interface.
 * An optional header can be configured with a message, and used together with the
 * source topic to determine what content and other message attributes to process in the
 * message.
 *
 */
public interface TopicMessage extends DataMessage {
    /**
     * Returns the name of the topic that this message is linked to.
     *
     * @return the name of the topic this message is linked to.
     */
    String getTopicName();

    /**
     * Determine if this message is for the specified topic.
     *
     * @param topicName the topic name to test against.
     * @return {@code true} if this message is for the specified topic, or it matches the topics selection.
     */
    boolean isFor(String topicName);

    /**
     * Determine if this message is for the specified topic.
     *
     * @param topicName the topic name to test against.
     * @return {@code true} if this message is for the specified topic.
     */
    boolean isForTopic(String topicName);

    /**
     * Determines if this message is part of a topic load.
     *
     * @return {@code true} if part of a topic load.
     */
    boolean isTopicLoad();

    /**
     * For topic messages from an event publisher and sent to a Cache Master, this method returns true if the message is
     * within the range of a topic fetch request.
     *
     * @return true if the message is a response to a topic fetch request.
     */
    boolean isFetchReply();

    /**
     * Determines if this message is a Delta message, i.e. {@link #isFetchReply()} or {@link #isTopicLoad()} is
     * {@code false}.
     *
     * @return {@code true} if an update to a topic.
     */
    boolean isDelta();

    /**
     * Get the fragment size specified for the message, if there is one. Consult the user manual for further details.
     *
     * @return the size in bytes specified for the fragment size, or {@code 0} if no fragment size was configured.
     */
    int getFragmentSize();

    /**
     * Sets the message fragment size, required when a message is to be split into a sequence of one or more fragments
     * of maximum size {@code fragmentSize}.
     * <p>
     * The size can be set at the stage when the message is first constructed, before the contents of the message has
     * been set.
     *
     * @param fragmentSize the maximum size of any single fragment (a value of {@code 0} indicates no fragmentation).
     * @throws MessageException the supplied size is less than zero, or the contents of the message have already been
     *             set.
     */
    void setFragmentSize(int fragmentSize) throws MessageException;

    /**
     * Gets the FragmentedMessageLifecycle for the message if one is set.
     * <p>
     * The {@link FragmentedMessageLifecycle} defines the sending delay between a message's sending of fragments, any
     * age of the message, and priority bump time. Note that {@link MessagePriority} is inherently used where messages
     * are queued for sending.
     *
     * @return the FragmentedMessageLifecycle object. {@code null} returned if one is not set.
     * @see FragmentedMessageLifecycle
     */
    FragmentedMessageLifecycle getFragmentedMessageLifecycle();

    /**
     * Sets a FragmentedMessageLifecycle for a message but only if both the sending delay and fragment size are set.
     * <p>
     * The {@link FragmentedMessageLifecycle} defines the sending delay between a message's sending of fragments, any
     * age of the message, and priority bump time. Note that {@link MessagePriority} is inherently used where messages
     * are queued for sending.
     *
     * @param msgLifecycle the FragmentedMessageLifecycle object containing values for sending delay, maximum lifetime
     *            before being dropped and time that must elapse before priority is bumped up one level. Must be
     *            non-null unless the <tt>msgLifecycle</tt>.getSendingDelay() and
     *            <tt>msgLifecycle</tt>.getFragmentSize is greater than zero.
     * @throws MessageException if the <tt>msgLifecycle</tt> is null or either the sending delay or fragment size < 0.
     * @see FragmentedMessageLifecycle
     */
    void setFragmentedMessageLifecycle(FragmentedMessageLifecycle msgLifecycle) throws MessageException;

    /**
     * Creates a duplicate {@code TopicMessage} object, such that it can be used from another thread where fragmentation
     * is requested. The original message must be completely formed before calling this. Any configuration of the
     * duplicate is not reflected in the original, and its type is always {@link DataMessage.Encoding#NATIVE_FIXED}.
     * This new message is not be produced until a duplicate has been cloned. This method simplifies operations with
     * fragmented messages, such that they can be produced with a copy of a cloned message. This message is
     * automatically sent if {@link #sendToTopic(TopicMessage)} or {@link #sendToTopicSelection(String, TopicMessage)}
     * are called.
     * <p>
     * Since only one instance of a message is sent to possibly many connections, this provides a simpler way of cloning
     * a message to satisfy the requirements of multiple connections. The charset of the duplicate is the default system
     * charset. After calling this method, the charset of the duplicate can be changed without effecting the encoding of
     * the other message.
     *
     * @return the new fragmented duplicate message.
     * @throws MessageException if current content is constructed of a mixture of byte fields, or the overall message
     *             size is zero.
     */
    TopicMessage duplicate() throws MessageException;

    /**
     * Indicates that the client requires an acknowledgement that the message was received by all intended recipients.
     * This acknowledgement or failure information is returned using
     * {@link TopicClient.MessageAcknowledgeListener#messageAcknowledged(TopicMessage)} and {@link
     * TopicClient.MessageAcknowledgeListener#messageFailed(TopicMessage)} interface methods.
     *
     * @return the message ID as a string if the message must be acknowledged, else {@code null}.
     * @throws MessageException if a message does not have a source, or it is from the server.
     * @see TopicClient.MessageAcknowledgeListener
     */
    String setAckRequired() throws MessageException;

    /**
     * Indicates if the message is set to acknowledge receipt.
     *
     * @return {@code true} if the message must be acknowledged, else {@code false}.
     * @see TopicClient.MessageAcknowledgeListener
     */
    boolean isAckRequired();

    /**
     * While a message is waiting to be acknowledged, this interface method returns {@code true}.
     *
     * @return {@code true} is an acknowledge is pending.
     * @see TopicClient.MessageAcknowledgeListener
     */
    boolean isAckPending();

    /**
     * Returns the acknowledge ID for this message if one is pending.
     * <p>
     * The message ID is unique within a message received by any recipient. It is the message produced at sender end,
     * referenced from a message received at the client end. When a recipient that set this message as required
     * acknowledgement acknowledges the message, the ID that is returned is the sender's ID for this message.
     *
     * @return the ackId if one is pending, else a {@code null} string.
     * @see TopicClient.MessageAcknowledgeListener
     */
    String getAckId();

    /**
     * Sets the required acknowledge message timeout in milliseconds. The message timeout can be only be set on a
     * message that is set to require acknowledgement of receipt {@link #setAckRequired()}.
     *
     * @param timeout the message timeout in milliseconds.
     * @see TopicClient.MessageAcknowledgeListener
     */
    void setAckTimeout(long timeout);

    /**
     * Gets the acknowledge timeout value in milliseconds. The message timeout can be only be set on a message that is
     * set to require acknowledgement of receipt ({@link #setAckRequired()}).
     * <p>
     * By default, the timeout value is set to {@code 0L} meaning null and implying that its value is inherited from
     * {@link APIConfig#DEFAULT_ACK_TIMEOUT}. A non-zero value must meet the bounds of {@link APIConfig#MIN_ACK_TIMEOUT}
     * and {@link APIConfig#MAX_ACK_TIMEOUT}.
     *
     * @return the message timeout in milliseconds.
     * @see TopicClient.MessageAcknowledgeListener
     */
    long getAckTimeout();

    /**
     * A Message is associated with a service load command concerning the request of a registered message handler from a
     * remote Diffusion server.
     *
     * @return {@code true} if this is an update from a service load, else {@code false}.
     */
    public boolean isServiceLoad();

    /**
     * A {@code true} return value indicates that this message is part of a paged load from a remote Diffusion server
     * (to fetch paging keys or a particular page.)
     *
     * @return {@code true} if contains a paged content message.
     */
    boolean isPagedLoad();

    /**
     * This method returns {@code true} if a message is a payload resulting from a a topic notification load request.
     *
     * @return {@code true} if topic notification message.
     */
    boolean isTopicNotifyLoad();
}
