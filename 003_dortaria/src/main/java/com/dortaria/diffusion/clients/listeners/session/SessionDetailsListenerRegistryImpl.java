package com.dortaria.diffusion.clients.listeners.session;

import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.clients.ClientListeners;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsEvent;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.registry.ControlBindingException;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls adding and removing listeners for session details events.
 * <p>
 * Uses clients sessions passed when registering an event listener to obtain the
 * session details ServiceReference. This approach allows client sessions to act
 * as a scope that can be used by the caller to register and unregister for
 * session details event. When the client session closes the session details
 * listener is automatically unregistered.
 */
public class SessionDetailsListenerRegistryImpl implements SessionDetailsListenerRegistry {

	private static final Logger LOG = LoggerFactory.getLogger(SessionDetailsListenerRegistryImpl.class);

	private final ClientSessions clientSessions;
	private final SessionDetailsDispatchers notifier;
	private final ConcurrentMap<ClientSession,SessionDetailsDispatcher> dispatchers =
		new ConcurrentHashMap<>();

	/**
	 * Constructor.
	 *
	 * @param clientSessions the global registration service for client sessions.
	 * @param notifier the destination for event dispatchers.
	 */
	public SessionDetailsListenerRegistryImpl(
		ClientSessions clientSessions,
		SessionDetailsDispatchers notifier) {
		this.clientSessions = clientSessions;
		this.notifier = notifier;
	}

	@Override
	public void registerSessionDetailsListener(
		ClientSession client,
		ConversationId clientContext,
		Set<SessionDetails.DetailType> detailTypes)
		throws ControlBindingException {

		// Use client session to identify services
		final ServiceLocator serviceLocator = client.getPeerSession().getServiceLocator();

		// The client must have a peer session, because the service reference comes from its
		// service locator.
		ServiceReference<SessionDetailsEvent,Void> serviceReference =
			serviceLocator.obtainService(
				StandardServices.SESSION_DETAILS_EVENT);

		SessionDetailsDispatcher newDispatcher = new SessionDetailsDispatcher(
			client.getSessionId(),
			clientContext,
			detailTypes,
			serviceReference);

		LOG.debug("Registering listener for {} - {} ", client, detailTypes);

		// putIfAbsent makes the duplicate check atomic. On a duplicate, the new dispatcher is
		// discarded and the existing one stays registered.
		SessionDetailsDispatcher existing = dispatchers.putIfAbsent(client, newDispatcher);

		if (existing != null) {
			throw new ControlBindingException("A session details listener is already registered for '" + client + "'");
		}

		// The dispatcher is added to the notifier before initialise reads the current sessions.
		// Sessions opened in between are queued rather than missed, and their duplicate OPEN
		// events are dropped by initialise.
		notifier.addDispatcher(newDispatcher);

		// Closing the client session unregisters its listener.
		client.addClientListener(new RemoveListener(client));

		newDispatcher.initialise(clientSessions.getClients());
	}

	@Override
	public void unregisterSessionDetailsListener(ClientSession client) {
		LOG.debug("Unregistering listener for {}", client);
		SessionDetailsDispatcher removed = dispatchers.remove(client);
		if (removed != null) {
			notifier.removeDispatcher(removed);
		}
		// This removes the listener added at registration, because RemoveListener equality depends
		// only on client. It is also a harmless call when nothing was registered.
		client.removeClientListener(new RemoveListener(client));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	final class RemoveListener extends ClientListeners.SkeletonInternalClientListener {

		private final ClientSession client;

		RemoveListener(ClientSession client) {
			this.client = client;
		}

		@Override
		public void onClosing(InternalClient c) {
			unregisterSessionDetailsListener(c);
		}

		/**
		 * hashCode and equals use only client, so that unregisterSessionDetailsListener can remove
		 * the listener with a new instance.
		 */
		@Override
		public int hashCode() {
			return this.client.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || this.getClass() != o.getClass()) {
				return false;
			}
			final RemoveListener other = (RemoveListener) o;
			return this.client.equals(other.client);
		}
	}
}
