/*
 * Answers a fetch for one topic with the load message built from the topic's data. It returns
 * false when the topic has no data, leaving the fetch unanswered here. It returns true otherwise,
 * including when building the load message fails and a no-reply is sent instead.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.util.List;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A topic selector processor for resolving path topic selectors from topic
 * data.
 *
 */
@Immutable
class TopicDataFetchTopicHandler implements FetchTopicHandler {

    private static final Logger LOG = LoggerFactory.getLogger(TopicDataFetchTopicHandler.class);

    @Override
    public boolean fetch(
        Topic topic,
        Callback fetchCallback,
        boolean allowNoInitialValue,
        ClientPackageInterface client,
        List<String> headerNames) {

        final TopicData topicData = topic.getData();
        // Returning false means this handler did not take the fetch, and no callback is invoked.
        if (topicData == null) {
            LOG.debug("Topic {} has no topic data", topic);
            return false;
        }

        try {
            fetchCallback.reply(topicData.getLoadMessage(client));
        }
        catch (APIException ex) {
            // The guard avoids the i18n text lookup when warnings are not logged.
            if (LOG.isWarnEnabled()) {
                LOG.warn(I18nUtils.getText("API_TOPIC_FETCH_FROM_DATA_FAILS"), topicData, topic, ex);
            }
            // A failed load message is still answered, by topic name, so the caller gets a
            // response.
            fetchCallback.noReply(topic.getName());
        }

        return true;
    }

}
