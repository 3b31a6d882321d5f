package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicDeletionListener;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.api.topic.TopicListener;
import com.dortaria.diffusion.api.topic.TopicSelector;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 *
 * A class to manage topic listeners and keep a cache for optimizing performance by caching listeners
 * for specific topics.
 *
 */
public final class TopicListeners implements TopicDeletionListener
{
    /**
     * Errors from listeners are logged here and never propagated to the sender of the message.
     */
    private static final Logger     LOG = I18nLogger.getLogger(TopicListeners.class);

    /**
     * Map of topic pattern selector to set of listeners
     */
    private final Map<TopicSelector,Set<TopicListener>> theTopicListeners = new LinkedHashMap<TopicSelector,Set<TopicListener>>();

    /**
     * Cache from topic name to listener set. This is a potential performance improvement to speed up future topic notifications.
     */
    private final Map<String,Set<TopicListener>> theCache = new HashMap<String,Set<TopicListener>>();

    /**
     * Map exact topic name to listener for listeners that need priority notification.
     */
    private final Map<String,TopicListener> thePriorityListeners = new HashMap<String,TopicListener>();

    /**
     * When this is <code>false</code> we need not do any more work processing topic messages.
     */
    private boolean thisHasTopicListeners = false;

    /**
     * Construct a new set of listeners for notifying topic messages
     */
    public TopicListeners()
    {
    }

    /**
     * @return true if we have topic listeners
     */
    public boolean hasTopicListeners()
    {
    	// This flag is set by any add and cleared only when both the selector map and the priority
    	// map are empty, or by clear().
    	return thisHasTopicListeners;
    }

    /**
     * Add a listener
     * @param topicListener
     * @param topicSet
     * @throws TopicInvalidException if a topic pattern is invalid
     */
    public void addTopicListener(TopicListener topicListener,TopicSet topicSet) throws TopicInvalidException
    {
    	if( topicListener == null )
    		return;

    	// A null or empty set registers nothing and leaves the flag unchanged.
    	if( topicSet==null || topicSet.isEmpty() )
    		return;

    	// Every pattern is parsed before anything is registered, so an invalid pattern throws and
    	// leaves the registrations untouched.
    	List<TopicSelector> topicPatterns = new ArrayList<TopicSelector>();
    	for( String topicPattern : topicSet )
    	{
    		if( topicPattern != null )
    			topicPatterns.add( TopicSelector.parse(topicPattern) );
    	}
    	addTopicSelectors(topicPatterns,topicListener);
    }

	/**
     * Add a listener
     * @param topicListener
     * @param topicPatterns
     * @throws TopicInvalidException if a topic pattern is invalid
     */
    public void addTopicListener(TopicListener topicListener,String ... topicPatterns) throws TopicInvalidException
    {
    	if( topicListener == null )
    		return;

    	if( topicPatterns==null || topicPatterns.length == 0)
    		return;

    	List<TopicSelector> patterns = new ArrayList<TopicSelector>();
    	for( String topicPattern : topicPatterns )
    	{
    		if( topicPattern != null )
    			patterns.add( TopicSelector.parse( topicPattern ) );
    	}
    	addTopicSelectors(patterns,topicListener);
    }

	/**
	 * Add the selectors to the listeners set and update the cache.<br>
	 * Only topics already present in the cache are updated; other topics are resolved later by {#findTopicListeners}.
	 *
	 * @param selectors
	 * @param listener
	 */
	private synchronized void addTopicSelectors(List<TopicSelector> selectors,TopicListener listener)
	{
		// If every pattern was null, nothing is added and the flag is not set.
		if( !selectors.isEmpty() )
		{
			for( TopicSelector pattern : selectors )
			{
		    	Set<TopicListener> listeners = theTopicListeners.get( pattern );
		    	if( listeners == null )
		    	{
		    		// The LinkedHashSet keeps registration order and ignores a second add of the
		    		// same listener for this selector. Together with the LinkedHashMap of
		    		// selectors, this fixes the order in which findTopicListeners collects
		    		// listeners.
		    		listeners = new LinkedHashSet<TopicListener>();
		    		theTopicListeners.put( pattern , listeners );
		    	}

				listeners.add( listener );

				//Now look through cache and bundle up any matches by adding this listener:
				updateCacheAdd(pattern,listener);
			}

			thisHasTopicListeners = true;
		}
	}

