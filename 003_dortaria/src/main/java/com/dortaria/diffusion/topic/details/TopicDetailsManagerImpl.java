/*
 * Routes topic-details work to one handler per TopicType and keeps per-session detail caches.
 * newTopicData and getTopicDetails both pick a handler by type from a map filled once in the
 * constructor. Subscription, unsubscription and topic-removal calls pass straight to a single
 * SubscriptionNotifierImpl, which keeps its own topic-info cache. Client caches are made on demand
 * and dropped when the client closes, through a listener registered when each cache is created.
 */
package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.clients.ClientListeners;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.data.pb.PBProtoCache;
import com.dortaria.diffusion.publisher.Subscriber;
import com.dortaria.diffusion.topics.TopicId;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation of {@link TopicDetailsManager}.
 *
 */
public final class TopicDetailsManagerImpl implements TopicDetailsManager {
    /**
     * Holds thirteen handlers, one for each type put in the constructor. It is not written after
     * construction, and a type absent from it makes newTopicData throw.
     */
    private final Map<TopicType, TopicDetailsHandler> theTopicDetailsHandlers;
    /**
     * Keyed by session id; an entry lives from the first getClientCache call for that session
     * until the client's onClosing.
     */
    private final Map<SessionId, ClientTopicDetailsCache> theClientCaches;
    private final SubscriptionNotifier theSubscriptionNotifier;

    /**
     * Constructor.
     *
     * @param pbProtoCache
     * @param applicationContainer
     */
    public TopicDetailsManagerImpl(PBProtoCache pbProtoCache, ApplicationContainer applicationContainer) {
        theClientCaches = new ConcurrentHashMap<>();
        // One notifier serves every topic, so its topic-info cache spans all topics.
        theSubscriptionNotifier = new SubscriptionNotifierImpl();

        theTopicDetailsHandlers = new HashMap<>();
        theTopicDetailsHandlers.put(TopicType.CHILD_LIST, new ChildListTopicDetailsHandler(applicationContainer));
        theTopicDetailsHandlers.put(TopicType.CUSTOM, new CustomTopicDetailsHandler(applicationContainer));
        theTopicDetailsHandlers.put(TopicType.DELEGATED, new DelegatedTopicDetailsHandler(applicationContainer));
        theTopicDetailsHandlers.put(TopicType.PAGED_RECORD, new PagedRecordTopicDetailsHandler(applicationContainer));
        theTopicDetailsHandlers.put(TopicType.PAGED_STRING, new PagedStringTopicDetailsHandler(applicationContainer));
        // Only the Protocol Buffer handler also gets the PBProtoCache; the others need only the
        // container.
        theTopicDetailsHandlers.put(TopicType.PROTOCOL_BUFFER,
            new ProtocolBufferTopicDetailsHandler(applicationContainer, pbProtoCache));
        theTopicDetailsHandlers.put(TopicType.RECORD, new RecordTopicDetailsHandler(applicationContainer));
        theTopicDetailsHandlers.put(TopicType.ROUTING, new RoutingTopicDetailsHandler(applicationContainer));
        theTopicDetailsHandlers.put(TopicType.SERVICE, new ServiceTopicDetailsHandler(applicationContainer));
        theTopicDetailsHandlers.put(TopicType.SINGLE_VALUE, new SingleValueTopicDetailsHandler(applicationContainer));
        theTopicDetailsHandlers.put(TopicType.SLAVE, new SlaveTopicDetailsHandler(applicationContainer));
        theTopicDetailsHandlers.put(TopicType.STATELESS, new StatelessTopicDetailsHandler(applicationContainer));
        theTopicDetailsHandlers.put(TopicType.TOPIC_NOTIFY, new TopicNotifyTopicDetailsHandler(applicationContainer));
    }

    @Override
    public TopicData newTopicData(TopicDetails details) throws TopicAddException, UnsupportedOperationException {
        // Dispatch is by the details' declared type; for example, details of type SLAVE reach
        // SlaveTopicDetailsHandler.
        final TopicDetailsHandler handler = theTopicDetailsHandlers.get(details.getType());
        if (handler == null) {
            // An unmapped type is reported as UnsupportedOperationException rather than
            // TopicAddException, so callers must handle both.
            throw new UnsupportedOperationException("Topic Data Factory does not support " + details.getType());
        }

        return handler.newTopicData(details);
    }

    @Override
    public TopicDetails getTopicDetails(TopicImpl topic, TopicDetails.Level level) {
        // The handler is chosen by the existing topic's own type, and this method has no
        // unsupported-type branch.
        TopicDetailsHandler handler = theTopicDetailsHandlers.get(topic.getTopicType());

        return handler.newTopicDetails(topic, level);
    }

    @Override
    public ClientTopicDetailsCache getClientCache(ClientSession client) {
        final SessionId sessionId = client.getSessionId();
        ClientTopicDetailsCache cache = theClientCaches.get(sessionId);
        // The cache is made on the first request for a session; later calls for that session
        // return the same instance.
        if (cache == null) {
            cache = new ClientTopicDetailsCacheImpl();
            theClientCaches.put(sessionId, cache);

            // The listener is added only when a cache is created, so the remove-on-close step is
            // registered once alongside each new cache.
            client.addClientListener(new ClientListeners.SkeletonInternalClientListener() {
                @Override
                public void onClosing(InternalClient client) {
                    theClientCaches.remove(client.getSessionId());
                    // The listener detaches itself after removing the entry, so it is not left
                    // attached to the closing client.
                    client.removeClientListener(this);
                }
            });
        }

        return cache;
    }

    @Override
    public void notifySubscription(Subscriber subscriber) {
        theSubscriptionNotifier.notifySubscription(subscriber);
    }

    @Override
    public void notifyUnsubscription(Subscriber subscriber, Topics.UnsubscribeReason reason) {
        theSubscriptionNotifier.notifyUnsubscription(subscriber, reason);
    }

    @Override
    public void topicRemoved(TopicId topicId, String topicName) {
        // Clears only the notifier's cached topic info for this id; the per-session client caches
        // are left as they are.
        theSubscriptionNotifier.topicRemoved(topicId, topicName);
    }
}
