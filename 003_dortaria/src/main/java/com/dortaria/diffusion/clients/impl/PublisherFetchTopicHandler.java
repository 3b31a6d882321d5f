/*
 * Serves a fetch request by asking the topic's publisher for a message on the client's behalf and
 * reporting the outcome to the callback. A message goes to callback.reply. A publisher failure, or
 * a missing message when one was required, goes to callback.noReply with the topic name. A missing
 * message that was allowed is not reported.
 */
package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.internal.topic.BasePublisherAware;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.publisher.BasePublisher;
import com.dortaria.diffusion.publisher.BasePublisherAccess;

import java.util.List;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for sending a fetch request to a publisher.
 *
 */
@Immutable
class PublisherFetchTopicHandler implements FetchTopicHandler {

    private static final Logger LOG = LoggerFactory.getLogger(PublisherFetchTopicHandler.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean fetch(
            Topic topic,
            Callback callback,
            boolean allowNoResponse,
            ClientPackageInterface client,
            List<String> headers) {
        // Every topic handed here must implement BasePublisherAware; any other topic fails with a
        // ClassCastException.
        BasePublisher publisher = ((BasePublisherAware) topic).getBasePublisher();

        TopicMessage message;
        try {
            message = BasePublisherAccess.fetchForClient(
                    publisher,
                    client,
                    topic,
                    headers);
        } catch (APIException ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn(
                        I18nUtils.getText("PUBLISHER_TOPIC_FETCH_FAILS"),
                        publisher,
                        topic,
                        ex.getMessage(),
                        ex);
            }

            // A failed fetch is logged and answered with noReply rather than propagated, and the
            // method still returns true.
            callback.noReply(topic.getName());
            return true;
        }

        // check we have a valid reply or that a reply wasn't expected
        if (message != null) {
            callback.reply(message);
        } else if (!allowNoResponse) {
            if (LOG.isErrorEnabled()) {
                LOG.error(
                        I18nUtils.getText("TOPIC_PUBLISHER_UNCORRELATED_RESPONSE"),
                        publisher,
                        topic, client);
            }

            callback.noReply(topic.getName());
        }

        // True is returned on every path, whether a reply, a noReply or nothing was sent.
        return true;
    }

}
