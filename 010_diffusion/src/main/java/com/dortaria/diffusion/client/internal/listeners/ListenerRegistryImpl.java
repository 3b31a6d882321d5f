package com.dortaria.diffusion.client.internal.listeners;

import com.dortaria.diffusion.client.topics.TopicSelector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry for listeners of a specific type.
 * 
 * This class is conceptually a map of
 *     {@link TopicSelector} -> listeners
 * coupled with a cache for the results for specific topics.
 *  
 * A single lock guards the selector map and all updates to the cache.
 *
 * @param <T> the type of listener to hold
 *
 */
@ThreadSafe
public final class ListenerRegistryImpl<T> implements ListenerRegistry<T> {

    private static final Logger LOG = LoggerFactory.getLogger(ListenerRegistryImpl.class);

    /**
     * Shared empty list of listeners.
     */
    private final List<T> noListeners = Collections.emptyList();

    /**
     * The listeners, keyed by topic selector. Also used as the lock object.
     */
    @GuardedBy("theListeners")
    private final Map<TopicSelector, List<T>> theListeners = new HashMap<TopicSelector,List<T>>();
    /**
     * Cache of the listeners for each topic path.
     * 
     * Updates are made while holding the lock on the map above, but reads are
     * made without it, so this must be a ConcurrentMap.
     */
    private final ConcurrentMap<String,List<T>> cache = new ConcurrentHashMap<String, List<T>>();

    /**
     * The default listener. We allow this to be reset so volatile.
     */
    private volatile T defaultListener;
    
    /**
     * Lets lookups skip the cache entirely while no selector is registered. It is volatile because
     * it is read without the lock.
     */
    private volatile boolean thisHasListeners = false;

