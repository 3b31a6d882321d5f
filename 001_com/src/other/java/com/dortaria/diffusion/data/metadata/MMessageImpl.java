package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.metadata.MMessage;

/**
 * The base class  implementation for message metadata definitions.
 */
public abstract class MMessageImpl extends MRecordImpl implements MMessage {

    /** The serial version ID */
    private static final long serialVersionUID = 1L;

    /** The data type the definition refers to. */
    private final TopicDataType theTopicDataType;

    /**
     * Prepare metadata for a message layout associated with a given topic data type.
     *
     * @param name The name of the message definition.
     * @param topicDataType The data type that the message supports
     */
    public MMessageImpl(String name, TopicDataType topicDataType) {
        // A message is the root of its record tree, so it has no parent and no multiplicity.
        super(name, null, null);
        theTopicDataType = topicDataType;
    }

    /**
     * @return The data type the message supports
     */
    public final TopicDataType getTopicDataType() {
        // Fixed at construction.
        return theTopicDataType;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.metadata.MRecordImpl#isMessage()
     */
    public final boolean isMessage() {
        // Always true for messages, overriding the record answer.
        return true;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.data.metadata.MRecordImpl#toString()
     */
    public final String toString() {
        return "Message: " + getName();
    }

}
