package com.dortaria.diffusion.api.extpub;

/**
 * Types of notification implemented for integration publishers.
 */
public enum NotificationType {
	/** The ClientConnected event type. */
	CLIENT_CONNECTED("ClientConnected"),

	/** The ClientResolved event type. */
	CLIENT_RESOLVED("ClientResolved"),

	/** The ClientUnsubscribed event type. */
	CLIENT_UNSUBSCRIBED("ClientUnsubscribed"),

	/** The ClientClosed event type. */
	CLIENT_CLOSED("ClientClosed"),

	/** The ClientInvalidSubscription event type. */
	CLIENT_INVALID_SUBSCRIPTION("ClientInvalidSubscription"),

	/** The ClientQueueThresholds event type. */
	CLIENT_QUEUE_THRESHOLDS("ClientQueueThresholds");

	/**
	 * Each constant carries the string used with the API string property methods. The value is set
	 * once in the constructor and never changed here.
	 */
	private String thePropertyValue;

	NotificationType(String propertyValue) {
		this.thePropertyValue = propertyValue;
	}

	/**
	 * @return A String equivalent of this option for use with the API string
	 *         property methods
	 */
	public String propertyValue() {
		return this.thePropertyValue;
	}
}
