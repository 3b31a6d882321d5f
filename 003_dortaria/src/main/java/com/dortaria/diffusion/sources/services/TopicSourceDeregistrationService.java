/*
 * Handles a client's request to drop a topic source it registered earlier. The registry key is
 * rebuilt from the request's conversation id and the client's peer session, the same pair the
 * registration service builds, so a matching request finds that source.
 */
package com.dortaria.diffusion.sources.services;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.sources.registration.TopicSourceDeregistrationRequest;
import com.dortaria.diffusion.sources.registry.SessionBindingImpl;
import com.dortaria.diffusion.sources.registry.TopicSourceRegistry;
import com.dortaria.diffusion.sources.registry.TopicSourceRegistry.SessionBinding;

public class TopicSourceDeregistrationService implements CommandService<TopicSourceDeregistrationRequest, Void, ClientSession> {

	private final TopicSourceRegistry<SessionBinding> registry;

	public TopicSourceDeregistrationService(TopicSourceRegistry<SessionBinding> registry) {
		this.registry = registry;
	}

	@Override
	public void onRequest(ClientSession client, TopicSourceDeregistrationRequest req, ServiceCallback<Void> callback) {
		SessionBinding key = new SessionBindingImpl(req.getConversationId(), client.getPeerSession());
		this.registry.removeSource(key);
		// The reply is null in every case, since the outcome of removeSource is not checked.
		callback.respond(null);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
