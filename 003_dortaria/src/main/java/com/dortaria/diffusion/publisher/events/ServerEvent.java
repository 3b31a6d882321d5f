package com.dortaria.diffusion.publisher.events;

import com.dortaria.diffusion.events.Event;

/**
 * Superclass for all Publisher API server-lifecycle events.
 *
 */
public abstract class ServerEvent extends Event {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * @param source object associated with event
	 */
	public ServerEvent(Object source) {
		super(source);
	}
}
