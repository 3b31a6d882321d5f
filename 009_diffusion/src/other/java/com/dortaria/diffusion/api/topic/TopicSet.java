package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.topic.TopicSelector;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Represents a set of topics or topic selectors.
 */

public class TopicSet extends LinkedHashSet<String>{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The same delimiter is used to split input and to join in toString, so toString output passed
	 * back to the constructor gives the same items.
	 */
	private static final String DELIMITER = ",";
	

	
	//-------------------------------------------------------------------------
	// CONSTRUCTORS
	
	/**
     * Empty TopicSet constructor
     */
    public TopicSet() {}
    
    /**
     * Variable arguments constructor
     * @param topicStrings
     */
    public TopicSet(String... topicStrings) {
        if (topicStrings != null) {
            for (String theString : topicStrings) {
                // Each argument may itself hold several comma-separated items.
                addTopicString(theString);
            }
        }
    }
	
    /**
     * Constructor from a String collection
     * @param aCollection
     */
    public TopicSet(Collection<String> aCollection) {
        if (aCollection != null) {
            for (String theSpecifier : aCollection) {
                addTopicString(theSpecifier);
            }
        }
    }

    /**
     * Adds a string to the topic set - splits on DELIMITER
     * @param aString
     */
    private void addTopicString(String aString) {
        if (aString != null) {
            // The split pattern is a literal comma. For example " a , ,b" gives items "a" and "b".
            // Blank pieces are dropped, and duplicates collapse because this is a set.
            String[] theSplit = aString.split(DELIMITER);
            for(String topic : theSplit) {
                if (topic.trim().length()>0) {
                	add(topic.trim());
                }
            }
        }
    }

	
    //-------------------------------------------------------------------------
    // VALIDATION
    
    /**
     * Validate all items as topics or selectors (as specified).
     * @param allowSelectors If true, selectors are allowed; otherwise
     * only topics are allowed
     * @throws TopicInvalidException If an invalid topic of selector is found
     */
    public void validate(boolean allowSelectors) 
        throws TopicInvalidException {
        for (String theTopic : this) {
            // Plain topic names pass without parsing; only other items are tried as selectors.
            if (!TopicSelector.isTopicName(theTopic)) {
                // the item is not a Topic
                // check if selectors are allowed
                if (allowSelectors) {
                    // attempt to parse the selector
                    try {
                        TopicSelector.parse(theTopic);
                    }
                    catch (Throwable t) {
                        throw new TopicInvalidException(
                            "Invalid topic selector " + theTopic);
                    }
                }
                else {
                    throw new TopicInvalidException("Invalid topic name " + theTopic);
                }
            }
        }
    }
    
    
    //-------------------------------------------------------------------------
    // API
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // A comma goes before every item except the first, so {"a","b"} gives "a,b" and an empty
        // set gives "".
        boolean delimiter = false;
        for (String topic : this) {
            if (delimiter) {
                sb.append(DELIMITER);
            }
            else {
                delimiter = true;
            }
            sb.append(topic);
        }
        return sb.toString();
    }
    
}
