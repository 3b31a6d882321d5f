package com.dortaria.diffusion.eventpublisher;

/**
 * The management interface for a {@link EventConnectionImpl}.
 * 
 */
public interface EventConnectionImplMBean {
	/**
	 * close the connection.
	 */
	void stopEventPublisherClient();

	/**
	 * get how long the connection has been open.
	 * 
	 * @return uptime
	 */
	String getUptime();

	/**
	 * get how many messages this session has sent.
	 * 
	 * @return total number of messages
	 */
	Long getTotalNumberOfMessages();
}
