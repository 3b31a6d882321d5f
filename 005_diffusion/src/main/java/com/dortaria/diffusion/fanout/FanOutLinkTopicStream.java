package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A {@link InternalTopics.TopicStream} used to respond to updates and removals of topics on the fan out server.
 *
 */
@Immutable
final class FanOutLinkTopicStream implements InternalTopics.TopicStream {

    /**
     * Forwards each callback to the link. The specification is passed on only for subscriptions.
     */
    private static final Logger LOG = I18nLogger.getLogger(FanOutLinkTopicStream.class);

    private final FanOutLink theLink;

    /**
     * Creates a {@link InternalTopics.TopicStream} used by the fan out client to mirror updates on the
     * fan out server.
     */
    FanOutLinkTopicStream(FanOutLink link) {
        theLink = link;
    }

    @Override
    public void onSubscription(String topicPath, TopicSpecification specification) {
        // Each subscription notification creates the local mirror of the topic.
        theLink.addTopic(topicPath, specification);
    }

    @Override
    public void onValue(
        String topicPath,
        TopicSpecification specification,
        IBytes value) {

        theLink.onValue(topicPath, value);
    }

    @Override
    public void onDelta(
        String topicPath,
        TopicSpecification specification,
        IBytes delta) {

        theLink.onDelta(topicPath, delta);
    }

    @Override
    public void onUnsubscription(
        String topicPath,
        TopicSpecification specification,
        Topics.UnsubscribeReason reason) {

        // Unsubscription removes the local mirror and its failed mark.
        LOG.debug("Fan-out link '{}' removing topic '{}' due to unsubscription : reason {}",
            theLink,
            topicPath,
            reason);
        // Maintain synchronisation between missing and clients topics that may already be
        // subscribed
        theLink.removeTopic(topicPath);
    }

    @Override
    public void onClose() {
        LOG.debug("Fanout link '{}' topic stream closed", theLink);
    }

    @Override
    public void onError(ErrorReason errorReason) {
        // Stream errors caused by session closure are not logged. All other errors are logged as
        // errors.
        if (errorReason != ErrorReason.SESSION_CLOSED) {
            LOG.error("FANOUT_LINK_SUBSCRIPTION_FAILURE", theLink, errorReason);
        }
    }
}
