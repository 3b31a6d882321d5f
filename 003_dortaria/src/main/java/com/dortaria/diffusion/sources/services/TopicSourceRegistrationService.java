/*
 * Registers a client's topic source for a path and replies with the resulting state, or with
 * CLOSED if registration fails. The key pairs the request's conversation id with the client's peer
 * session; the deregistration and update services build the same key to find the source later.
 */
package com.dortaria.diffusion.sources.services;

import com.dortaria.diffusion.clients.ClientListeners;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.sources.TopicSourceState;
import com.dortaria.diffusion.sources.registration.TopicSourceRegistrationRequest;
import com.dortaria.diffusion.sources.registry.SessionBindingImpl;
import com.dortaria.diffusion.sources.registry.TopicSourceRegistry;
import com.dortaria.diffusion.sources.registry.TopicSourceRegistry.SessionBinding;

public class TopicSourceRegistrationService implements CommandService<TopicSourceRegistrationRequest, TopicSourceState, InternalClient> {

	private final TopicSourceRegistry<SessionBinding> registry;

	public TopicSourceRegistrationService(TopicSourceRegistry<SessionBinding> registry) {
		this.registry = registry;
	}

	@Override
	public void onRequest(final InternalClient client, TopicSourceRegistrationRequest req, final ServiceCallback<TopicSourceState> callback) {
		final SessionBinding key = new SessionBindingImpl(req.getConversationId(), client.getPeerSession());
		this.registry.registerSource(key, req.getTopicPath(), new TopicSourceRegistry.Callback() {
			@Override
			public void onSuccess(TopicSourceState result) {
				// success
				client.addClientListener(new ClientListeners.SkeletonInternalClientListener() {
					// The listener is added only after a successful registration, and removes the
					// source when the requesting session closes so it does not outlive that
					// session.
					@Override
					public void onClosing(InternalClient client) {
						// cleanup when requestor session closes
						TopicSourceRegistrationService.this.registry.removeSource(key);
						// The listener removes itself so the client does not keep it after the
						// cleanup.
						client.removeClientListener(this);
					}});
				callback.respond(result);
			}

			@Override
			public void onFailure(TopicSourceRegistry.RegistrationException reason) {
				// failed
				callback.respond(TopicSourceState.CLOSED);
			}});
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
