package com.dortaria.diffusion.api.message;

/**
 * Compares topic messages only against messages of the same kind (load or delta) for the same
 * topic. Anything else falls back to MessageComparator.
 */
public abstract class TopicMessageComparator extends MessageComparator {
    
    //-------------------------------------------------------------------------
    // COMPARISON
        
    /**
     * The provided messages are equal given this comparator if they are both
     * topic load or delta messages for the same topic, and they are equal
     * in all other respects.
     * 
     * This is a final method, not to be overridden, but extend by overriding
     * the abstract protected method 
     * 
     * @see TopicMessageComparator#equalsTopicMessage(TopicMessage, TopicMessage)
     */
    public final boolean equals(Message aMessage1, Message aMessage2) {
        // A null on either side, or a message that is not a topic message, goes to the superclass
        // and is never cast below.
        if (areTopicMessages(aMessage1, aMessage2)) {
            TopicMessage theTopicMessage1 = (TopicMessage) aMessage1;
            TopicMessage theTopicMessage2 = (TopicMessage) aMessage2;
            // A kind or topic mismatch returns false without asking the subclass, so
            // equalsTopicMessage only ever sees like-for-like messages.
            if (topicMessageMatch(theTopicMessage1, theTopicMessage2)) {
                return equalsTopicMessage(theTopicMessage1, theTopicMessage2); 
            }
            else {
                return false;
            }
        }
        else {
            return super.equals(aMessage1, aMessage2);
        }
    } 

    /**
     * Checks whether the provided messages are both valid Topic messages
     * @param aMessage1
     * @param aMessage2
     * @return True if both are topic messages
     */
    private boolean areTopicMessages(Message aMessage1, Message aMessage2) {
        // checks whether both messages are topic messages
        if (aMessage1 != null && aMessage2 != null) {
            return aMessage1.isTopicMessage() && aMessage2.isTopicMessage();
        }
        else {
            return false;
        }
    }
    
    /**
     * Checks whether the two topic messages are the same type, and are
     * for the same topic
     * @param aMessage1
     * @param aMessage2
     * @return True if the messages match
     */
    private boolean topicMessageMatch(
        TopicMessage aMessage1, TopicMessage aMessage2) {
        
        // Only the first message decides the required kind. When it is not a load, the second must
        // report isDelta().
        if (aMessage1.isTopicLoad()) {
            if (!aMessage2.isTopicLoad()) {
                return false;
            }
        }
        else {
            if (!aMessage2.isDelta()) {
                return false;
            }
        }
        
        // the 2 messages are both of the same type of message (load/delta)
        // now ensure that they both for the same topic
        return aMessage1.getTopicName().equals(aMessage2.getTopicName());
    }
    
    /**
     * Checks whether the provided topic messages are equal given this comparator
     * @param aMessage1
     * @param aMessage2
     * @return True if are equal with respect to this comparator
     * @see MessageComparator#equals(Message, Message)
     */
    protected abstract boolean equalsTopicMessage(TopicMessage aMessage1, TopicMessage aMessage2);

}
