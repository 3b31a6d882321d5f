/*
 * Declares a message channel that listeners can watch, that pulls outgoing messages from a feeder,
 * and that closes with a reason and an optional cause.
 */
package com.dortaria.diffusion.io.message;

public interface MessageChannel {

	public abstract MessageChannelState getState();
	
	public abstract void addListener(MessageChannelListener listener);
	
	public abstract void removeListener(MessageChannelListener listener);
	  
	/**
	 * The argument carries the messages already dequeued and the byte count still to write.
	 */
	public abstract void resumePartial(MessageChannelSendResultPartial result);
	
	public abstract boolean close(MessageChannelClosedReason reason, Throwable exception);
	
	public abstract boolean checkConnection();
	
	public abstract void sendMessages(MessageChannelFeeder channelFeed);
	
	public abstract int getPacketOverhead();
	
	public abstract boolean isSecure();
	
}
