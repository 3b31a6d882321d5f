package com.dortaria.diffusion.clients.listeners.session;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.control.registry.ControlBindingException;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Set;

/**
 * Holds at most one session details listener per client session. A second registration for the
 * same client fails.
 */
public interface SessionDetailsListenerRegistry {

	/**
	 * Allows registration of listeners for session details.
	 *
	 * @param client the peer session that will receive session details updates
	 * @param clientContext the client context.
	 * @param detailTypes the details to send
	 * @throws ControlBindingException if a listener has already been registered
	 * for the given {@code client}.
	 */
	void registerSessionDetailsListener(
		ClientSession client,
		ConversationId clientContext,
		Set<SessionDetails.DetailType> detailTypes)
		throws ControlBindingException;

	/**
	 * Removes the listener registered for client, if there is one.
	 */
	void unregisterSessionDetailsListener(ClientSession client);
}
