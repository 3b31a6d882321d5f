/*
 * Relays topic routing callbacks to client topic streams. Each update, subscription or
 * unsubscription for a path goes to every stream that registry.getStreamsToNotify returns for that
 * path: the streams whose selectors match or, when none match, the fallback streams. Each stream
 * call is isolated, so an exception from one stream is logged and the remaining streams are still
 * notified.
 */
package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.internal.listeners.StreamRegistry;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.types.UpdateContext;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dispatches topic events to the appropriate streams.
 */
class TopicStreamDispatch implements TopicRouting.UpdateListener, TopicRouting.SubscriptionListener {

    private static final Logger LOG = LoggerFactory.getLogger(TopicStreamDispatch.class);

    /**
     * Only read here, with one getStreamsToNotify call per event to pick the streams to call.
     */
    private final StreamRegistry<Topics.TopicStream> registry;

    public TopicStreamDispatch(StreamRegistry<Topics.TopicStream> registry) {
        this.registry = registry;
    }

    /**
     * Logs at error level with the stream as the message argument; the exception is not rethrown,
     * so the caller's loop carries on to the next stream.
     */
    private static void logStreamException(Topics.TopicStream stream, Exception e) {
        if (LOG.isErrorEnabled()) {
            LOG.error(I18nUtils.getText("TOPICS_STREAM_EXCEPTION"), stream, e);
        }
    }

    @Override
    public void onUpdateReceived(String topicPath, Content content, UpdateContext updateContext) {
        for (final Topics.TopicStream stream : registry.getStreamsToNotify(topicPath)) {
            // The try sits inside the loop so that one failing stream does not stop delivery to
            // the streams after it.
            try {
                stream.onTopicUpdate(topicPath, content, updateContext);
            } catch (Exception e) {
                logStreamException(stream, e);
            }
        }
    }

    @Override
    public void onSubscription(String topicPath, TopicDetails topicDetails) {
        for (final Topics.TopicStream stream : registry.getStreamsToNotify(topicPath)) {
            try {
                stream.onSubscription(topicPath, topicDetails);
            } catch (Exception e) {
                logStreamException(stream, e);
            }
        }
    }


    @Override
    public void onUnsubscription(String topicPath, Topics.UnsubscribeReason reason) {
        for (final Topics.TopicStream stream : registry.getStreamsToNotify(topicPath)) {
            try {
                stream.onUnsubscription(topicPath, reason);
            } catch (Exception e) {
                logStreamException(stream, e);
            }
        }
    }
}
