package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicDeletionListener;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicListener;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TopicListeners class is the class that maintains the set of
 * {@link TopicListener}s, a list of topic selectors and a cache.
 */
public final class TopicListeners implements TopicDeletionListener {

    private static final Logger LOG = LoggerFactory.getLogger(TopicListeners.class);

    /**
     * LinkedHashMap, so selectors are scanned in registration order when a topic's listener set is
     * built.
     */
    private Map<TopicSelector, Set<TopicListener>> theTopicListeners = new LinkedHashMap<TopicSelector, Set<TopicListener>>();

    /**
     * A key mapped to null means the topic was looked up and has no listeners. An absent key means
     * the selectors have not been scanned for it yet.
     */
    private Map<String, Set<TopicListener>> theCache = new HashMap<String, Set<TopicListener>>();

    /**
     * One priority listener per topic name. Adding another for the same name replaces it.
     */
    private Map<String, TopicListener> thePriorityListeners =  new HashMap<String, TopicListener>();

    /**
     * Set by every successful add. Cleared in removeTopicListener only once both the selector map
     * and the priority map are empty.
     */
    private boolean thisHasTopicListeners = false;

    public TopicListeners() {
    }

    /**
     * Whether the manager has {@link TopicListener}s.
     *
     * @return boolean
     */
    public boolean hasTopicListeners() {
        return thisHasTopicListeners;
    }

    /**
     * Add the {@link TopicListener} to receive updates for the given
     * {@link TopicSelector}.
     *
     * @param topicListener {@link TopicListener}.
     * @param topicSet      {@link TopicSet} that specifies the Topics to be
     *                      listen to.
     */
    public void addTopicListener(final TopicListener topicListener,
                                 final TopicSet topicSet) throws TopicInvalidException {

        if (topicListener == null ) {
            return;
        }

        // A null listener or an empty set is ignored. Null specifiers are skipped. Every specifier
        // is parsed before anything is registered, so one invalid specifier throws and registers
        // none.
        if (topicSet == null || topicSet.isEmpty()) {
            return;
        }
        final List<TopicSelector> topicSelectors = new ArrayList<TopicSelector>();
        for (final String topicSpecifier : topicSet) {
            if (topicSpecifier != null) {
                topicSelectors.add(TopicSelector.parse(topicSpecifier));
            }
        }
        addTopicSelectors(topicSelectors, topicListener);
    }

    /**
     * Add the {@link TopicListener} to receive updates for the given
     * {@link TopicSelector}.
     *
     * @param specifiers
     */
    public void addTopicListener(final TopicListener topicListener,
                                 final String... specifiers) throws TopicInvalidException {

        if (topicListener == null ) {
            return;
        }

        if (specifiers == null || specifiers.length == 0) {
            return;
        }
        final List<TopicSelector> topicSelectors = new ArrayList<TopicSelector>();
        for (final String topicSpecifier : specifiers) {
            if (topicSpecifier != null) {
                topicSelectors.add(TopicSelector.parse(topicSpecifier));
            }
        }
        addTopicSelectors(topicSelectors, topicListener);
    }

    private synchronized void addTopicSelectors(List<TopicSelector> theSelectors,
                                                TopicListener topicListener) {
        // If every specifier was null, nothing is registered and the flag is left as it was.
        if (!theSelectors.isEmpty()) {
            for (final TopicSelector topicSelector : theSelectors) {
                Set<TopicListener> theTopicListeners = this.theTopicListeners.get(topicSelector);
                if (theTopicListeners == null) {
                    theTopicListeners = new LinkedHashSet<TopicListener>();
                    this.theTopicListeners.put(topicSelector, theTopicListeners);
                }
                // A listener added twice under the same selector is kept once.
                theTopicListeners.add(topicListener);
                // Topics already cached must gain the listener, or their cached sets would omit it
                // until the cache is cleared. Uncached topics pick it up on their first scan.
                updateCacheAdd(topicSelector, topicListener);
            }
            thisHasTopicListeners = true;
        }
    }

