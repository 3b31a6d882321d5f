package com.dortaria.diffusion.io.message;

/**
 * The outcome of a MessageChannel send operation.
 */
public interface MessageChannelSendResult {

	/**
	 * True if a close of the channel was requested during this send. 
	 * @return True if the channel needs to be closed following the send.
	 */
	boolean closeRequested();

	/**
	 * Get the reason for the channel close. This is undefined if closeRequested()
	 * returns false.
	 * 
	 * @return the close reason
	 */
	MessageChannelClosedReason getCloseReason();

	/**
	 * Get the number of messages sent to the channel.
	 * This value is undefined if the send operation failed.
	 * @return the number of messages sent
	 */
	int getNumberOfMessagesSent();

	/**
	 * Get the number of bytes written to the channel.
	 * This value is undefined (inaccurate) if the send operation failed.
	 * @return the number of bytes written
	 */
	int getNumberOfBytesWritten();

	/**
	 * Returns true if there are more messages available to be sent.
	 * @return true if there are more messages available, false otherwise.
	 */
	boolean hasMore();

	/**
	 * True if there was a failure to send during this send.
	 * @return True if the send failed.
	 */
	boolean hasFailed();

	/**
	 * Returns the cause of failure of the send, if any.
	 *  
	 * @return the cause of failure or null if there was no failure.
	 */
	Throwable getFailureCause();

	/**
	 * Returns true if this is a partial write.  This means that the MessageChannel is waiting for 
	 * partial write space to become available for the remainder of the payload.
	 * 
	 * @return true if this is for a partial write
	 */
	boolean isPartial();

}