    @Override
    public void setFallbackListener(T listener) {
        this.defaultListener = listener;
    }

    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.client.internal.listeners.ListenerRegistry#addListener(T, com.dortaria.diffusion.client.topics.TopicSelector)
     */
    @Override
    public void addListener(T listener, TopicSelector selector) {
        synchronized (theListeners) {
            List<T> existing = this.theListeners.get(selector);
            List<T> newListeners;
            if (existing == null) {
                newListeners = new ArrayList<T>();
            } else {
                // The same listener under the same selector is ignored. Under a different selector
                // it is added again.
                if (existing.contains(listener)) {
                    return;
                }
                newListeners = existing;
            }
            newListeners.add(listener);
            this.theListeners.put(selector, newListeners);
            thisHasListeners = true;
            
            //Update map for these listeners
            for (Map.Entry<String, List<T>> entry : cache.entrySet()) {
                final String topicPath = entry.getKey();
                // Only topic paths already cached are updated. Others are computed on first
                // lookup.
                if (selector.selects(topicPath)) {
                    List<T> existingListeners = entry.getValue();
                    if (!existingListeners.contains(listener)) {
                        // Cached lists are read without the lock, so a new list replaces the old
                        // one instead of changing it in place.
                        List<T> newList = new ArrayList<T>(existingListeners.size()+1);
                        newList.addAll(existingListeners);
                        newList.add(listener);
                        entry.setValue(newList);
                    }
                }
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.dortaria.diffusion.client.internal.listeners.ListenerRegistry#removeListener(T)
     */
    @Override
    public void removeListener(T listener) {
        synchronized (this.theListeners) {
            boolean removed = false;
            Iterator<List<T>> iterator = this.theListeners.values().iterator();
            while (iterator.hasNext()) {
                final List<T> existingListeners = iterator.next();
                // Removes the listener from every selector. Add keeps at most one copy per
                // selector.
                if (existingListeners.remove(listener)) {
                    removed = true;
                    if (existingListeners.isEmpty()) {
                        // Selectors left with no listeners are dropped, so an empty map means no
                        // listeners at all.
                        iterator.remove();
                    }
                }
            }
            if (!removed) {
                return;
            }
            thisHasListeners = !theListeners.isEmpty();
            
            //Update the map
            for (Map.Entry<String, List<T>> entry : cache.entrySet()) {
                final List<T> existingListeners = entry.getValue();
                
                if (existingListeners.contains(listener)) {
                    // A list holding only this listener becomes the shared empty list.
                    if (existingListeners.size()==1) {
                        entry.setValue(noListeners);
                    } else {
                        // Copy rather than change in place, as concurrent readers may be iterating
                        // the old list.
                        List<T> newListeners = new ArrayList<T>(existingListeners.size());
                        for (T t : existingListeners) {
                            if (!t.equals(listener)) {
                                newListeners.add(t);
                            }
                        }
                        entry.setValue(newListeners);
                    }
                }
            }
        }
    }
   
    
    @Override
    public void onEvent(String topicPath, EventDispatcher<T> dispatcher) {
        final List<T> listeners = getListenersCached(topicPath);
        if (listeners.isEmpty()) {
            // Read the volatile field once so the null check and the call see the same listener.
            final T d = this.defaultListener;
            if (d != null) {
                // Used only when no listener matches. Its return value is ignored and its
                // exceptions are not caught here.
                dispatcher.handle(d);
            }
        } else {
            for (T listener : listeners) {
                try {
                    // An exception counts as not handled, so the next listener is still tried.
                    if (!dispatcher.handle(listener)) {
                        continue; // next handler
                    }
                    // only stop calling handlers once one has handled the event
                    return;
                } catch (Exception ex) {
                    LOG.error("Exception Caught from listener {}", listener, ex);
                }
            }
        }
    }

    /**
     * Get the listeners for a given topic path.
     * 
     * @param result where to add the listeners for the topic path
     * @param topicPath The topic path to identify the listeners to load in the result
     */
    private void addListenersForTopic(final Collection<T> result, final String topicPath) {
        //We lock, because the selectors might be modified at the same time
        synchronized (this.theListeners) {
            // Called from getListenersCached while the lock is already held. The lock is
            // re-entrant.
            for (Map.Entry<TopicSelector, List<T>> entry: this.theListeners.entrySet()) {
                if (entry.getKey().selects(topicPath)) {
                    result.addAll(entry.getValue());
                }
            }
        }
    }
    
    @Override
    public Set<T> getListenersForTopic(String topicPath) {
        // The set removes a listener that is registered under several selectors and keeps the
        // order found.
        final Set<T> result = new LinkedHashSet<T>();
        addListenersForTopic(result, topicPath);
        return result;
    }

    /**
     * Get the listeners for a given topic.
     * 
     * @param topicPath the topic path to get the listeners for
     * @return a list of listeners (never {@code null}; may be empty)
     */
    private List<T> getListenersCached(String topicPath) {
        if (!this.thisHasListeners) {
            return noListeners;
        }
        
        //Read the cache without taking the lock
        List<T> cachedListeners = this.cache.get(topicPath);
        // Empty results are cached too, so a path with no matching listener skips the selector
        // scan next time.
        if (cachedListeners!=null) {
            //We have a cache
            return cachedListeners;
        }

        // Computing and storing under the lock means an add or remove cannot update the cache
        // between the scan and the put. Another thread may already have stored the same result,
        // and storing it again is harmless.
        synchronized (theListeners) {

            //Load them
            final List<T> listeners = new ArrayList<T>(getListenersForTopic(topicPath));
            final List<T> result;
            if (listeners.isEmpty()) {
                //Share the empty list
                result = noListeners;
            } else {
                result = listeners;
            }
            //Now store it
            this.cache.put(topicPath, result);
            
            //Final result
            return result;
        }
    }
    
    @Override
    public String toString() {
        synchronized (theListeners) {
        // About 100 characters are reserved per selector.
        final StringBuilder sb = new StringBuilder(theListeners.size()*100)
            .append(" ")
            .append(theListeners.toString())
            .append(" ")
            .append(cache.toString()); 
        return sb.toString();
        }
    }
}
