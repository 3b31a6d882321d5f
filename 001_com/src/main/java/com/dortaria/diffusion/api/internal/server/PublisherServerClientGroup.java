/*
 * Binds a client group to a PublisherServerRunner. Its topic provider is the runner's publisher
 * server and send failures are logged as warnings. ACKs are registered with the runner's listener,
 * and derived groups built through createClientGroup keep the same runner.
 */
package com.dortaria.diffusion.api.internal.server;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.APILogs;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicProvider;
import com.dortaria.diffusion.clients.ack.AckManager;
import com.dortaria.diffusion.clients.groups.ClientGroupImpl;

import java.util.ArrayList;

public final class PublisherServerClientGroup extends ClientGroupImpl {

	private PublisherServerRunner theRunner;

	public PublisherServerClientGroup(String name,
			PublisherServerRunner runner) {
		super(name);
		theRunner = runner;
	}

	private PublisherServerClientGroup(ArrayList<TopicClient> clients,
			String name, PublisherServerRunner runner) {
		super(clients, name);
		theRunner = runner;
	}

	@Override
	public TopicProvider getTopicProvider() {
		return theRunner.getPublisherServer();
	}

	@Override
	protected void reportSendException(Throwable ex, String message) {
		APILogs.getLogger().warning(message, ex);
	}

	@Override
	protected void createAck(TopicMessage message) throws APIException {
		long timeout = message.getAckTimeout();
		// A timeout of zero or less falls back to the runner's default: a message with timeout 0
		// uses theRunner.getAckTimeout().
		if (timeout <= 0) {
			timeout = theRunner.getAckTimeout();
		}
		AckManager.createAck(message.getAckId(), theRunner.getListener(),
				timeout);
	}

	@Override
	protected ClientGroupImpl createClientGroup(ArrayList<TopicClient> clients,
			String name) {
		// Groups derived from this one share its runner.
		return new PublisherServerClientGroup(clients, name, theRunner);
	}
}
