package com.dortaria.diffusion.api.internal.topic;

import com.dortaria.diffusion.api.topic.TopicSelector;

/**
 * This class represents a topic subscribe/unsubscribe
 *
 */
final class TopicSelectionsEntry {
    
    /**
     * The type of selection
     */
    enum Type {
        /**
         * Subscribe
         */
        SUBSCRIBE,

        /**
         * Unsubscribe
         */
        UNSUBSCRIBE
    }
    
    private Type theType;
    private TopicSelector theSelector;
       
    /**
     * Constructor
     * @param type the type of selection
     * @param selector the selector
     */
    TopicSelectionsEntry(Type type, TopicSelector selector) {
        this.theType = type;
        this.theSelector = selector;
    }
    
    /**
     * Is this a subscription
     * @return true if this is a subscription
     */
    boolean isSubscribe() {
        return (theType == Type.SUBSCRIBE);
    }
    
    /**
     * Is this an unsubscription
     * @return true if this is an unsubscription
     */
    boolean isUnsubscribe() {
        return (theType == Type.UNSUBSCRIBE);
    }
    
    /**
     * Does this entry select a topic
     * @param topicName the topic name
     * @return true if the target topic is selected
     */
    boolean selects(final String topicName) {
        // The type is not consulted, so an unsubscribe entry selects the same topics as a
        // subscribe entry would.
        return theSelector.matches(topicName);
    }
    
    /**
     * Does the selector for this entry equal the selector passed in
     * @param selector the selector
     * @return true if the selectors are equal
     */
    boolean selectorEquals(final TopicSelector selector) {
        // Compares the selector only and ignores the type, unlike equals.
        return theSelector.equals(selector);
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TopicSelectionsEntry)) {
            return false;
        }
        TopicSelectionsEntry other = (TopicSelectionsEntry) obj;
        // Both selector and type must match, so subscribing and unsubscribing with the same
        // selector are distinct entries.
        return this.theSelector.equals(other.theSelector) && this.theType == other.theType;
    }
    
    @Override
    public String toString() {
        // Selector text, a colon, then the type name, ending for example in ":UNSUBSCRIBE".
        return theSelector + ":" + theType.name();
    }
}
