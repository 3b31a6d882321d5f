package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.command.commands.SubscriptionNotification;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.sender.PeerSession;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.publisher.Subscriber;
import com.dortaria.diffusion.topics.TopicId;
import com.dortaria.diffusion.topics.info.TopicInfo;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link SubscriptionNotifier}
 *
 */
final class SubscriptionNotifierImpl implements SubscriptionNotifier {

    private static final Logger LOG = LoggerFactory.getLogger(SubscriptionNotifierImpl.class);

    /**
     * The cache is keyed by TopicId and shared across all subscribers, so one TopicInfo serves
     * every subscriber of a topic. Entries are dropped only by topicRemoved.
     */
    private final ConcurrentMap<TopicId, TopicInfo> theTopicInfoCache;
    private final TopicInfoFactory theTopicInfoFactory;

    /**
     * Constructor.
     */
    SubscriptionNotifierImpl() {
        // The default constructor uses the standard factory. The other constructor accepts any
        // TopicInfoFactory.
        this(new TopicInfoFactoryImpl());
    }

    /**
     * Constructor.
     * @param topicInfoFactory
     */
    SubscriptionNotifierImpl(TopicInfoFactory topicInfoFactory) {
        theTopicInfoCache = new ConcurrentHashMap<>();
        theTopicInfoFactory = topicInfoFactory;
    }

    @Override
    public void notifySubscription(final Subscriber subscriber) {
        final PeerSession peer = subscriber.getClient().getPeerSession();
        // Sessions without a peer session receive no notification of any kind.
        if (peer != null) {
            // hasInfo is set when the notification is sent and cleared if sending fails, so a
            // subscription notification is not sent twice.
            if (!subscriber.isServiceTopic() && !subscriber.hasInfo()) {
                // do not send info for the notification service or
                // if the client has seen it already!
                LOG.debug("{} does not have details", subscriber);
                notifyPeerOfSubscription(peer, subscriber);
            }
        } else {
            // no peer session to notify
            LOG.debug("{} has no peer session", subscriber);
        }
    }

    @Override
    public void notifyUnsubscription(final Subscriber subscriber, final Topics.UnsubscribeReason reason) {
        final PeerSession peer = subscriber.getClient().getPeerSession();
        if (peer != null) {
            // hasInfo is set once the subscription notification has been sent, even if it is not
            // yet acknowledged.
            if (!subscriber.isServiceTopic() && subscriber.hasInfo()) {
                // only send the notification if we have previously sent a
                // subscription for this topic and client
                LOG.debug("{} has details", subscriber);
                notifyPeerOfUnsubscription(peer, subscriber, reason);
            }
        } else {
            // no peer session to notify
            LOG.debug("{} has no peer session", subscriber);
        }
    }

    private void notifyPeerOfSubscription(final PeerSession peer, final Subscriber subscriber) {
        LOG.debug("Notifying subscription of {} to {}", peer, subscriber.getTopicName());

        final ServiceReference<SubscriptionNotification, Void> reference =
            peer.getServiceLocator().obtainService(StandardServices.NOTIFY_SUBSCRIPTION);

        // The TopicInfo comes from the shared cache and is built only on the first subscription to
        // the topic.
        final SubscriptionNotification notification = new SubscriptionNotification(getTopicInfo(subscriber.getTopic()));
        subscriber.setHasInfo();
        reference.sendCommand(notification, new ReferenceCallback<Void>() {

            @Override
            public void onResponse(Void response) {
                // The flag is already set when the command is sent.
                subscriber.setHasInfo();
            }

            @Override
            public void onFailure() {
                LOG.debug("{} : Failed to send details about {} to the client {}", this, subscriber.getTopicName(),
                    peer);
                // Clearing the flag on failure lets the next subscription notify the peer again.
                subscriber.clearHasInfo();
            }
        });
    }

    private void notifyPeerOfUnsubscription(final PeerSession peer, final Subscriber subscriber,
        final Topics.UnsubscribeReason reason) {
        LOG.debug("Notifying unsubscription of {} to {}", peer, subscriber.getTopicName());

        final ServiceReference<UnsubscriptionNotification, Void> reference =
            peer.getServiceLocator().obtainService(StandardServices.NOTIFY_UNSUBSCRIPTION);

        // Only the topic id and reason are sent, not the TopicInfo.
        final UnsubscriptionNotification notification =
            new UnsubscriptionNotification(theTopicInfoFactory.getTopicId(subscriber.getTopic()), reason);
        reference.sendCommand(notification, new ReferenceCallback<Void>() {

            @Override
            public void onResponse(Void response) {
                // nothing to do
            }

            @Override
            public void onFailure() {
                // failures are ignored
            }
        });
    }

    private TopicInfo getTopicInfo(Topic topic) {
        TopicId topicId = theTopicInfoFactory.getTopicId(topic);
        TopicInfo info = theTopicInfoCache.get(topicId);

        // A miss builds the info and stores it under the topic id for later subscribers.
        if (info == null) {
            info = theTopicInfoFactory.newTopicInfo(topic);
            theTopicInfoCache.put(topicId, info);
        }

        return info;
    }

    @Override
    public void topicRemoved(TopicId topicId, String topicName) {
        // Dropping the entry means a later topic with the same id gets fresh info instead of the
        // removed topic's info.
        theTopicInfoCache.remove(topicId);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
