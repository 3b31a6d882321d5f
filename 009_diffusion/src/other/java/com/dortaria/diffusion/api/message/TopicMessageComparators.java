package com.dortaria.diffusion.api.message;

import com.dortaria.diffusion.api.APILogs;
import com.dortaria.diffusion.api.topic.TopicInvalidException;
import com.dortaria.diffusion.properties.DiffusionProperties;
import com.dortaria.diffusion.topic.TopicSelector;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static registry with one optional default comparator and per-selector comparators kept in
 * insertion order. A per-topic-name cache holds each resolved comparator. Every static method
 * delegates to one lazily created instance.
 */
public final class TopicMessageComparators {
    
    //-------------------------------------------------------------------------
    // STATIC INSTANCE
    
    private static volatile TopicMessageComparators theInstance = null;
    
    /**
     * The single instance is created on first use, and its constructor loads the default from
     * DiffusionProperties, so that load runs once.
     */
    private static TopicMessageComparators instance() {
        if (theInstance == null) {
            synchronized (TopicMessageComparators.class) {
                if (theInstance == null) {
                    theInstance = new TopicMessageComparators();
                }
            }
        }
        return theInstance;
    }
    

    //-------------------------------------------------------------------------
    // DEFAULT COMPARATOR
    private TopicMessageComparator theDefaultComparator = null;
    
    //-------------------------------------------------------------------------
    // COMPARATORS - (ComparatorEntry)
    private Map<String,ComparatorEntry> theComparators = new LinkedHashMap<String,ComparatorEntry>();
    /**
     * While no selector entries exist, lookups skip the cache and the selector scan entirely. This
     * is set on add and cleared when the last entry is removed.
     */
    private boolean thisHasComparators = false;
    
    //-------------------------------------------------------------------------
    // COMPARATOR CACHE
    private Map<String,ComparatorCacheEntry> theComparatorCache = new HashMap<String,ComparatorCacheEntry>();
    
    
    //-------------------------------------------------------------------------
    // INITIALISATION
    
    /**
     * Load the DiffusionProperties for the default Topic Message Comparator
     * and attempt to instantiate an instance (using the default constructor).
     */
    private TopicMessageComparators() {      
        loadDefaultComparator();
    }
    
    /**
     * The configured class must be a TopicMessageComparator with a public no-argument constructor.
     * Any failure is logged and leaves the default null, so a bad setting never stops the registry
     * being built.
     */
    private void loadDefaultComparator() {
        String theClassName = DiffusionProperties.getDefaultTopicMessageComparator();
        if (theClassName != null) {
            try {
                Class theClass = Class.forName(theClassName);
                TopicMessageComparator theComparator = (TopicMessageComparator) theClass.newInstance();
                theDefaultComparator = theComparator;
                APILogs.getLogger().info("Default Topic Message Comparator loaded - " + theClassName);
            }
            catch (Throwable t) {
                APILogs.getLogger().severe("Unable to load default topic message comparator (" + theClassName + ")", t);
            }
        }
    }

    //-------------------------------------------------------------------------
    // API
    
    //-------------------------------------------------------------------------
    // DEFAULT COMPARATOR
    
    /**
     * Returns the Topic Message Comparator currently set as the default.
     * @return The Default Topic Message Comparator; Null if none set
     */
    public static TopicMessageComparator getDefaultComparator() {
        return instance().getDefaultComparatorImpl();
    }
    
    private TopicMessageComparator getDefaultComparatorImpl() {
        return theDefaultComparator;
    }
    
    /**
     * Sets the default Topic Message Comparator, used for any topic that has
     * no specific comparator set for it.
     * @param aComparator The default Topic Message Comparator; Null will unset
     */
    public static void setDefaultComparator(TopicMessageComparator aComparator) {
        instance().setDefaultComparatorImpl(aComparator);
    }
    
    /**
     * Cached lookups may still hold the old default, so the cache is emptied.
     */
    private synchronized void setDefaultComparatorImpl(TopicMessageComparator aComparator) {
        theDefaultComparator = aComparator;
        theComparatorCache.clear();
    }


    //-------------------------------------------------------------------------
    // COMPARATOR
    
    /**
     * Returns the Topic Message Comparator for the specified topic.  If it does
     * not have a specific comparator set for it, then the default Topic Message
     * Comparator will be returned.
     * @param topicName Name of topic
     * @return Topic Message Comparator for the specified topic; Null if no 
     * comparator set
     */
    public static TopicMessageComparator getComparator(String topicName) {
        return instance().getComparatorImpl(topicName);
    }
    
