package com.dortaria.diffusion.publisher.events;

/**
 * Superclass for all server-notification events.
 * Different from {@link ServerEvent} in that any
 * listeners should not support this event by default.
 * The only Publishers interested in supporting this type
 * of event should be aware of the events being raised,
 * and would have a specified handler for these events.
 *
 * @see ServerNotificationListener
 */
public abstract class ServerNotificationEvent extends ServerEvent {

	private static final long serialVersionUID = -1L;

	/**
	 * Constructor
	 * @param source object associated with event
	 */
	public ServerNotificationEvent(Object source) {
		super(source);
	}

}
