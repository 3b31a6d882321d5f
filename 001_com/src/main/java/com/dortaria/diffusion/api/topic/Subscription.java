package com.dortaria.diffusion.api.topic;

/**
 * Interface used by a client server to specify the methods to be used by a client to use subscriptions.
 */
public interface Subscription {

	/**
	 * Gets the topic for this subscription.
	 * @return the topic for this subscription
	 */
	public abstract Topic getTopic ();
	
	/**
	 * Gets the client for this subscription.
	 * @return the client for this subscription.
	 */
	public abstract TopicClient getClient ();
	
	/**
	 * Get whether or not this subscription has been closed.
	 * @return true if the subscription has been closed, false otherwise.
	 */
	public abstract boolean isClosed ();
	
	/**
	 * Get the time (in milliseconds) that this subscription was started at.
	 * @return the time (in milliseconds) that this subscription was started at.
	 */
	public abstract long getStartTimeMillis ();
	
	/**
	 * Get the uptime (in milliseconds) for this subscription.
	 * @return the uptime for this subscription.
	 */
	public abstract long getUptimeMillis ();
	
	/**
	 * Get the uptime for this subscription as text.
	 * @return the uptime for this subscription.
	 */
	public abstract String getUptime ();
}