    /**
     * Scan entries in the cache and add the given listener to any entry that
     * matches the topic selector
     *
     * @param aSelector The topic selector
     * @param topicListener The topic listener
     */
    private void updateCacheAdd(TopicSelector aSelector, TopicListener topicListener) {
        // Iterates over a copy so the cache can be written during the loop.
        Map<String, Set<TopicListener>> theCacheCopy = new HashMap<String, Set<TopicListener>>(theCache);
        for (Map.Entry<String, Set<TopicListener>> theEntry : theCacheCopy.entrySet()) {
            String topicName = theEntry.getKey();
            if (aSelector.matches(topicName)) {
                Set<TopicListener> theListeners = theEntry.getValue();
                // A null entry recorded "no listeners". It is replaced by a new set holding this
                // listener.
                if (theListeners == null) {
                    theListeners = new LinkedHashSet<TopicListener>();
                    theCache.put(topicName, theListeners);
                }
                theListeners.add(topicListener);
            }
        }
    }

    public synchronized void addPriorityTopicListener(String aTopicName, TopicListener topicListener) {
        if (topicListener == null) {
            return;
        }
        thePriorityListeners.put(aTopicName, topicListener);
        thisHasTopicListeners = true;
    }

    /**
     * Remove the specified {@link TopicListener} from the set of listeners.
     *
     * @param topicListener {@link TopicListener}.
     */
    public synchronized boolean removeTopicListener(final TopicListener topicListener) {

        // Remove reference from main set of listeners
        Map<TopicSelector, Set<TopicListener>> theListeners = new HashMap<TopicSelector, Set<TopicListener>>(theTopicListeners);
        boolean removed = false;
        // The loop runs over a copy so selectors can be removed from theTopicListeners. The value
        // sets are shared, so removing a listener from them changes the live sets.
        for (Map.Entry<TopicSelector, Set<TopicListener>> theEntry : theListeners.entrySet()) {
            final Set<TopicListener> listeners = theEntry.getValue();
            if (listeners.remove(topicListener)) {
                removed = true;
                if (listeners.isEmpty()) {
                    // A selector left with no listeners is dropped so hasTopicListeners can become
                    // false.
                    theTopicListeners.remove(theEntry.getKey());
                }
            }
        }

        /* If the listener was found, update the cache. */
        if (removed) {
            updateCacheRemove(topicListener);
        }

        /* Remove any reference to the listener from the priority listeners. */
        Map<String, TopicListener> theCopy = new HashMap<String, TopicListener>(thePriorityListeners);
        for (Map.Entry<String, TopicListener> theEntry : theCopy.entrySet()) {
            // Priority listeners are compared by identity, unlike the equals-based Set.remove
            // above.
            if (theEntry.getValue() == topicListener) {
                thePriorityListeners.remove(theEntry.getKey());
                removed = true;
            }
        }

        // indicate whether this object has any Topic Listeners
        if (theTopicListeners.isEmpty() && thePriorityListeners.isEmpty()) {
            thisHasTopicListeners = false;
        }

        return removed;
    }

    /**
     * Remove a given listener from each entry in the cache
     *
     * @param topicListener
     */
    private void updateCacheRemove(final TopicListener topicListener) {
        Map<String, Set<TopicListener>> theListenersCopy = new HashMap<String, Set<TopicListener>>(theCache);
        for (Map.Entry<String, Set<TopicListener>> theEntry : theListenersCopy.entrySet()) {
            final Set<TopicListener> listeners = theEntry.getValue();
            // An emptied set becomes null, so later lookups treat the topic as having no listeners
            // without rescanning.
            if (listeners != null && listeners.remove(topicListener) && listeners.isEmpty()) {
                theCache.put(theEntry.getKey(), null);
            }
        }
    }