	/**
	 * Add the listener to every cached topic that the selector matches.
	 * @param selector
	 * @param listener
	 */
	private void updateCacheAdd(TopicSelector selector, TopicListener listener) {
		/*
		 * We copy the cache map into a temporary map before doing the search below
		 * so that we cannot get ConcurrentModificationException while updating the cache.
		 * This method is only called via addTopicSelectors() which IS synchronized.
		 */
		Map<String,Set<TopicListener>> tempCache = new HashMap<String,Set<TopicListener>>( theCache );
		for( Map.Entry<String,Set<TopicListener>> cEntry : tempCache.entrySet() )
		{
			String topicName = cEntry.getKey();
			if( selector.matches( topicName ) )
			{
				//This selector matches this topic. Add the listener:
				Set<TopicListener> listeners = cEntry.getValue();
				// A null value is a recorded "no listeners" result. It must become a real set, or
				// the topic would keep reporting no listeners.
				if( listeners == null )
				{
					//This cache entry was a cache miss (no listeners for this topic),
					//so replace it with a new listener set:
					listeners = new LinkedHashSet<TopicListener>();
					theCache.put(topicName, listeners);
				}
				listeners.add( listener );
			}
		}
	}

    /**
     * Add a listener which must receive a topic message notification before regular topic listeners are notified.
     *
     * @param topicName
     * @param topicListener
     */
    public synchronized void addPriorityTopicListener(String topicName,TopicListener topicListener)
    {
    	if( topicListener == null )
    		return;

    	// Only one priority listener is kept per topic name; a later one replaces the earlier one.
    	thePriorityListeners.put( topicName, topicListener );
    	thisHasTopicListeners = true;
    }

    /**
     * This removes only priority listeners
     */
    public synchronized void removePriorityListeners()
    {
    	thePriorityListeners.clear();
    	// The flag is cleared only if no selector listeners remain.
    	if( theTopicListeners.isEmpty() )
    		thisHasTopicListeners = false;
    }

    /**
     * Remove a topic listener (returns whether anything was actually removed)
     * @param topicListener
     * @return true if the listener was removed
     */
    public synchronized boolean removeTopicListener(TopicListener topicListener)
    {
    	boolean wasRemoved=false;

    	// Iterating a copy lets theTopicListeners.remove run inside the loop.
    	Map<TopicSelector,Set<TopicListener>> tempMap = new HashMap<TopicSelector,Set<TopicListener>>( theTopicListeners );
    	for( Map.Entry<TopicSelector,Set<TopicListener>> mapEntry : tempMap.entrySet() )
    	{
    		Set<TopicListener> set = mapEntry.getValue();
    		if( set.remove( topicListener ) )
    		{
    			wasRemoved = true;
    			// Selectors left with no listeners are dropped, so findTopicListeners never merges
    			// empty sets.
    			if( set.isEmpty() )
    				theTopicListeners.remove( mapEntry.getKey() );
    		}
    	}

    	if( wasRemoved )
    	{
        	//Now clear out this listener from the cache:
        	updateCacheRemove( topicListener );
    	}

    	//Priority listeners:
    	Map<String,TopicListener> pListenerMap = new HashMap<String,TopicListener>( thePriorityListeners );
    	for( Map.Entry<String,TopicListener> mapEntry : pListenerMap.entrySet() )
    		if( mapEntry.getValue() == topicListener )
    		{
    			thePriorityListeners.remove( mapEntry.getKey() );
    			wasRemoved = true;
    		}

    	if( theTopicListeners.isEmpty() && thePriorityListeners.isEmpty() )
    		thisHasTopicListeners = false;

    	return wasRemoved;
    }

    /**
     * Remove a listener from the cache.
     * @param topicListener
     */
    private void updateCacheRemove(TopicListener topicListener) {

    	/*
    	 * We copy the cache map into a temporary map before doing the search below
    	 * so that we cannot get ConcurrentModificationException while updating the cache.
    	 * This method is only called via removeTopicListener() which IS synchronized.
    	 */
    	Map<String,Set<TopicListener>> tempCache = new HashMap<String,Set<TopicListener>>( theCache );

    	for(Map.Entry<String,Set<TopicListener>> cEntry : tempCache.entrySet() )
    	{
    		Set<TopicListener> listeners = cEntry.getValue();
    		//If we have listeners (not a cache miss) AND the listener was removed, then
    		//	check if there are now no more listeners:
    		if( listeners != null )
    		{
	    		// An emptied set becomes a null entry, which has the same meaning as a scan that
	    		// found nothing.
	    		if( listeners.remove( topicListener ) && listeners.isEmpty() )
	    		{
	    			//listener was removed and the listener set is now empty,
	    			//	so record a cache miss (null) for this topic name.
	    			theCache.put(cEntry.getKey(), null);
	    		}
    		}
    	}
    }

