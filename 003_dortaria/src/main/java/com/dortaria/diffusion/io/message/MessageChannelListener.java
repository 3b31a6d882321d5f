package com.dortaria.diffusion.io.message;

/**
 * A listener for MessageChannel-related events.
 */
public interface MessageChannelListener {

	/**
	 * A message channel state change has occurred.
	 * @param state the new state of the message channel
	 */
	void messageChannelStateChanged(MessageChannelState state);

	/**
	 * A message has been received by the channel.
	 * @param channel the MessageChannel receiving the message
	 * @param message the message that was received
	 * @throws MessageChannelException if the message should have caused an exception
	 */
	void messageReceived(MessageChannel channel, ChannelMessage message) throws MessageChannelException;

	/**
	 * The send process has completed for an asynchronous send.
	 * 
	 * @param channel the MessageChannel which has completed a send
	 * @param result the result of the send
	 */
	void messageSendComplete(MessageChannel channel, MessageChannelSendResult result);

	/**
	 * The message channel has closed.
	 * 
	 * @param channel the MessageChannel that has just closed
	 * @param reason the reason why it closed
	 * @param exception the exception that caused the channel to close, if any
	 */
	void messageChannelClosed(MessageChannel channel, MessageChannelClosedReason reason, Throwable exception);
	
}
