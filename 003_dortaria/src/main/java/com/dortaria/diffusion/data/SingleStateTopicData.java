package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicTreeNode;

/**
 * This data type only requires enough knowledge to generate one Topic
 * Load message.
 */
public abstract class SingleStateTopicData extends TopicDataImpl {
    // Instance Fields
    private TopicMessage theTopicLoadMessage;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void attachedToTopic(String topicName, TopicTreeNode parent)
        throws APIException {
        // Attaching always starts without a cached load message, so the first request after
        // attaching builds one from current data.
        removeTopicLoadMessage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final TopicMessage getLoadMessage()
        throws TimeoutException, APIException {
        if (!hasTopic()) {
            throw new APIException("Topic Data is not attached to a Topic");
        }
        // This starts as true, so a message already cached stays cached through this call.
        boolean cache = true;
        lock();
        try {
            // The message is built lazily under the lock and reused until something drops it.
            if (theTopicLoadMessage == null) {
                theTopicLoadMessage = createLoadMessage();
                cache = prepareLoadMessage(theTopicLoadMessage);
                populateTopicLoad(theTopicLoadMessage);
            }
            // Every caller gets the shared message rewound to its start.
            theTopicLoadMessage.rewind();
            return theTopicLoadMessage;
        } catch (APIException ex) {
            // A half-built message is dropped so that the next call builds it again.
            removeTopicLoadMessage();
            throw ex;
        } finally {
            // A message that must not be cached, for example one needing an ack, is returned once
            // and then dropped.
            if (!cache) {
                removeTopicLoadMessage();
            }
            unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final TopicMessage getLoadMessage(TopicClient client)
        throws TimeoutException, APIException {
        // can ignore client because the same description will be generated
        // for all clients
        return getLoadMessage();
    }

    /**
     * Do any preparation of the load message.
     *
     * @param message the load message
     * @return whether the message can be cached.
     */
    public boolean prepareLoadMessage(TopicMessage message)
        throws APIException {
        // By default, load message can be cached
        return true;
    }

    /**
     * Populate the specified Load message with the description of the
     * entire Topic.
     *
     * @param topicLoad the load message to populate
     */
    public abstract void populateTopicLoad(TopicMessage topicLoad)
        throws APIException;

    /**
     * Remove the cached message.
     */
    protected void removeTopicLoadMessage() {
        theTopicLoadMessage = null;
    }
}
