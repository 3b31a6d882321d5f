/*
 * Client group bound to one publisher. The publisher serves as the group's topic provider and ack
 * listener, and its ack timeout is the fallback. Send failures are logged as warnings.
 */
package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.AckListener;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicProvider;
import com.dortaria.diffusion.clients.ack.AckManager;
import com.dortaria.diffusion.clients.groups.ClientGroupImpl;
import com.dortaria.diffusion.logs.Logs;

import java.util.ArrayList;

public final class PublisherClientGroup extends ClientGroupImpl {
	private BasePublisher thePublisher;
	public PublisherClientGroup(String name, BasePublisher publisher) {
		super(name);
		thePublisher = publisher;
	}
	private PublisherClientGroup(ArrayList<TopicClient> clients, String name, BasePublisher publisher) {
		super(clients, name);
		thePublisher = publisher;
	}
	@Override
	public TopicProvider getTopicProvider() {
		return (TopicProvider) thePublisher;
	}
	@Override
	protected void reportSendException(Throwable ex, String message) {
		Logs.getLogger().warning(message, ex);
	}
	@Override
	protected void createAck(TopicMessage message) throws APIException {
		long timeout = message.getAckTimeout();
		// A message timeout of zero or less falls back to the publisher's; for example, 0 becomes
		// getAckTimeout(). The casts require the publisher to be both a Publisher and an
		// AckListener.
		if (timeout <= 0) {
			timeout = ((Publisher) thePublisher).getAckTimeout();
		}
		AckManager.createAck(message.getAckId(), (AckListener) thePublisher, timeout);
	}
	@Override
	protected ClientGroupImpl createClientGroup(ArrayList<TopicClient> clients, String id) {
		// Groups derived from this one keep the same publisher.
		return new PublisherClientGroup(clients, id, thePublisher);
	}
}
