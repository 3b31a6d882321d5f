/*
 * Answers a topic fetch by asking the topic's own fetch handler for a message built for this
 * client and selection. It returns whether this handler took charge of the fetch.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicFetchHandler;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.util.List;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link FetchTopicHandler} that fetches the topic details from the
 * {@link TopicFetchHandler} attached to the topic.
 */
@Immutable
class V4FetchHandlerFetchTopicHandler implements FetchTopicHandler {

	private static final Logger LOG = LoggerFactory.getLogger(V4FetchHandlerFetchTopicHandler.class);

	@Override
	public boolean fetch(
		Topic topic,
		Callback callback,
		boolean allowNoResponse,
		ClientPackageInterface client,
		List<String> selection) {
		TopicFetchHandler fetchHandler = topic.getFetchHandler();
		if (fetchHandler == null) {
			LOG.debug("Topic {} has no V4 fetch handler", topic);
			// False tells the caller that this handler did not deal with the fetch.
			return false;
		}
		TopicMessage message = fetchHandler.fetchForClient(client, topic, selection);
		if (message != null) {
			callback.reply(message);
		}
		else if (!allowNoResponse) {
			if (LOG.isErrorEnabled()) {
				LOG.error(I18nUtils.getText("TOPIC_FETCH_HANDLER_UNCORRELATED_RESPONSE"), topic, client);
			}
			callback.noReply(topic.getName());
		}
		// True whenever a fetch handler exists, even if nothing was sent.
		return true;
	}

}
