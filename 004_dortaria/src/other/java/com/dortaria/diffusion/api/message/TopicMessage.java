package com.dortaria.diffusion.api.message;

/**
 * Interface that all messages which relate to a topic must implement.
 * 
 */
public interface TopicMessage extends DataMessage
{
    /**
     * Get topic path.
     * 
     * @return topic path stored with the message. This can be relative to a
     *         topic hierarchy set for {@link TopicEndpoint}
     */
    String getTopicName();

    /**
     * Method that topic clients can use to determine if the message has an
     * interest in a topic by testing the message topic and the topic passed
     * against the message accessor pattens
     * <P>
     * Use this method for any matching that is done on the client
     * 
     * @param topic
     *            Topic path to test
     * @return true if the the message is of interest to the topic
     */
    boolean isFor(String topic);

    /**
     * Method for the server that can be used to determine if the message has an
     * interest in a topic by comparing if the message topic name is the
     * specific topic supplied
     * <P>
     * Used this method for any matching on the server with actual topic
     * 
     * @param topic
     *            Topic to check
     * @return true if the returned message topic name matches the topic
     *         supplied
     */
    boolean isForTopic(String topic);

    /** @return if this is a topic load message */
    boolean isTopicLoad();

    /** @return whether the message is sent in response to a fetch request */
    boolean isFetchReply();

    /** @return whether in a record topic, the update is a delta */
    boolean isDelta();

    /** @return a duplicate of this message */
    TopicMessage duplicate() throws MessageException;

    /*
     * Acknowledgements
     */

    /**
     * Mark the message as requiring acknowledgement from receiving recipients.
     * Acknowledgements are only supported if the client is connected to the
     * server.
     * 
     * @return ackId the ID that will be used in the TopicAck to identify this
     *         message
     * @throws MessageException
     *             if the message is already flagged for acknowledgement.
     */
    String setAckRequired() throws MessageException;
    
    /**
     * @return whether acknowledgement is required from receiving recipients.
     */
    boolean isAckRequired();

    /**
     * @return whether acknowledgement is pending from receiving recipients.
     */
    boolean isAckPending();

    /**
     * @return the ack ID used in the TopicAck to identify this message.
     */
    String getAckId();

    /**
     * Set the time to live for the acknowledgement.
     * 
     * @param timeout
     *            in milliseconds
     */
    void setAckTimeout(long timeout);

    /**
     * @return the acknowledgement timeout in miliseconds.
     */
    long getAckTimeout();

    /** @return if this is a topic service load message */
    @Deprecated
    boolean isServiceLoad();

    /** @return whether the message is a reply to a paged topic request */
    @Deprecated
    boolean isPagedLoad();

    /**
     * @return whether the message is notifying the client that the topic
     *         already exists.
     */
    @Deprecated
    boolean isTopicNotifyLoad();
}
