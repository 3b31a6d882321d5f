/*
 * Handles a client command to remove topics: the selector carried by the request is passed to
 * TopicServices together with the publisher given at construction, and an empty response is sent
 * once that call returns. The removal runs on the calling thread before the reply is sent.
 */
package com.dortaria.diffusion.server.topic.services;

import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.commands.control.topics.RemoveTopicsRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * Service for handling remove topics commands.
 *
 */
public final class RemoveTopicsService implements CommandService<RemoveTopicsRequest, Void, ClientSession> {

	private final Publisher thePublisher;

	private final TopicServices theTopicServices;

	/**
	 * Creates a new instance of {@link RemoveTopicsService}.
	 *
	 * @param publisher
	 *            the {@link Publisher}
	 * @param topicServices
	 *            the {@link TopicServices}
	 */
	public RemoveTopicsService(Publisher publisher, TopicServices topicServices) {
		thePublisher = publisher;
		theTopicServices = topicServices;
	}

	@Override
	public void onRequest(ClientSession session, RemoveTopicsRequest command, ServiceCallback<Void> callback) {
		// The cast requires the command's selector to be an InternalTopicSelector; any other
		// implementation fails with a ClassCastException before anything is removed.
		final InternalTopicSelector selector = (InternalTopicSelector) command.getTopicSelector();
		theTopicServices.removeTopics(thePublisher, selector);
		callback.respond(null);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
