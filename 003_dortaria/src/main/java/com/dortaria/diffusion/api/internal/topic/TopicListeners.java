package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicDeletionListener;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicListener;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.logs.I18nUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper class which maintains a cache of the <code>TopicSelector</code>s
 * used by the registered <code>TopicListener</code>s.
 *
 */
public final class TopicListeners
        implements TopicDeletionListener {

    private static final Logger LOG = LoggerFactory.getLogger(TopicListeners.class);

    /**
     * Linked so selectors are searched in registration order, which sets the order that
     * findTopicListeners collects listeners.
     */
    private Map<TopicSelector, Set<TopicListener>> theTopicListeners = new LinkedHashMap<TopicSelector, Set<TopicListener>>();

    /**
     * Maps topic name to its matching listeners. A key with a null value means the name was looked
     * up and nothing matched. A missing key means it has not been looked up yet.
     */
    private Map<String, Set<TopicListener>> theCache = new HashMap<String, Set<TopicListener>>();

    /**
     * At most one priority listener per topic name; adding another replaces the previous one.
     */
    private Map<String, TopicListener> thePriorityListeners = new HashMap<String, TopicListener>();

    private boolean thisHasTopicListeners = false;



    /**
     * Indicates whether any <code>TopicListener</code>s have been added.
     *
     * @return <code>true</code> if at least one <code>TopicListener</code> has
     *         been added
     */
    public boolean hasTopicListeners() {
        return thisHasTopicListeners;
    }



    /**
     * Adds the specified <code>TopicListener</code> to the list of
     * <code>TopicListener</code>s. If <code>TopicSelector</code> does not exist
     * for the string pattern that is passed in then it is added to the list.
     *
     * @param topicListener
     *            the <code>TopicListener</code> to be added
     * @param topicSet
     *            the <code>TopicSet</code> to add listeners for
     * @throws TopicInvalidException
     *             if a topic pattern is invalid
     */
    public void addTopicListener(TopicListener topicListener, TopicSet topicSet) throws TopicInvalidException {
        if (topicListener == null) {
            return;
        }

        // Every pattern is parsed before anything is registered, so an invalid pattern throws and
        // leaves no selector from this call registered.
        if (topicSet == null || topicSet.isEmpty()) {
            return;
        }

        List<TopicSelector> selectors = new ArrayList<TopicSelector>();
        for (String topicPattern : topicSet) {
            if (topicPattern != null) {
                selectors.add(TopicSelector.parse(topicPattern));
            }
        }
        addTopicSelectors(selectors, topicListener);
    }



    /**
     * Adds the specified <code>TopicListener</code> to the list of
     * <code>TopicListener</code>s. If <code>TopicSelector</code> does not exist
     * for the string pattern that is passed in then it is added to the list.
     *
     * @param topicListener
     *            the <code>TopicListener</code> to be added
     * @param topicPatterns
     *            the pattern of topic to add listeners for
     * @throws TopicInvalidException
     *             if a topic pattern is invalid
     */
    public void addTopicListener(TopicListener topicListener, String... topicPatterns) throws TopicInvalidException {
        if (topicListener == null) {
            return;
        }

        if (topicPatterns == null || topicPatterns.length == 0) {
            return;
        }

        List<TopicSelector> selectors = new ArrayList<TopicSelector>();
        for (String topicPattern : topicPatterns) {
            // Null patterns are skipped; if all are null, addTopicSelectors does nothing.
            if (topicPattern != null) {
                selectors.add(TopicSelector.parse(topicPattern));
            }
        }
        addTopicSelectors(selectors, topicListener);
    }




    private synchronized void addTopicSelectors(
            List<TopicSelector> selectors,
            TopicListener listener) {

        if (selectors.isEmpty()) {
            return;
        }

        for (TopicSelector selector : selectors) {
            Set<TopicListener> listeners = theTopicListeners.get(selector);
            if (listeners == null) {
                listeners = new LinkedHashSet<TopicListener>();
                theTopicListeners.put(selector, listeners);
            }
            listeners.add(listener);
            // Existing cache entries are updated in place, so names already looked up see the new
            // listener without a fresh search.
            updateCacheAdd(selector, listener);
        }
        thisHasTopicListeners = true;
    }



    //check all cache entries (key is topic name) to see if new match
    //if so add to list.
    private void updateCacheAdd(TopicSelector selector, TopicListener listener) {
        // Iterates a copy so theCache can be written inside the loop.
        Map<String, Set<TopicListener>> cache = new HashMap<String, Set<TopicListener>>(theCache);
        for (Map.Entry<String, Set<TopicListener>> mapEntry : cache.entrySet()) {
            final String topicName = mapEntry.getKey();
            if (selector.matches(topicName)) {
                Set<TopicListener> listeners = mapEntry.getValue();
                // A cached null, meaning no match so far, becomes a new set holding this listener.
                if (listeners == null) {
                    listeners = new LinkedHashSet<TopicListener>();
                    theCache.put(topicName, listeners);
                }
                listeners.add(listener);
            }
        }
    }



    /**
     * Adds a priority <code>TopicListener</code> for the given topic.
     *
     * @param topicName
     *            the topic name
     * @param listener
     *            the listener to add
     */
    public synchronized void addPriorityTopicListener(String topicName, TopicListener listener) {
        if (listener == null) {
            return;
        }

        thePriorityListeners.put(topicName, listener);
        thisHasTopicListeners = true;
    }



    /**
     * @param topicListener
     *            the <code>TopicListener</code> to be removed
     * @return <code>true</code> if the <code>TopicListener</code> was
     *         registered and was removed, otherwise <code>false</code>
     */
    public synchronized boolean removeTopicListener(TopicListener topicListener) {
        // Iterates a copy so empty selectors can be removed from theTopicListeners inside the
        // loop.
        Map<TopicSelector, Set<TopicListener>> topicListeners
                = new HashMap<TopicSelector, Set<TopicListener>>(theTopicListeners);
        boolean removed = false;
        for (Map.Entry<TopicSelector, Set<TopicListener>> mapEntry : topicListeners.entrySet()) {
            Set<TopicListener> listenerSet = mapEntry.getValue();
            if (listenerSet.remove(topicListener)) {
                removed = true;
                if (listenerSet.isEmpty()) {
                    theTopicListeners.remove(mapEntry.getKey());
                }
            }
        }
        if (removed) {
            updateCacheRemove(topicListener);
        }

        Map<String, TopicListener> priorListeners
                = new HashMap<String, TopicListener>(thePriorityListeners);
        for (Map.Entry<String, TopicListener> mapEntry : priorListeners.entrySet()) {
            // Priority listeners are matched by identity, while the selector sets use equals.
            if (mapEntry.getValue() == topicListener) {
                thePriorityListeners.remove(mapEntry.getKey());
                removed = true;
            }
        }

        // The flag is cleared only when neither standard nor priority listeners remain.
        if (theTopicListeners.isEmpty() && thePriorityListeners.isEmpty()) {
            thisHasTopicListeners = false;
        }
        return removed;
    }



    /**
     * Remove the listener from the cache items.
     *
     * @param listener
     *            the listener to remove from the cache.
     */
    private void updateCacheRemove(TopicListener listener) {
        Map<String, Set<TopicListener>> cache = new HashMap<String, Set<TopicListener>>(theCache);
        for (Map.Entry<String, Set<TopicListener>> entries : cache.entrySet()) {
            Set<TopicListener> listeners = entries.getValue();
            if (listeners == null) {
                continue;
            }
            if (listeners.remove(listener)) {
                if (listeners.isEmpty()) {
                    // An emptied set becomes null, so the name stays cached as having no
                    // listeners.
                    theCache.put(entries.getKey(), null);
                }
            }
        }
    }



    /**
     * Processes a <code>TopicMessage</code> and gives it to all appropriate
     * <code>TopicListener</code>s to process.
     *
     * @param messageSource
     *            the source of the <code>TopicMessage</code>
     * @param message
     *            the <code>TopicMessage</code>
     * @return <code>true</code> if a listener has handled the message
     */
    public boolean notifyListeners(MessageSource messageSource, TopicMessage message) {
        // The priority listener runs first; if it returns true, the standard listeners are
        // skipped. Each listener gets its own duplicate of the message. A throwing listener is
        // logged, and the next one is still tried.
        String topicName = message.getTopicName();

        // Priority before standard
        TopicListener priorityListener;
        synchronized (this) {
            priorityListener = thePriorityListeners.get(topicName);
        }
        if (priorityListener != null) {
            try {
                if (priorityListener.handleTopicMessage(messageSource, message.duplicate())) {
                    return true;
                }
            } catch (Throwable t) {
                if (LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText("API_LISTENER_ERROR"), "TopicListener.handleTopicMessage", priorityListener, t); //$NON-NLS-1$ //$NON-NLS-2$;
                }
            }
        }

        // Process standard listeners
        Set<TopicListener> listeners = getTopicListeners(topicName);
        if (listeners != null) {
            for (TopicListener listener : listeners) {
                try {

                    // Delivery stops at the first listener that reports the message handled.
                    if (listener.handleTopicMessage(messageSource, message.duplicate())) {
                        return true;
                    }
                } catch (Throwable t) {
                    if (LOG.isErrorEnabled()) {
                        LOG.error(I18nUtils.getText("API_LISTENER_ERROR"), "TopicListener.handleTopicMessage", listener, t); //$NON-NLS-1$ //$NON-NLS-2$;
                    }
                }
            }
        }
        return false;
    }



    /**
     * Used by notifyListeners; it fills the cache on a miss.
     */
    private synchronized Set<TopicListener> getTopicListeners(String topicName) {
        Set<TopicListener> listeners;

        if (theCache.containsKey(topicName)) {
            listeners = theCache.get(topicName);
        } else {
            listeners = findTopicListeners(topicName);
        }
        if (listeners == null) {
            return null;
        }
        // Prevent concurrent modification of listener set
        return new LinkedHashSet<TopicListener>(listeners);
    }



    private Set<TopicListener> findTopicListeners(String topicName) {
        // find which listeners match name.
        Set<TopicListener> listeners = new LinkedHashSet<TopicListener>();
        for (Map.Entry<TopicSelector, Set<TopicListener>> mapEntry : theTopicListeners.entrySet()) {
            TopicSelector selector = mapEntry.getKey();
            if (selector.matches(topicName)) {
                listeners.addAll(mapEntry.getValue());
            }
        }

        // A miss is cached as null, so later messages on this name skip the selector search.
        if (listeners.isEmpty()) {
            theCache.put(topicName, null);
            return null;
        }

        theCache.put(topicName, listeners);
        return listeners;
    }




    @Override
    public synchronized void topicDeleted(String topicName) {
        theCache.remove(topicName);
        thePriorityListeners.remove(topicName);
    }



    /**
     * Clear the cache of listeners matching topic names. This should
     * be done in case the cache is outdated against registered patterns.
     */
    public synchronized void clearCache() {
        theCache.clear();
    }



    /**
     * Clear cached and registered listeners for topic names.
     */
    public synchronized void clear() {
        // Priority listeners are not removed here.
        theCache.clear();
        theTopicListeners.clear();
        thisHasTopicListeners = !thePriorityListeners.isEmpty();
    }

    @Override
    public String toString() {
        return "\n" + theTopicListeners.toString() + "\n" + theCache.toString();
    }

}
