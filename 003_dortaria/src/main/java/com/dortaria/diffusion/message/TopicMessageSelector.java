package com.dortaria.diffusion.message;

/**
 * <p>Provides a message selector to any message, which matches messages
 *    which are TopicMessages, and which have been sent for the topic
 *    that is supplied when the object is constructed.</p>
 *    
 */
public final class TopicMessageSelector implements MessageSelector {

    /**
     * Well-formed topic name
     */
    private final String theTopicName;

    /**
     * Construct a message selector that selects messages about the
     * specified topic.
     * @param topicName the topic that messages selected by this selector
     *                  must be sent for.
     */
    public TopicMessageSelector(String topicName) {
        // The name is stored as given and matched exactly, not parsed as a selector pattern.
        theTopicName = topicName;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.message.MessageSelector#selects(com.dortaria.diffusion.message.MessageImpl)
     */
    public boolean selects(MessageImpl message) {

        // Non-topic messages are never selected. A topic message matches only when its topic name
        // is exactly equal to the stored name.
        if (message.isTopicMessage()) {
            TopicMessageImpl topicMsg = (TopicMessageImpl) message;

            return topicMsg.getTopicName()
                .equals(theTopicName);
        }

        return false;
    }

    public String getTopicName() {
        return theTopicName;
    }
}
