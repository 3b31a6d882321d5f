package com.dortaria.diffusion.clients.listeners.session;

import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionDetailsImpl;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Collection;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Capsulates the logic for sending session details events to a single session
 * details listener.
 * <p>
 * The {@link #sessionOpen} and {@link #sessionClose} methods can be
 * safely called in any order while this dispatcher is being initialised.
 * <p>
 * Update events need to be guaranteed to be synchronous. That is they have to
 * be sent in the order that the changes are committed. This dispatcher queue
 * events while it is being initialised to ensure the snapshot is sent first.
 */
@ThreadSafe
class SessionDetailsDispatcher {

	private static final Logger LOG = LoggerFactory.getLogger(SessionDetailsDispatcher.class);
	private final SessionId sessionId;
	private final ConversationId clientContext;
	private final Set<SessionDetails.DetailType> requiredDetails;
	private final ServiceReference<SessionDetailsEvent,Void> serviceReference;
	/**
	 * The queue is non-null until initialise has drained it. After that it is null, and events are
	 * sent directly. Null also marks the dispatcher as initialised.
	 */
	private volatile Queue<SessionDetailsEvent> eventQueue = new LinkedBlockingQueue<>();

	/**
	 * Constructor.
	 *
	 * @param sessionId the unique ID of the client to send details to.
	 * @param clientContext the conversation ID that marks this client context.
	 * @param requiredDetails the details to send.
	 * @param serviceReference the reference to the event service
	 */
	public SessionDetailsDispatcher(
		SessionId sessionId,
		ConversationId clientContext,
		Set<SessionDetails.DetailType> requiredDetails,
		ServiceReference<SessionDetailsEvent,Void> serviceReference) {
		this.sessionId = sessionId;
		this.clientContext = clientContext;
		this.requiredDetails = requiredDetails;
		this.serviceReference = serviceReference;
	}

	/**
	 * Initialise the dispatcher by sending an OPEN event for all sessions in
	 * {@code initialClients}, then sending the queued events. Queued OPEN
	 * events for those sessions are not sent again.
	 *
	 * @param initialClients the sessions that should receive initial events.
	 */
	public void initialise(Collection<? extends ClientSession> initialClients) {
		// A second call finds the queue null and throws.
		Queue<SessionDetailsEvent> queue = eventQueue;
		if (queue == null) {
			throw new IllegalStateException("This dispatcher has already been initialised.");
		}

		Set<SessionId> initialSessionIds = new HashSet<>(initialClients.size());

		LOG.trace("{}: begining initialisation", this);
		// The snapshot OPEN events are sent before any queued event, so a listener sees the
		// snapshot before any later change.
		for (ClientSession c : initialClients) {
			SessionDetailsEvent event = createOpenEvent(c);
			initialSessionIds.add(c.getSessionId());
			sendEvent(event);
		}

		LOG.trace("{}: draining queued updates", this);
		// Each event is taken from the queue under its lock but sent outside it, so dispatchEvent
		// can keep queueing meanwhile. eventQueue is cleared only once the queue is found empty
		// under the lock, so no queued event can be stranded.
		for (;;) {
			SessionDetailsEvent event;
			synchronized(queue) {
				if (queue.isEmpty()) {
					eventQueue = null;
					break;
				}
				event = queue.poll();
			}
			// A queued OPEN for a session already in the snapshot is skipped, because its OPEN was
			// just sent. All other events are sent.
			if (event.getType() != SessionDetailsEvent.Type.OPEN ||
				!initialSessionIds.contains(event.getSessionId())) {
				sendEvent(event);
			}
		}
		LOG.trace("{}: finished initialisation", this);
	}

	/**
	 * Inform this dispatcher that a new client session has been opened.
	 * @param client the session that has been opened
	 */
	public void sessionOpen(ClientSession client) {
		dispatchEvent(createOpenEvent(client));
	}

	/**
	 * @param s1
	 * @param s2
	 * @return true if the two sets contain one or more common elements.
	 */
	private static <T> boolean intersects(Set<T> s1, Set<T> s2) {
		// An empty s1 gives false.
		for (T t : s1) {
			if (s2.contains(t)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Informs this dispatcher that details have changed for the given session
	 * @param client the session that has changed
	 * @param modifiedDetails the details that have changed
	 */
	public void sessionUpdate(ClientSession client, Set<SessionDetails.DetailType> modifiedDetails) {
		// An event is sent only if at least one modified detail is among the required ones. For
		// example, a change to SUMMARY alone is sent only when SUMMARY is required.
		if (intersects(modifiedDetails, requiredDetails)) {
			dispatchEvent(SessionDetailsEvent.createSessionUpdateEvent(
				client.getSessionId(),
				SessionDetailsImpl.createSessionDetails(client, requiredDetails)));
		}
	}

	public void sessionClose(ClientSession client, ClientCloseReason closeReason) {
		// The close event carries the session's details as they are when the close is reported.
		SessionDetailsEvent event = SessionDetailsEvent.createSessionCloseEvent(
			client.getSessionId(),
			SessionDetailsImpl.createSessionDetails(client, requiredDetails),
			clientCloseReasonToAPICloseReason(closeReason));
		dispatchEvent(event);
	}

	/**
	 * This can be called from any thread, including while initialise is draining the queue.
	 */
	private void dispatchEvent(SessionDetailsEvent event) {
		Queue<SessionDetailsEvent> queue = eventQueue;
		if (queue != null) {
			synchronized (queue) {
				// Re-reading eventQueue under the lock covers the case where initialise cleared it
				// after the read above. The queue is then already drained, so the event is sent
				// directly and not lost.
				if (eventQueue == queue) {
					queue.add(event);
					return;
				}
				// else the eventQueue has been drained so fall through to send
				// the event
			}
		}
		sendEvent(event);
	}

	private SessionDetailsEvent createOpenEvent(ClientSession client) {
		return SessionDetailsEvent.createSessionOpenEvent(
				client.getSessionId(),
				SessionDetailsImpl.createSessionDetails(client, requiredDetails));
	}

	private void sendEvent(final SessionDetailsEvent event) {
		// Each event is tagged with the listener's conversation ID. A failed send is only logged
		// and not retried.
		event.setContext(clientContext);
		serviceReference.sendCommand(
			event,
			new ReferenceCallback<Void>() {

				@Override
				public void onResponse(Void response) {
					LOG.trace("{}: successfuly sent {}", SessionDetailsDispatcher.this, event);
				}

				@Override
				public void onFailure() {
					LOG.debug("{}: failed to send {}", SessionDetailsDispatcher.this, event);
				}
			});
	}

	@Override
	public String toString() {
		return getClass().getName() + " for " + sessionId;
	}

	/**
	 * CLOSED_BY_PUBLISHER maps to CLOSED_BY_CONTROLLER, and each other listed reason maps to the
	 * value of the same name. Any other reason throws IllegalArgumentException.
	 */
	static ClientControl.CloseReason clientCloseReasonToAPICloseReason(ClientCloseReason reason) {
		switch (reason) {
			case ABORTED:
				return ClientControl.CloseReason.ABORTED;
			case CLIENT_UNRESPONSIVE:
				return ClientControl.CloseReason.CLIENT_UNRESPONSIVE;
			case CLOSED_BY_CLIENT:
				return ClientControl.CloseReason.CLOSED_BY_CLIENT;
			case CLOSED_BY_PUBLISHER:
				return ClientControl.CloseReason.CLOSED_BY_CONTROLLER;
			case CONNECTION_LOST:
				return ClientControl.CloseReason.CONNECTION_LOST;
			case INTERNAL_ERROR:
				return ClientControl.CloseReason.INTERNAL_ERROR;
			case INVALID_INBOUND_MESSAGE:
				return ClientControl.CloseReason.INVALID_INBOUND_MESSAGE;
			case IO_EXCEPTION:
				return ClientControl.CloseReason.IO_EXCEPTION;
			case LOST_MESSAGES:
				return ClientControl.CloseReason.LOST_MESSAGES;
			case MESSAGE_QUEUE_LIMIT_REACHED:
				return ClientControl.CloseReason.MESSAGE_QUEUE_LIMIT_REACHED;
			case MESSAGE_TOO_LARGE:
				return ClientControl.CloseReason.MESSAGE_TOO_LARGE;
			case SERVER_CLOSING:
				return ClientControl.CloseReason.SERVER_CLOSING;
			default:
				throw new IllegalArgumentException("Unknown client close reason");
		}
	}
}
