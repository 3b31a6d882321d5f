/*
 * Keeps the client's record of subscribed topics, indexed both by path and by id, and passes
 * update and subscription events to registered listeners. notifySubscription adds a topic to both
 * maps and tells subscription listeners once per path. notifyUnsubscription removes it from both
 * maps by id and tells them of the removal. Subclasses call informUpdateListeners to deliver
 * content, and the two lookups read the maps directly, returning null for topics not held.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.types.UpdateContext;
import com.dortaria.diffusion.topics.TopicId;
import com.dortaria.diffusion.topics.info.TopicInfo;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Base implementation of {@link TopicRouting}.
 */
public abstract class AbstractTopicRouting implements TopicRouting {

    private final ListenerSupport<UpdateListener> theUpdateListeners =
            new COWListListenerSupport<>();
    private final ListenerSupport<SubscriptionListener> theSubscriptionListeners =
            new COWListListenerSupport<>();
    /**
     * Map for the mapping of topic path to TopicInfo.
     */
    private ConcurrentMap<String, TopicInfo> theTopicPathToInfoMap = new ConcurrentHashMap<>();
    /**
     * Map for the mapping of topic id to TopicInfo.
     */
    private ConcurrentMap<TopicId, TopicInfo> theTopicIdToInfoMap = new ConcurrentHashMap<>();

    /**
     * Protected constructor.
     */
    protected AbstractTopicRouting() {
    }

    @Override
    public final void addUpdateListener(UpdateListener listener) {
        theUpdateListeners.add(listener);
    }

    @Override
    public final void removeUpdateListener(UpdateListener listener) {
        theUpdateListeners.remove(listener);
    }

    @Override
    public final void addSubscriptionListener(SubscriptionListener listener) {
        theSubscriptionListeners.add(listener);
    }

    @Override
    public final void removeSubscriptionListener(SubscriptionListener listener) {
        theSubscriptionListeners.remove(listener);
    }

    /**
     * Invoke the update listeners with the given parameters.
     *
     * @param topicPath the topic path.
     * @param content the content.
     * @param context the update context.
     */
    protected final void informUpdateListeners(final String topicPath, final Content content, final UpdateContext context) {
        theUpdateListeners.apply(new ListenerSupport.Informer<UpdateListener>() {
            @Override
            public void inform(UpdateListener listener) {
                listener.onUpdateReceived(topicPath, content, context);
            }
        });
    }

    @Override
    public final TopicInfo getTopicinfo(String topicPath) {
        return theTopicPathToInfoMap.get(topicPath);
    }

    @Override
    public TopicInfo getTopicInfo(TopicId topicId) {
        return theTopicIdToInfoMap.get(topicId);
    }

    @Override
    public final void notifySubscription(TopicInfo info) {
        final String path = info.getPath();
        // putIfAbsent makes the path map the gate: a second notification for a path already held
        // returns the existing entry, so the id map is not touched and listeners are not told
        // again. The id map is updated just after, so for a moment a path lookup can succeed while
        // an id lookup still returns null.
        if (theTopicPathToInfoMap.putIfAbsent(path, info) == null) {
            theTopicIdToInfoMap.put(info.getId(), info);

            theSubscriptionListeners.apply(new ListenerSupport.Informer<SubscriptionListener>() {
                @Override
                public void inform(SubscriptionListener listener) {
                    listener.onSubscription(path, info.getDetails());
                }
            });

        }
    }

    @Override
    public final void notifyUnsubscription(TopicId topicId, final Topics.UnsubscribeReason reason) {
        // Removal is keyed on the id, and the path comes from the removed TopicInfo; an unknown or
        // already removed id yields null, so a repeated unsubscription informs no listener.
        TopicInfo info = theTopicIdToInfoMap.remove(topicId);
        if (info != null) {
            final String topicPath = info.getPath();
            theTopicPathToInfoMap.remove(topicPath);
            theSubscriptionListeners.apply(new ListenerSupport.Informer<SubscriptionListener>() {
                @Override
                public void inform(SubscriptionListener listener) {
                    listener.onUnsubscription(topicPath, reason);
                }
            });
        }
    }
}
