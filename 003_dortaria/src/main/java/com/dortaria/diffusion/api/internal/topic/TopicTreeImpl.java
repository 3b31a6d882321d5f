package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicDeletionListener;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.api.topic.TopicTreeListener;
import com.dortaria.diffusion.data.notify.TopicNotifyTopicDataImpl;
import com.dortaria.diffusion.logs.I18nUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The root of the Topic namespace.
 */
public final class TopicTreeImpl extends TopicTreeNodeImpl implements TopicTree {
    private static final Logger LOG = LoggerFactory.getLogger(TopicTreeImpl.class);

    /**
     * This tree's own name map. getTopic, deleteTopic and notifyTopicReferenceChanged use only
     * this map.
     */
    private final Map<String, TopicImpl> theTopics = new ConcurrentHashMap<String, TopicImpl>(256, 0.75f, 4);

    /**
     * Copy-on-write lists, so the notification loops iterate a snapshot. A listener may add or
     * remove listeners during a callback without ConcurrentModificationException.
     */
    private List<TopicTreeListener> theListeners = new CopyOnWriteArrayList<TopicTreeListener>();
    private List<TopicDeletionListener> theDeletionListeners = new CopyOnWriteArrayList<TopicDeletionListener>();

    private List<TopicNotifyTopicDataImpl> theNotifyingTopics = new CopyOnWriteArrayList<TopicNotifyTopicDataImpl>();

    /**
     * Public constructor.
     */
    public TopicTreeImpl() {
        // The root has no parent.
        super("ROOT", null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TopicTree getRoot() {
        return this;
    }

    /**
     * Returns the {@link Topic} with the specified name, or null if no such topic has been defined.
     *
     * @param name non-<code>null</code>
     * @return The Topic with the given name, or null if no such topic is defined.
     */
    @Override
    public Topic getTopic(String name) {
        return theTopics.get(name);
    }

    /**
     * Adds a {@link TopicTreeListener}.
     *
     * @param listener non-<code>null</code>
     * @return <code>true</code>, as the listener is always added.
     */
    @Override
    public boolean addTopicTreeListener(TopicTreeListener listener) {
        return theListeners.add(listener);
    }

    /**
     * Removes a {@link TopicTreeListener}.
     *
     * @param listener non-<code>null</code>
     * @return <code>true</code> if the listener was registered.
     */
    @Override
    public boolean removeTopicTreeListener(TopicTreeListener listener) {
        return theListeners.remove(listener);
    }

    /**
     * @param listener
     * @return boolean
     */
    @Override
    public boolean addTopicDeletionListener(TopicDeletionListener listener) {
        return theDeletionListeners.add(listener);
    }

    /**
     * @param listener
     * @return boolean
     */
    @Override
    public boolean removeTopicDeletionListener(TopicDeletionListener listener) {
        return theDeletionListeners.remove(listener);
    }

    /**
     * @param topic
     */
    void putTopic(TopicImpl topic) {
        theTopics.put(topic.getName(), topic);
    }

    /**
     * @param topic
     */
    void notifyTopicAdded(Topic topic) {
        // first of all send to notification topics
        for (TopicNotifyTopicDataImpl notifier: theNotifyingTopics) {
            // Notifier calls are not wrapped in try/catch. An exception here reaches the caller,
            // and no tree listener is told.
            notifier.addingTopic(topic);
        }
        for (TopicTreeListener listener: theListeners) {
            // Each listener failure, Errors included, is logged and does not stop the remaining
            // listeners.
            try {
                listener.topicAdded(topic);
            } catch (Throwable t) {
                if (LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText("API_TOPIC_TOPICTREELISTENER_ERROR"), listener, "topicAdded", t);
                }
            }
        }
    }

    /**
     * @param name
     */
    void deleteTopic(String name) {
        // Returning early for an absent name means aliasing and deletion listeners run at most
        // once per registered topic.
        TopicImpl topic = theTopics.remove(name);
        if (topic == null) {
            return;
        }
        TopicAliasing.unmapTopic(name);
        for (TopicNotifyTopicDataImpl notifier: theNotifyingTopics) {
            notifier.removingTopic(topic);
        }
        for (TopicDeletionListener listener: theDeletionListeners) {
            try {
                listener.topicDeleted(name);
            } catch (Throwable t) {
                if (LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText("API_TOPIC_TOPICDELETIONLISTENER_ERROR"), listener, t);
                }
            }
        }
    }

    /**
     * @param name
     */
    void topicRemoved(String name) {
        // Tree listeners are told here through topicRemoved; deletion listeners are told
        // separately by deleteTopic through topicDeleted.
        for (TopicTreeListener listener: theListeners) {
            try {
                listener.topicRemoved(name);
            } catch (Throwable t) {
                if (LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText("API_TOPIC_TOPICTREELISTENER_ERROR"), listener, "topicRemoved", t);
                }
            }
        }
    }

    void notifyTopicReferenceChanged(Topic topic) {
        // If the Topic has been removed don't do anything.
        if (!theTopics.containsKey(topic.getName())) {
            return;
        }

        for (TopicNotifyTopicDataImpl notifier: theNotifyingTopics) {
            notifier.topicReferenceChanged(topic);
        }

        for (TopicTreeListener listener: theListeners) {
            try {
                listener.topicReferenceChanged(topic);
            } catch (Throwable t) {
                if (LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText("API_TOPIC_TOPICTREELISTENER_ERROR"), listener, "topicReferenceChanged",
                        t);
                }
            }
        }
    }

    /**
     * @param notifier
     */
    public void addNotifyingTopic(TopicNotifyTopicDataImpl notifier) {
        theNotifyingTopics.add(notifier);
    }

    /**
     * @param notifier
     */
    public void removeNotifyingTopic(TopicNotifyTopicDataImpl notifier) {
        theNotifyingTopics.remove(notifier);
    }

    // We don't Auto Create topics of any description.
    /**
     * {@inheritDoc}
     */
    @Override
    protected void triggerAutoSubscription() {
        // no op
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean remove() {
        // A no-op
        return false;
    }

    /**
     * @return the number of topics
     */
    public long size() {
        return theTopics.size();
    }
}
