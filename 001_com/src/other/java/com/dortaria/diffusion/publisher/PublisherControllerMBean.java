package com.dortaria.diffusion.publisher;

/**
 * The mbean controller interface for controlling a Publisher
 */
public interface PublisherControllerMBean {
	
	/**
	 * Starts the Publisher
	 * @throws Exception	if there is an error starting the Publisher
	 */
	public void startPublisher() throws Exception;

	/**
	 * Stops the Publisher
	 * @throws Exception	if there is an error stopping the Publisher
	 */
	public void stopPublisher() throws Exception;

	/**
	 * Whether the Publisher has been started
	 * @return	whether the Publisher has been started
	 */
	public boolean isStarted();

	/**
	 * Removes the Publisher
	 */
	public void removePublisher();

	/**
	 * Sets the log level to INFO
	 */
	public void setLogLevelInfo();
	
	/**
	 * Sets the log level to OFF
	 */
	public void setLogLevelOff();

	/**
	 * Sets the log level to ALL
	 */
	public void setLogLevelAll();

	/**
	 * Sets the log level to FINE
	 */
	public void setLogLevelFine();

	/**
	 * Sets the log level to ADVICE
	 */
	public void setLogLevelAdvice();

	/**
	 * Sets the log level to WARNING
	 */
	public void setLogLevelWarning();

	/**
	 * Sets the log level to SEVERE
	 */
	public void setLogLevelSevere();

	/**
	 * Gets the number of topics that this Publisher can publish to
	 * @return	The number of topics this Publisher can publish to
	 */
	public int getNumberOfTopics();
	
	/**
	 * Under the standard MBean naming rule, each getter here is exposed as a read-only attribute
	 * and the other methods as operations.
	 */
	public String getUptime();
	
	/**
	 * Each group reports message count and maximum, minimum and average size. The groups cover
	 * messages from clients, messages from Event Publishers, and outbound messages.
	 * PublisherController returns zero for all of them when it has no statistics.
	 */
	public long getInboundClientNumberOfMessages();
	public long getInboundClientMaximumMessageSize();
	public long getInboundClientMinimumMessageSize();
	public long getInboundClientAverageMessageSize();
	
	public long getInboundEventPublisherNumberOfMessages();
	public long getInboundEventPublisherMaximumMessageSize();
	public long getInboundEventPublisherMinimumMessageSize();
	public long getInboundEventPublisherAverageMessageSize();
	
	public long getOutboundNumberOfMessages();
	public long getOutboundMaximumMessageSize();
	public long getOutboundMinimumMessageSize();
	public long getOutboundAverageMessageSize();	
}
