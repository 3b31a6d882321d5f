/*
 * Fans session events out to the registered SessionDetailsDispatcher objects. The listener
 * registry adds and removes dispatchers through the SessionDetailsDispatchers side, while session
 * lifecycle code reports opens, closes, updates and principal changes through the
 * SessionDetailsNotifier side. Each report goes to every dispatcher held at that moment, and each
 * dispatcher either queues the event while it is initialising or sends it.
 */
package com.dortaria.diffusion.clients.listeners.session;

import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.client.details.SessionDetails;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import java.util.EnumSet;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public final class SessionDetailsNotifierImpl implements SessionDetailsDispatchers, SessionDetailsNotifier {

	private static final Logger LOG = LoggerFactory.getLogger(SessionDetailsNotifierImpl.class);

	/**
	 * Holds the dispatchers; every reporting method reaches them through apply.
	 */
	private final ListenerSupport<SessionDetailsDispatcher> listenerSupport =
		new COWListListenerSupport<SessionDetailsDispatcher>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addDispatcher(SessionDetailsDispatcher dispatcher) {
		// The registry adds a dispatcher before initialising it, so events that arrive during
		// initialisation land in the dispatcher's queue instead of being missed.
		listenerSupport.add(dispatcher);
	}

	@Override
	public void removeDispatcher(SessionDetailsDispatcher dispatcher) {
		listenerSupport.remove(dispatcher);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClientSessionOpen(final ClientSession session) {
		LOG.trace("Informing listeners of new session, {}", session);
		listenerSupport.apply(new ListenerSupport.Informer<SessionDetailsDispatcher>() {

			@Override
			public void inform(SessionDetailsDispatcher listener) {
				listener.sessionOpen(session);
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClientSessionClose(
		final ClientSession session,
		final ClientCloseReason closeReason) {
		LOG.trace("Informing listeners of session close, {}", session);
		// Each dispatcher maps closeReason to the API close reason, and a reason it does not know
		// throws IllegalArgumentException there.
		listenerSupport.apply(new ListenerSupport.Informer<SessionDetailsDispatcher>() {

			@Override
			public void inform(SessionDetailsDispatcher listener) {
				listener.sessionClose(session, closeReason);
			}
		});
	}

	@Override
	public void onClientSessionUpdate(
		final ClientSession session,
		final Set<SessionDetails.DetailType> updatedDetails) {
		LOG.trace("Informing listeners of change to {}, {}", updatedDetails, session);
		// A dispatcher sends an update only when updatedDetails shares at least one type with its
		// required details.
		listenerSupport.apply(new ListenerSupport.Informer<SessionDetailsDispatcher>() {

			@Override
			public void inform(SessionDetailsDispatcher listener) {
				listener.sessionUpdate(session, updatedDetails);
			}
		});
	}

	@Override
	public void onPrincipalChange(ClientSession session) {
		// A principal change is reported as a SUMMARY update, so only dispatchers whose required
		// details include SUMMARY send an event.
		onClientSessionUpdate(session, EnumSet.of(SessionDetails.DetailType.SUMMARY));
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}
}
