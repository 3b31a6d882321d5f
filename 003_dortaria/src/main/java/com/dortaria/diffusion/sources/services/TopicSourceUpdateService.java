/*
 * Applies a client's update to a topic through the topic source that client registered. It
 * rebuilds the registry key from the conversation id and peer session, asks the registry for an
 * updater on the requested path, and answers with the shared DEFAULT response on success or with a
 * response carrying the UpdateError.
 */
package com.dortaria.diffusion.sources.services;

import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl.TopicSource.Updater.UpdateError;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.sources.registry.SessionBindingImpl;
import com.dortaria.diffusion.sources.registry.TopicSourceRegistry;
import com.dortaria.diffusion.sources.registry.TopicSourceRegistry.SessionBinding;
import com.dortaria.diffusion.sources.registry.TopicSourceRegistry.Updater;
import com.dortaria.diffusion.sources.update.TopicSourceUpdateRequest;
import com.dortaria.diffusion.sources.update.TopicSourceUpdateResponse;

public class TopicSourceUpdateService implements CommandService<TopicSourceUpdateRequest, TopicSourceUpdateResponse, ClientSession> {

	// default response - all ok
	// return null as errors will indicate a problem
	private static final TopicSourceUpdateResponse DEFAULT = new TopicSourceUpdateResponse();

	private final TopicSourceRegistry<SessionBinding> registry;

	public TopicSourceUpdateService(TopicSourceRegistry<SessionBinding> registry) {
		this.registry = registry;
	}

	@Override
	public void onRequest(final ClientSession session, TopicSourceUpdateRequest request, ServiceCallback<TopicSourceUpdateResponse> callback) {
		// identify updater
		SessionBinding key = new SessionBindingImpl(request.getConversationId(), session.getPeerSession());
		Updater updater = this.registry.getUpdater(key, request.getTopicPath());

		// A missing updater and one whose source is on standby are both reported as
		// INVALID_UPDATER without touching the topic; only an active source's update runs, and its
		// null result means success.
		final UpdateError error = (updater == null || !updater.isActive()) ? UpdateError.INVALID_UPDATER :
			updater.update(request.getContent(), request.getUpdateOptions());
		if(error == null) {
			callback.respond(DEFAULT); // all ok
		} else { // respond with the error condition
			callback.respond(new TopicSourceUpdateResponse(error));
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
