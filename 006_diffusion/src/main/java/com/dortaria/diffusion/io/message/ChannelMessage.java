package com.dortaria.diffusion.io.message;

/**
 * A message, which can belong to a {@link MessageChannel}
 *
 */
public interface ChannelMessage {

	/**
	 * @param verbose add more detail
	 * @return a suitable messsage to log
	 */
	String logMessage(boolean verbose);

	/**
	 * @return the size of the message in bytes
	 */
	int size();
}
