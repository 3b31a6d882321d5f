package com.dortaria.diffusion.clients.listeners.session;

import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.clients.ClientSession;

import java.util.Set;

/**
 * Receives session lifecycle changes, each to be forwarded to every registered listener.
 */
public interface SessionDetailsNotifier {

	/**
	 * Informs the notifier that a session open event has occured. This notifier
	 * is responsible for sending the event to all registered listeners.
	 */
	void onClientSessionOpen(ClientSession session);

	/**
	 * Informs the notifier that a session close event has occured. This notifier
	 * is responsible for sending the event to all registered listeners.
	 */
	void onClientSessionClose(ClientSession session, ClientCloseReason closeReason);

	/**
	 * Informs the notifier that session details have changed. This notifier is
	 * responsible for sending the event to all registered listeners.
	 */
	void onClientSessionUpdate(
		ClientSession session,
		Set<SessionDetails.DetailType> updatedDetails);

	/**
	 * Informs the notifier that a session security principal has been updated.
	 */
	void onPrincipalChange(ClientSession session);
}
