package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewContextFactory;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.management.ReferenceSourceMappings;

import java.util.function.Consumer;

/**
 * Remote server topic manager.
 * <P>
 * Handles a topic source for a remote server
 *
 */
interface RemoteServerTopicManager {

    /**
     * Get server name.
     *
     * @return server name
     */
    String getServerName();

    /**
     * Register with a remote server registry.
     *
     * @param registry remote server registry
     */
    void register(RemoteServerRegistry registry);

    /**
     * A view has been added.
     *
     * @param view added view
     */
    void addRemoteTopicView(TopicViewModel view);

    /**
     * Replace a remote topic view.
     *
     * @param view new remote topic view
     * @param mappingSource mappings management
     * @param newReferenceTopic New reference topic
     * @param remoteTopicViewContextFactory a remote topic view factory
     */
    void replaceRemoteTopicView(
        TopicViewModel view,
        ReferenceSourceMappings mappingSource,
        Consumer<ReferenceTopic> newReferenceTopic,
        TopicViewContextFactory remoteTopicViewContextFactory);

    /**
     * Insert a remote topic view.
     *
     * @param topicView the topic view to insert
     * @param viewContextFactory a topic view factory
     */
    void insertRemoteTopicView(TopicViewModel topicView, TopicViewContextFactory viewContextFactory);

    /**
     * Remove a remote topic view.
     *
     * @param viewName name of view to remove
     * @param mappingSource the mapping source
     * @param newReferenceTopic New reference topic
     *
     * @return <code>true</code> if the view was removed, <code>false</code> otherwise
     */
    boolean removeRemoteTopicView(
        String viewName,
        ReferenceSourceMappings mappingSource,
        Consumer<ReferenceTopic> newReferenceTopic);

    /**
     * Reevaluate topic view for adds.
     *
     * @param topicView a topic view
     */
    void reevaluateTopicViewForAdds(TopicViewModel topicView);

    /**
     * Get the remote topic that corresponds to a topic name.
     *
     * @param topicName topic name
     * @return remote topic
     */
    RemoteTopic getRemoteTopic(String topicName);

    /**
     * Get a remote topic.
     *
     * @param id topic id
     * @return remote topic
     */
    RemoteTopic getRemoteTopic(int id);

    /**
     * Stop processing all topic messages relating to the remote server.
     */
    void dispose();
}
