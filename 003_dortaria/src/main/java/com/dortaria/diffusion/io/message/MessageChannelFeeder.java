package com.dortaria.diffusion.io.message;

/**
 * The object that is passed to MessageChannel.sendMessages() providing the channel
 * with the messages to send.
 */
public interface MessageChannelFeeder {

	/**
	 * Get the next message to send.  This will return a message only if there is one in the
	 * queue and that message can be sent.
	 * @return the next ChannelMessage to send or null is none are currently available
	 */
	public ChannelMessage pollNextMessage(); 
	
	/**
	 * Prepare for the writing of a ChannelMessage to a MessageChannel.  This is called after
	 * a message is polled but before is actually written to the channel.
	 * @param m the message that is about to be sent to a MessageChannel
	 */
	public boolean prepareToWrite(ChannelMessage m);
	
	/**
	 * Requeue the provided message.
	 * @param m the ChannelMessage to requeue
	 * @throws MessageChannelException if the ChannelMessage cannot be requeued 
	 */
	public void requeueMessage(ChannelMessage m) throws MessageChannelException;
	
	/**
	 * Interface methods are implicitly abstract, so the explicit modifier here changes nothing for
	 * implementers.
	 */
	public abstract String getClientID();

}
