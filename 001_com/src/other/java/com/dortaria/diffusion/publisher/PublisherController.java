package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.publisher.PublisherStatistics;
import com.dortaria.diffusion.logs.LogLevel;
import com.dortaria.diffusion.management.Manageable;

import java.util.logging.Level;

/**
 * Controller class for managing a Publisher An instance of this class is
 * returned via the Manageable.getController method on the BasePublisher class
 */
public final class PublisherController implements PublisherControllerMBean,
		Manageable {

	/**
	 * The internal Publisher reference
	 */
	private BasePublisher thePublisher = null;
	
	/**
	 * A link to the publisher statistics object
	 */
	private PublisherStatistics theStatistics = null;

	/**
	 * Constructor
	 * @param publisher	The publisher
	 */
	public PublisherController(BasePublisher publisher) {
		thePublisher = publisher;
		// The statistics reference is taken once here. If the publisher has none at this point,
		// every statistics getter below reports an empty uptime or zero for the life of this
		// controller.
		theStatistics = publisher.getStatistics();
	}

	/**
	 * @return 	Type
	 */
	public String getManagementType() {
		return "Publisher";
	}

	/**
	 * @return 	Name
	 */
	public String getManagementName() {
		// The management name is the publisher name. PublisherManager refuses a second publisher
		// with the same name before registering its controller, which keeps these names unique.
		return getPublisherName();
	}
	
	/**
	 * @return The internal name of the Publisher 
	 */
	public String getPublisherName() {
		return thePublisher.getPublisherName();
	}

	/**
	 * Sets the log level to ADVICE
	 */
	public void setLogLevelAdvice() {
		thePublisher.setLogLevel(LogLevel.ADVICE);
	}

	/**
	 * Sets the log level to its most detailed setting, FINE
	 */
	public void setLogLevelAll() {
		thePublisher.setLogLevel(Level.FINE);
	}

	/**
	 * Sets the log level to FINE
	 */
	public void setLogLevelFine() {
		thePublisher.setLogLevel(Level.FINE);
	}

	/**
	 * Sets the log level to INFO
	 */
	public void setLogLevelInfo() {
		thePublisher.setLogLevel(Level.INFO);
	}

	/**
	 * Sets the log level to OFF
	 */
	public void setLogLevelOff() {
		thePublisher.setLogLevel(Level.OFF);
	}

	/**
	 * Sets the log level to SEVERE
	 */
	public void setLogLevelSevere() {
		thePublisher.setLogLevel(Level.SEVERE);
	}

	/**
	 * Sets the log level to WARNING
	 */
	public void setLogLevelWarning() {
		thePublisher.setLogLevel(Level.WARNING);
	}

	/**
	 * Starts the Publisher
	 * @throws Exception	If there is a problem starting the Publisher
	 */
	public void startPublisher() throws Exception {
		// Any Throwable, Errors included, is rethrown as a plain Exception holding only the
		// localized message text. The original type and stack trace do not reach the management
		// caller.
		try {
			thePublisher.startPublisher();
		}
		catch (Throwable ex) {
			throw new Exception(
					"Failed to start Publisher " + ex.getLocalizedMessage());
		}
	}

	/**
	 * @return	Whether the Publisher has been started or not
	 */
	public boolean isStarted() {
		return thePublisher.isStarted();
	}

	/**
	 * Stops the Publisher
	 * @throws Exception	If there is a problem stopping the Publisher
	 */
	public void stopPublisher() throws Exception {
		// Same translation as startPublisher, with a dash before the message text.
		try {
			thePublisher.stopPublisher();
		}
		catch (Throwable ex) {
			throw new Exception(
					"Failed to stop Publisher - " + ex.getLocalizedMessage());
		}
	}

	/**
	 * Removes the Publisher
	 */
	public void removePublisher() {
		thePublisher.removePublisher();
	}
	
	/**
	 * Gets the number of topics that this Publisher can publish to
	 * @return	The number of topics this Publisher can publish to
	 */
	public int getNumberOfTopics() {
		return thePublisher.getNumberOfTopics();
	}
	
	/**
	 * With no statistics, the uptime is an empty string, not null.
	 */
	public String getUptime() {
		if (theStatistics != null) {
			return theStatistics.getUptime();
		}
		return "";
	}
	
	/**
	 * With no statistics, zero is returned, so a reading of zero cannot tell missing statistics
	 * apart from no messages.
	 */
	public long getInboundClientAverageMessageSize() {
		if (theStatistics != null) {
			return theStatistics.getInboundClientMessageStatistics().getAverageMessageSize();
		}
		return 0;
	}
	
	public long getInboundClientMaximumMessageSize() {
		if (theStatistics != null) {
			return theStatistics.getInboundClientMessageStatistics().getMaximumMessageSize();
		}
		return 0;
	}
	
	public long getInboundClientMinimumMessageSize() {
		if (theStatistics != null) {
			return theStatistics.getInboundClientMessageStatistics().getMinimumMessageSize();
		}
		return 0;
	}
	
	public long getInboundClientNumberOfMessages() {
		if (theStatistics != null) {
			return theStatistics.getInboundClientMessageStatistics().getNumberOfMessages();
		}
		return 0;
	}
	
	public long getInboundEventPublisherAverageMessageSize() {
		if (theStatistics != null) {
			return theStatistics.getInboundEventPublisherMessageStatistics().getAverageMessageSize();
		}
		return 0;
	}
	
	public long getInboundEventPublisherMaximumMessageSize() {
		if (theStatistics != null) {
			return theStatistics.getInboundEventPublisherMessageStatistics().getMaximumMessageSize();
		}
		return 0;
	}
	
	public long getInboundEventPublisherMinimumMessageSize() {
		if (theStatistics != null) {
			return theStatistics.getInboundEventPublisherMessageStatistics().getMinimumMessageSize();
		}
		return 0;
	}
	
	public long getInboundEventPublisherNumberOfMessages() {
		if (theStatistics != null) {
			return theStatistics.getInboundEventPublisherMessageStatistics().getNumberOfMessages();
		}
		return 0;
	}
	
	public long getOutboundAverageMessageSize() {
		if (theStatistics != null) {
			return theStatistics.getOutboundMessageStatistics().getAverageMessageSize();
		}
		return 0;
	}
	
	public long getOutboundMaximumMessageSize() {
		if (theStatistics != null) {
			return theStatistics.getOutboundMessageStatistics().getMaximumMessageSize();
		}
		return 0;
	}
	
	public long getOutboundMinimumMessageSize() {
		if (theStatistics != null) {
			return theStatistics.getOutboundMessageStatistics().getMinimumMessageSize();
		}
		return 0;
	}
	
	public long getOutboundNumberOfMessages() {
		if (theStatistics != null) {
			return theStatistics.getOutboundMessageStatistics().getNumberOfMessages();
		}
		return 0;
	}
	
	public String toString() {
		// Describes the controller by the publisher it wraps.
		return thePublisher.toString();
	}

}
