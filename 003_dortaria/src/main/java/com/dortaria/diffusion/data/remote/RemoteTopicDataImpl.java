package com.dortaria.diffusion.data.remote;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.remote.RemoteTopicData;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicDetails;
import com.dortaria.diffusion.data.CommandTopicDataImpl;

/**
 * Base topic data for remote services
 *
 *
 */
abstract class RemoteTopicDataImpl extends CommandTopicDataImpl implements
    RemoteTopicData
{
    /**
     * The allowance to make for client details
     */
    final static int CLIENT_DETAILS_ALLOWANCE = 200;


    /**
     * Constructor
     */
    RemoteTopicDataImpl()
    {
        super();
    }


    /**
     * @return the load category
     */
    @Override
    protected final String getLoadCategory()
    {
        return "2";
    }


    /**
     * @see com.dortaria.diffusion.api.data.remote.RemoteTopicData#isRemote()
     */
    @Override
    public final boolean isRemote()
    {
        // Always true, whatever the subclass.
        return true;
    }


    /**
     * Adds a topic using the topic provider of the attached topic
     *
     * @param topicName
     *            the topic name
     * @param topicDetails
     *            the topic details
     * @return the added topic
     * @throws APIException
     *             if not attached to a topic or the topic cannot be added
     */
    final TopicImpl addTopic(String topicName, TopicDetails topicDetails)
        throws APIException
    {
        // The topic is null while this data is not attached. Adding is then refused rather than
        // falling through to a null dereference.
        final Topic myTopic = getTopic();
        if(myTopic == null)
        {
            throw new APIException("Topic data is not attached to a topic");
        }

        // The new topic is created through the provider of the attached topic. The cast assumes
        // that provider returns TopicImpl instances.
        return (TopicImpl)myTopic.getTopicProvider()
            .addTopic(topicName, topicDetails);
    }
}
