package com.dortaria.diffusion.api.message;

/**
 * Interface used to define and access a ping request or response message
 */
public interface PingMessage extends Message {
	/**
	 * Return the time in milliseconds at which this ping was created.
	 *
	 * @return Time in milliseconds.
	 */
	public abstract long getCreationTime();

	/**
	 * Return the time in milliseconds since this ping was created.
	 *
	 * @return Time in milliseconds
	 */
	public abstract long getTimeSinceCreation();
}
