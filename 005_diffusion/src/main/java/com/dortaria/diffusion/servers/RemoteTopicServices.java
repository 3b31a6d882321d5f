package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.api.internal.topic.RemoteTopicOrigin;
import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalDetails;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.List;
import java.util.Map;

/**
 * Services to be called by the internals of a remote server's connected topics.
 */
public interface RemoteTopicServices {

    /**
     * Checks validity of topic and gets an object that controls its removal.
     *
     * @param path               the topic path.
     * @param properties         the topic properties.
     * @param topicRemovalOrigin the origin of the remote topic.
     * @return an object that allows control to remove the topic.
     */
    TopicRemovalDetails getTopicRemovalDetails(
            String path,
            Map<String, String> properties,
            RemoteTopicOrigin topicRemovalOrigin) throws TopicAddSpecificationException;

    /**
     * The manager calls this after the topic is stored in its set, passing the details that
     * created the topic's removal monitor.
     */
    void newRemoteTopic(RemoteTopic topic, TopicRemovalDetails topicRemovalDetails);

    void monitorRemoteTopicForView(RemoteTopic topic, TopicViewModel view);

    /**
     * The manager calls this outside its lock with every topic cleared on disconnect.
     */
    void removeRemoteTopics(List<RemoteTopic> topics);

    /**
     * The manager calls this for a topic it has already removed and called onRemoved on.
     */
    void removeRemoteTopic(RemoteTopic remoteTopic);
}
