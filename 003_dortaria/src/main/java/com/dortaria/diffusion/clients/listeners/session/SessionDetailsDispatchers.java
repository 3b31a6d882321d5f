package com.dortaria.diffusion.clients.listeners.session;

/**
 * Controls adding and removing of session details dispatchers
 */
interface SessionDetailsDispatchers {

	/**
	 * In SessionDetailsNotifierImpl, an added dispatcher receives open, update and close events
	 * until it is removed.
	 */
	void addDispatcher(SessionDetailsDispatcher dispatcher);

	void removeDispatcher(SessionDetailsDispatcher dispatcher);
}
