/*
 * Publishes a client's content to one topic on behalf of a topic source. update turns the content
 * into a delta or load message, chosen by the update type in the options, and sends it through the
 * topic's publishing data when there is any, or else directly through the topic. It returns null
 * on success and an UpdateError otherwise.
 */
package com.dortaria.diffusion.sources.registry.updaters;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.PublishingTopicData;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl.TopicSource.Updater.UpdateError;
import com.dortaria.diffusion.client.types.UpdateOptions;
import com.dortaria.diffusion.client.types.UpdateType;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.sources.registry.TopicSourceRegistry.TopicSource;
import com.dortaria.diffusion.sources.registry.TopicSourceRegistry.Updater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTopicUpdater implements Updater {

	private static final Logger LOG = LoggerFactory.getLogger(DefaultTopicUpdater.class);

	private final TopicSource topicSource;
	private final Topic topic;

	public DefaultTopicUpdater(TopicSource topicSource, Topic topic) {
		this.topicSource = topicSource;
		this.topic = topic;
	}

	@Override
	public boolean isActive() {
		// Activity is not checked inside update; the update service tests isActive before calling
		// it.
		return this.topicSource.isActive();
	}

	@Override
	public UpdateError update(Content content, UpdateOptions options) {
		if(this.topic == null) {
			return UpdateError.TOPIC_DOES_NOT_EXIST;
		}
		// Only the listed data types are published; any other type yields INVALID_TOPIC without
		// building a message.
		switch (this.topic.getDataType()) {
		case NONE:
		case RECORD:
		case CUSTOM:
		case SINGLE_VALUE:
		case PROTOCOL_BUFFER:
		case SLAVE:
			try {
				UpdateType type = options.getUpdateType();
				TopicMessage message = (type == UpdateType.DELTA) ? this.topic.createDeltaMessage(): this.topic.createLoadMessage();
				message.put(content.toBytes());
				PublishingTopicData data = this.topic.getPublishingData();
				if(data == null) {
					this.topic.publishMessage(message);
				} else {
					data.updateAndPublish(message);
				}
				return null;
			} catch (APIException e) {
				if(LOG.isWarnEnabled()) {
					LOG.warn(I18nUtils.getText("TOPIC_UPDATE_FAILED"), this.topic, e);
				}
			}
			// Reached only when building or publishing the message threw APIException; the failure
			// is logged at warn level and reported as INVALID_CONTENT.
			return UpdateError.INVALID_CONTENT;
		default:
			return UpdateError.INVALID_TOPIC;
		}
	}
}