    /**
     * Notify the {@link TopicListener}s of an incoming message with its topic
     * and value. If a listener returns true from its 'handleTopicMessage' method
     * then the enumeration of further listeners is halted.
     *
     * @param theSource  The message source.
     * @param theMessage
     * @return
     */
    public boolean notifyListeners(final MessageSource theSource, final TopicMessage theMessage) {

        // The priority listener runs first, then the standard listeners. The first to return true
        // stops delivery. Each listener receives its own duplicate() of the message.
        final String topicName = theMessage.getTopicName();

        /* Notify priority listeners. */
        TopicListener thePriorityListener;
        synchronized (this) {
            thePriorityListener = thePriorityListeners.get(topicName);
        }
        if (thePriorityListener != null) {
            try {
                if (thePriorityListener.handleTopicMessage(theSource, theMessage.duplicate())) {
                    return true;
                }
            } catch (final Throwable t) {
                // protect against user code throwing their own exceptions
                // or EventListener stack's error events
                if (LOG.isErrorEnabled()) {
                    LOG.error(I18nUtils.getText("API_LISTENER_ERROR"),
                            "TopicListener.handleTopicMessage",
                            thePriorityListener, t);
                }
            }
        }

        /* Notify any listeners. */
        final Set<TopicListener> theStandardListeners = getTopicListeners(topicName);
        if (theStandardListeners != null) {
            for (final TopicListener topicListener : theStandardListeners) {
                try {
                    if (topicListener
                            .handleTopicMessage(theSource,
                                    theMessage.duplicate())) {
                        return true;
                    }
                } catch (final Throwable t) {
                    // protect against user code throwing their own exceptions
                    // or EventListener stack's error events
                    if (LOG.isErrorEnabled()) {
                        LOG.error(I18nUtils.getText("API_LISTENER_ERROR"),
                                "TopicListener.handleTopicMessage", topicListener,
                                t);
                    }
                }
            }
        }

        // No listener handled the message
        return false;
    }

    /**
     * Get the set of listeners for the given topic.
     *
     * @param aTopicName
     */
    private synchronized Set<TopicListener> getTopicListeners(String aTopicName) {
        // Checks cache
        Set<TopicListener> theResult;
        // containsKey rather than a null check, so a cached "no listeners" entry is not rescanned.
        if (theCache.containsKey(aTopicName)) {
            theResult = theCache.get(aTopicName);
        } else {
            theResult = findTopicListeners(aTopicName);
        }

        if (theResult != null) {
            // Return a copy of the listeners in order to avoid thread-safety problems
            theResult = new LinkedHashSet<TopicListener>(theResult);
        }

        return theResult;
    }

    /**
     * Find the set of listeners for the topic and update the cache
     *
     * @param aTopicName
     * @return The set of topic listeners for the given topic, or
     *         null if there are no listeners registered for this topic.
     */
    private Set<TopicListener> findTopicListeners(String aTopicName) {

        // A set, so a listener matched by several selectors is notified once.
        Set<TopicListener> theResult = new LinkedHashSet<TopicListener>();

        for (Map.Entry<TopicSelector, Set<TopicListener>> theEntry : theTopicListeners.entrySet()) {
            if (theEntry.getKey().matches(aTopicName)) {
                theResult.addAll(theEntry.getValue());
            }
        }

        // A null entry is cached so repeated messages on an unlistened topic skip the selector
        // scan.
        if (theResult.isEmpty()) {
            // There are no listeners for this topic
            theCache.put(aTopicName, null);
            theResult = null;
        } else {
            theCache.put(aTopicName, theResult);
        }
        return theResult;
    }

    @Override
    public synchronized void topicDeleted(String aTopicName) {
        // Dropping the entry makes a re-created topic of the same name rescan the selectors. Its
        // priority listener is dropped as well.
        theCache.remove(aTopicName);
        thePriorityListeners.remove(aTopicName);
    }

    /**
     * Clear the cache.
     */
    public synchronized void clearCache() {
        // After this, each topic rescans the selectors on its next lookup.
        theCache.clear();
    }

    /**
     * Clear the cache, selectors and listeners. Priority listeners are kept.
     */
    public synchronized void clear() {
        theCache.clear();
        theTopicListeners.clear();
        thisHasTopicListeners = !thePriorityListeners.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder theResult = new StringBuilder();
        theResult.append("\n").append(theTopicListeners.toString()).append("\n").append(theCache.toString());
        return theResult.toString();
    }
}