    private synchronized TopicMessageComparator getComparatorImpl(String topicName) {
        if (thisHasComparators) {
            // Entries wrap the comparator, so a topic that resolved to null is still cached and
            // can be told apart from a topic never looked up.
            ComparatorCacheEntry theCacheEntry = theComparatorCache.get(topicName);
            if (theCacheEntry == null) {
                synchronized (this) {
                    theCacheEntry = theComparatorCache.get(topicName);
                    if (theCacheEntry == null) {
                        // A matching selector wins, and the default is used only when none
                        // matches. The result, even null, stays cached for this topic name until
                        // the next set or remove.
                        TopicMessageComparator theMessageComparator = findComparator(topicName);
                        if (theMessageComparator == null) {
                            theMessageComparator = theDefaultComparator;
                        }
                        theCacheEntry = new ComparatorCacheEntry(theMessageComparator);
                        theComparatorCache.put(topicName, theCacheEntry);
                    }
                }
            }
            return theCacheEntry.getComparator();
        }
        else {
            return theDefaultComparator;
        }
    }
    
    /**
     * The first matching entry in insertion order wins, so a broad selector added earlier shadows
     * a narrower one added later.
     */
    private synchronized TopicMessageComparator findComparator(String topicName) {
        // iterate through entries to find comparator from 
        // first matching selectors
        for (ComparatorEntry theComparatorEntry : theComparators.values()) {
            if (theComparatorEntry.matches(topicName)) {
                return theComparatorEntry.getComparator();
            }
        }
        // no comparator found
        return null;
    }
    
    /**
     * Sets the Topic Message Comparator to be used for topics matching the
     * specified Topic selection.
     * @param aTopicSelection The topic or Topic Selector; cannot be Null
     * @param aComparator The Topic Message Comparator; cannot be Null
     * @throws TopicInvalidException If either parameter is Null or the
     * selection is invalid
     */
    public static void setComparator(
        String aTopicSelection, TopicMessageComparator aComparator) throws TopicInvalidException {
        
        instance().setComparatorImpl(aTopicSelection, aComparator);
    }

    private synchronized void setComparatorImpl(
        String aTopicSelection, TopicMessageComparator aComparator) throws TopicInvalidException {
        
        if (aTopicSelection == null) {
            throw new TopicInvalidException("Null topic specifier");
        }
        if (aComparator == null) {
            throw new TopicInvalidException("No comparator specified");
        }
        
        // add entry - will validate topic selection
        ComparatorEntry theEntry = new ComparatorEntry(aTopicSelection, aComparator);
        // Entries are keyed by the exact selection string, which has already parsed, since an
        // invalid selection throws before this point. Setting the same string again replaces the
        // comparator but keeps its original place in the match order.
        theComparators.put(aTopicSelection, theEntry);
        thisHasComparators = true;
        
        // clear cache
        theComparatorCache.clear();
        
        APILogs.getLogger().info("Topic Message Comparator set for " + aTopicSelection);
    }
    
    /**
     * Removes the Topic Message Comparator for the specified topic selector.
     * @param aTopicSelection The topic selection
     * @return Boolean indicating whether removal was successful, ie. a selector
     * corresponding to the specified selection was found -- true if remove is
     * successful, otherwise false if none found
     */
    public static boolean removeComparator(String aTopicSelection) {
        return instance().removeComparatorImpl(aTopicSelection);
    }
    
    /**
     * Removal is by the exact string given to setComparator, not by matching topics. An unknown
     * string changes nothing, including the cache.
     */
    private synchronized boolean removeComparatorImpl(String aTopicSelection) {
        // remove entry
        ComparatorEntry theEntry = theComparators.remove(aTopicSelection);
        if (theEntry != null) {
            // set comparators boolean to false if no more comparators set
            if (theComparators.isEmpty()) {
                thisHasComparators = false;
            }
            // clear cache
            theComparatorCache.clear();
            return true;
        }
        else {
            return false;
        }
    }
    

    
    //-------------------------------------------------------------------------
    // INTERNAL COMPARATOR ENTRY CLASS
    
    private class ComparatorEntry {
        
        private TopicSelector theSelector;
        private TopicMessageComparator theComparator;
        
        public ComparatorEntry(String aSelection, TopicMessageComparator aComparator) throws TopicInvalidException {
            // will validate topic selection
            theSelector = TopicSelector.parse(aSelection);
            theComparator = aComparator;
        }
        
        private boolean matches(String topicName) {
            return theSelector.matches(topicName);
        }
        
        private TopicMessageComparator getComparator() {
            return theComparator;
        }
        
    }
    
    
    //-------------------------------------------------------------------------
    // INTERNAL COMPARATOR CACHE ENTRY CLASS
    
    private class ComparatorCacheEntry {
        
        /**
         * Null here means the topic resolved to no comparator at all.
         */
        private TopicMessageComparator theCachedComparator = null;
        
        private ComparatorCacheEntry(TopicMessageComparator aComparator) {
            theCachedComparator = aComparator;
        }
        
        private TopicMessageComparator getComparator() {
            return theCachedComparator;
        }
            
    }
    
}
