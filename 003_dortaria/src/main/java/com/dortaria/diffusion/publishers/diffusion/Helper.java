package com.dortaria.diffusion.publishers.diffusion;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicListener;

/**
 * Helper attached to a publisher
 */
public interface Helper extends TopicListener {
    /**
     * Get a name which uniquely identifies this helper (used for registering and deregistering the instance)
     *
     * @return name
     */
    public String getHelperName();

    /**
     * Get the name of the sub topic that is to be created for this helper.
     *
     * @return helperTopicName
     */
    public String getHelperTopicName();

    /**
     * Callback for subscriptions that the helper is interested in.
     *
     * @param client the client that subscribed
     * @param topic the topic which was subscribed to
     * @return <code>true</code> when the subscription was handled or <code>false</code> when it wasn't.
     */
    public boolean subscription(Client client, Topic topic);

    /**
     * Method used to send a topic message to the Helper
     *
     * @param source the source of this message (eg the topic that was published to, or "server")
     * @param aMessage the message to handle
     * @return true when handled
     * @throws APIException on error
     */
    @Override
    public boolean handleTopicMessage(MessageSource source, TopicMessage aMessage) throws APIException;
}