    /**
     * Get the listener for a topic message and notify the listener, return whether consumed
	 *
     * @param messageSource
     * @param topicMessage
     * @return true if the message was consumed
     */
    public boolean notifyListeners(MessageSource messageSource, TopicMessage topicMessage)
    {
    	String topicName = topicMessage.getTopicName();

    	//First notify any priority listeners:
    	TopicListener listener;
    	synchronized( this )
    	{
    		listener = thePriorityListeners.get( topicName );
    	}
    	// A priority listener that returns true consumes the message, and the regular listeners
    	// are not called.
    	if( listener != null )
    	{
    		try
			{
				// Each listener is given its own duplicate() instead of the shared message.
				if( listener.handleTopicMessage(messageSource,topicMessage.duplicate()) )
					return true;
			}
			catch( Exception e)
			{
				// A listener that throws counts as not consuming the message, and the next
				// listener is still tried.
				LOG.error( "API_LISTENER_ERROR", "TopicListener.handleTopicMessage", listener, e);
			}
    	}

    	//Then notify the rest of the listeners:
    	Set<TopicListener> listeners = getTopicListeners(topicName);
    	if( listeners != null )
    	{
    		for( TopicListener l : listeners )
    		{
    			try
				{
					// The first listener that returns true stops notification of the rest.
					if( l.handleTopicMessage(messageSource,topicMessage.duplicate()) )
						return true;
				}
				catch( Exception e)
				{
					LOG.error( "API_LISTENER_ERROR", "TopicListener.handleTopicMessage", l, e);
				}
    		}
    	}

    	return false;
    }

    /**
     * Look up the listeners interested in a topic. The lookup acquires the lock on this object and then checks the cache.
     * If the cache has no entry for the topic the topic listeners are searched and the cache is updated.
     *
     * @param topicName
     * @return a copy of the listeners. null if there are no listeners.
     */
    private synchronized Set<TopicListener> getTopicListeners(String topicName)
    {
    	Set<TopicListener> listeners;

    	// containsKey is used rather than get, because a null value means "already searched, none
    	// found", which is different from "never searched".
    	if( theCache.containsKey( topicName ) )
    	{
    		//Cache contains information. If this entry has been set to null then this means that
    		//	the topic listeners have previously been searched and found to be empty
    		//	(keeping a 'null-entry' in the cache avoids a new scan on every message for the topic).

    		listeners = theCache.get( topicName );
    	}
    	else
    	{
    		//Cache is not current. Find listeners for this topic and update the cache:
    		listeners = findTopicListeners(topicName);
    	}

    	if( listeners != null )
    		listeners = new LinkedHashSet<TopicListener>( listeners );

		return listeners;
    }

	/**
	 * Search the registered selectors for listeners of a topic and record the result in the cache.
	 *
	 * Note that this method always updates the cache. So if no listeners are found, a 'null' entry is put into the cache to
	 * prevent the next incoming topic message hitting the cache-miss scenario.
	 *
	 * @param topicName
	 * @return the listeners if they were found. null if they were not found.
	 */
	private Set<TopicListener> findTopicListeners(String topicName)
	{
		Set<TopicListener> listenerSet = new LinkedHashSet<TopicListener>();

		//Look up the listeners registered and collect the union of listeners:
		for( Map.Entry<TopicSelector,Set<TopicListener>> mapEntry : theTopicListeners.entrySet() )
		{
			TopicSelector pattern = mapEntry.getKey();
			if( pattern.matches( topicName ) )
			{
				listenerSet.addAll( mapEntry.getValue() );
			}
		}

		if( listenerSet.isEmpty() )
		{
			// Recording null means later messages on this topic skip the selector scan until the
			// entry is replaced or removed.
			theCache.put( topicName, null );
			return null;
		}
		else
		{
			theCache.put( topicName, listenerSet );
			return listenerSet;
		}
	}

	@Override
	public synchronized void topicDeleted( String topicName )
	{
		//When a topic is deleted, then we need to remove it from the cache.

		//Remove the topic from the topic listeners cache. A topic created later with the same
		//name is then resolved again from the selectors.
		theCache.remove( topicName );

		//Remove any priority listeners for this topic:
		thePriorityListeners.remove( topicName );
	}

	/**
	 * do a complete clear of the cache.
	 */
	public synchronized void clearCache()
	{
		// After this, each topic's next message rescans all selectors.
		theCache.clear();
	}

    public synchronized void clear()
    {
    	// Priority listeners are not removed here.
    	this.theCache.clear();
    	this.theTopicListeners.clear();
    	thisHasTopicListeners = !thePriorityListeners.isEmpty();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("\n");
        sb.append( this.theTopicListeners.toString() ).append("\n");
        sb.append( this.theCache.toString() );

        return sb.toString();
    }
}
