package com.dortaria.diffusion.api.message;

/**
 * A message tied to one named topic. It adds load, delta, fragmentation and acknowledgement state
 * to DataMessage.
 */
public interface TopicMessage extends DataMessage {
	/**
	 * 
	 * @return The name of the topic that this message is associated with.
	 */
	public String getTopicName();

	public boolean isFor(String aTopicPattern);

	public boolean isForTopic(String aTopic);

	/**
	 * TopicMessageComparator compares a topic load only with another load, and any other first
	 * message only with a delta.
	 */
	public boolean isTopicLoad();

	public boolean isFetchReply();

	public boolean isDelta();

	public int getFragmentSize();

	/**
	 * Setters that change how the message is sent may reject the value with MessageException.
	 */
	public void setFragmentSize(int aSize) throws MessageException;

	public FragmentedMessageLifecycle getFragmentedMessageLifecycle();

	public void setFragmentedMessageLifecycle(
			FragmentedMessageLifecycle aFragmentedMessageLifecycle)
			throws MessageException;
	/**
	 * Creates a duplicate message of this topic message.
	 * @return a duplicate of this topic message ready to send.
	 * @throws MessageException
	 */
	public TopicMessage duplicate() throws MessageException;
	/**
	 * Sets this message to request acknowledgement of receipt by the client
	 * to which it is sent.
	 * @return the message 'ackid' header value that will identify the reply
	 * acknowledgement.
	 */
	public String setAckRequired() throws MessageException;
	/**
	 * Returns <code>true</code> if this message requires client
	 * acknowledgement when sent.
	 * @return <code>true</code> if this message requires client acknowledgement
	 * when sent.
	 */
	public boolean isAckRequired();
	/**
	 * Returns <code>true</code> if this message has requested acknowledgement
	 * and an acknowledgement reply has not been received.
	 * @return <code>true</code> if waiting on client acknowledgement when this
	 * message is sent.
	 */
	public boolean isAckPending();
	/**
	 * Returns the acknowledgement identifier associated with this message if
	 * acknowledgement is required.
	 * @return the identifier for the acknowledgement reply that will be sent
	 * by the client when receipt of this message is confirmed.
	 */
	public String getAckId();
	/**
	 * Sets the duration that acknowledgement of this message must be received
	 * for before acknowledgement is regarded as timed-out.
	 * @param aTimeout the number of milliseconds before acknowledgement of this
	 * message will be regarded as timed-out.
	 */
	public void setAckTimeout(long aTimeout);
	/**
	 * Returns the duration that acknowledgement of this message must be received
	 * for before acknowledgement is regarded as timed-out.
	 * @return the number of milliseconds duration configured for acknowledgement
	 * of this message.
	 */
	public long getAckTimeout();

	public boolean isServiceLoad();

	public boolean isPagedLoad();

	public boolean isTopicNotifyLoad();

	@Override
	public int compareTo(Message anOtherMessage);

	@Override
	public boolean equals(Object anOtherMessage);
}
