package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSelector;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A collection of TopicSelections, maintaining an ordered list of subscribe and unsubscribe selectors.
 * <p>
 * This class is thread safe.
 *
 */
public final class TopicSelections {

    /**
     * An enum specifying the type of topic selection.
     */
    enum Type {
        SUBSCRIBE, UNSUBSCRIBE;
    }

    // LinkedHashMap is here because the ordering of the collection is important
    // and needs to be preserved
    private final LinkedHashMap<TopicSelector, Type> theSelections = new LinkedHashMap<TopicSelector, Type>(4, 0.75f,
                                                                                                                    true);

    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

    /**
     * Add a collection of subscription TopicSelectors.
     *
     * @param selectors
     */
    public void addSubscriptions(Collection<TopicSelector> selectors) {
        // Each selector takes the lock on its own, so adds from another thread can interleave with
        // these.
        for (TopicSelector selector: selectors) {
            addSubscription(selector);
        }

    }

    /**
     * Add a subscription TopicSelector.
     *
     * @param selector
     */
    public void addSubscription(TopicSelector selector) {
        getRwLock().writeLock().lock();
        try {
            // The map is in access order, so putting a selector that is already present sets its
            // type and moves it to the end. Example: subscribe S, unsubscribe U, then subscribe S
            // again gives the order U, S.
            theSelections.put(selector, Type.SUBSCRIBE);
        } finally {
            getRwLock().writeLock().unlock();
        }
    }

    /**
     * Add a collection of unsubscription TopicSelectors.
     *
     * @param selectors
     */
    public void addUnsubscriptions(Collection<TopicSelector> selectors) {
        for (TopicSelector selector: selectors) {
            addUnsubscription(selector);
        }
    }

    /**
     * Add unsubscription topic selection.
     *
     * @param selector
     */
    public void addUnsubscription(TopicSelector selector) {
        getRwLock().writeLock().lock();
        try {
            // As with subscriptions, re-adding a selector moves it to the end.
            theSelections.put(selector, Type.UNSUBSCRIBE);
        } finally {
            getRwLock().writeLock().unlock();
        }
    }

    /**
     * Does this collection of TopicSelectors select topic.
     *
     * @param topic
     * @return true/false
     */
    public boolean selects(Topic topic) {
        return selects(topic.getName());
    }

    /**
     * Does this combination of TopicSelections select the specified topic name.
     *
     * @param topicName
     * @return true if the topic is selected.
     */
    public boolean selects(String topicName) {
        // The last matching selector decides. If subscribing S and unsubscribing U both match "x",
        // the order S, U gives false and the order U, S gives true. A name that no selector
        // matches gives false.
        boolean selected = false;
        // iterate over the set and toggle the selection if it matches
        getRwLock().readLock().lock();
        try {
            // Only entrySet iteration happens under the read lock. Iteration does not count as
            // access, so concurrent readers leave the order unchanged.
            for (Map.Entry<TopicSelector, Type> selection: theSelections.entrySet()) {
                if (selection.getValue() == Type.SUBSCRIBE) {
                    if (selection.getKey().matches(topicName)) {
                        selected = true;
                    }
                } else {
                    if (selection.getKey().matches(topicName)) {
                        selected = false;
                    }
                }
            }
        } finally {
            getRwLock().readLock().unlock();
        }
        return selected;
    }

    /**
     * Indicates whether the last selection in the collection's ordered list that matches the supplied topic is an
     * unsubscription.
     *
     * @param topicName
     *
     * @return true if the last matching selection is an unsubscription.
     */
    public boolean hasUnsubscribed(String topicName) {
        // This is not the negation of selects: a name that no selector matches gives false from
        // both.
        boolean unsubscribed = false;
        // iterate over the set and toggle the selection if it matches
        getRwLock().readLock().lock();
        try {
            for (Map.Entry<TopicSelector, Type> selection: theSelections.entrySet()) {
                if (selection.getValue() == Type.SUBSCRIBE) {
                    if (selection.getKey().matches(topicName)) {
                        unsubscribed = false;
                    }
                } else {
                    if (selection.getKey().matches(topicName)) {
                        unsubscribed = true;
                    }
                }
            }
        } finally {
            getRwLock().readLock().unlock();
        }
        return unsubscribed;
    }

    /**
     * Returns a liimted String representation of this TopicSelections object.
     *
     * @return a String representation of this object.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        getRwLock().readLock().lock();
        try {
            for (Map.Entry<TopicSelector, Type> selection: theSelections.entrySet()) {
                sb.append(selection.getKey()).append(":").append(selection.getValue()).append("\n");
            }
        } finally {
            getRwLock().readLock().unlock();
        }
        // drop the trailing newline, if any
        int newLength = Math.max(sb.length() - 1, 0);
        sb.setLength(newLength);
        return sb.toString();
    }

    /**
     * Returns the size of this {@link TopicSelections} collection.
     *
     * @return an integer argument
     */
    int size() {
        getRwLock().readLock().lock();
        try {
            return theSelections.size();
        } finally {
            getRwLock().readLock().unlock();
        }
    }

    /**
     * Returns the RW Lock associated with this {@link TopicSelections} collection.
     *
     * @return
     */
    public ReadWriteLock getRwLock() {
        return rwLock;
    }

}
