/*
 * Keeps a client-side record of subscribed topics, keyed both by path and by TopicId, and passes
 * update, message, subscription and unsubscription events to registered listeners. Subclasses call
 * informUpdateListeners and informMessageListeners when content arrives. notifySubscription and
 * notifyUnsubscription keep the two maps in step, and they tell subscription listeners only when
 * an entry was actually added or removed. Lookups by path or by id return null for any topic not
 * currently recorded.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.types.ReceiveContext;
import com.dortaria.diffusion.client.types.UpdateContext;
import com.dortaria.diffusion.topics.TopicId;
import com.dortaria.diffusion.topics.info.TopicInfo;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The base implementation of all topic routing operations.
 *
 */
public abstract class AbstractTopicRouting implements TopicRouting {

    /**
     * Each event kind has its own listener list, so adding or removing a listener of one kind
     * never changes who receives the other kinds of event.
     */
    private final ListenerSupport<UpdateListener> theUpdateListeners = new COWListListenerSupport<>();
    private final ListenerSupport<MessageListener> theMessageListeners = new COWListListenerSupport<>();
    private final ListenerSupport<SubscriptionListener> theSubscriptionListeners = new COWListListenerSupport<>();

    /**
     * The two maps mirror each other: notifySubscription adds the path entry first and then the id
     * entry, while notifyUnsubscription removes the id entry first and then the path entry.
     * Between those two steps, a concurrent lookup may see one entry without the other.
     */
    private ConcurrentMap<String, TopicInfo> theTopicPathToInfoMap = new ConcurrentHashMap<>();
    private ConcurrentMap<TopicId, TopicInfo> theTopicIdToInfoMap = new ConcurrentHashMap<>();

    /**
     * Constructor.
     */
    protected AbstractTopicRouting() {
    }

    @Override
    public final void addUpdateListener(final UpdateListener listener) {
        theUpdateListeners.add(listener);
    }

    @Override
    public final void removeUpdateListener(final UpdateListener listener) {
        theUpdateListeners.remove(listener);
    }

    @Override
    public final void addMessageListener(final MessageListener listener) {
        theMessageListeners.add(listener);
    }

    @Override
    public final void removeMessageListener(final MessageListener listener) {
        theMessageListeners.remove(listener);
    }

    @Override
    public final void addSubscriptionListener(final SubscriptionListener listener) {
        theSubscriptionListeners.add(listener);
    }

    @Override
    public final void removeSubscriptionListener(final SubscriptionListener listener) {
        theSubscriptionListeners.remove(listener);
    }

    /**
     * Inform all update listeners of a received update.
     *
     * @param topicPath the path for which the update was received
     * @param content the content for this update
     * @param context associated with this update
     */
    protected final void informUpdateListeners(final String topicPath, final Content content, final UpdateContext context) {
        // The anonymous Informer captures the three arguments, so apply can invoke
        // onUpdateReceived on each registered listener with the same path, content and context.
        theUpdateListeners.apply(new ListenerSupport.Informer<UpdateListener>() {
            @Override
            public void inform(final UpdateListener listener) {
                listener.onUpdateReceived(topicPath, content, context);
            }
        });
    }

    /**
     * Inform all message listeners of a received message.
     *
     * @param topicPath the path of the topic which the message was sent to
     * @param content of the message
     * @param context containing headers associated with the message
     */
    protected final void informMessageListeners(final String topicPath, final Content content, final ReceiveContext context) {
        theMessageListeners.apply(new ListenerSupport.Informer<MessageListener>() {
            @Override
            public void inform(final MessageListener listener) {
                listener.onMessageReceived(topicPath, content, context);
            }
        });
    }

    @Override
    public final TopicInfo getTopicinfo(final String topicPath) {
        // Returns null if the path was never subscribed or has since been removed by
        // notifyUnsubscription.
        return theTopicPathToInfoMap.get(topicPath);
    }

    @Override
    public TopicInfo getTopicInfo(final TopicId topicId) {
        return theTopicIdToInfoMap.get(topicId);
    }

    @Override
    public final void notifySubscription(final TopicInfo info) {
        final String path = info.getPath();
        // putIfAbsent makes the path map the guard against duplicates. A second notification for a
        // path that is already recorded leaves the first info in place and touches neither the id
        // map nor the listeners. For example, two notifications for "a/b" carrying ids 1 and 2
        // record only id 1, and listeners hear about "a/b" once.
        if (theTopicPathToInfoMap.putIfAbsent(path, info) == null) {
            // The id map is written only after the path entry has been won, so getTopicInfo(id)
            // can briefly return null while getTopicinfo(path) already succeeds.
            theTopicIdToInfoMap.put(info.getId(), info);
            theSubscriptionListeners.apply(new ListenerSupport.Informer<SubscriptionListener>() {
                @Override
                public void inform(final SubscriptionListener listener) {
                    listener.onSubscription(path, info.getDetails());
                }
            });
        }
    }

    @Override
    public final void notifyUnsubscription(final TopicId topicId, final Topics.UnsubscribeReason reason) {
        // Removal is keyed by id, and the info it returns supplies the path to remove. An unknown
        // or already-removed id yields null, so a repeated unsubscription for the same id does
        // nothing and informs no listener.
        final TopicInfo info = theTopicIdToInfoMap.remove(topicId);
        if (info != null) {
            final String topicPath = info.getPath();
            theTopicPathToInfoMap.remove(topicPath);
            // Listeners receive the path taken from the removed info, not the id that was passed
            // in.
            theSubscriptionListeners.apply(new ListenerSupport.Informer<SubscriptionListener>() {
                @Override
                public void inform(final SubscriptionListener listener) {
                    listener.onUnsubscription(topicPath, reason);
                }
            });
        }
    }
}
