package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewContextFactory;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.management.ReferenceSourceMappings;

import java.util.function.Consumer;

/**
 * Management of topic views addressing remote topics and top level view management invoked from remote server
 * connections.
 */
public interface RemoteTopicViewManagement {

    /**
     * Called from the remote server component when a new remote topic view is registered.
     */
    void onRemoteTopicViewAdded(TopicViewModel newView);

    /**
     * Removes a view, removing the corresponding topic view from the remote server this view addresses and any
     * views derived from it.
     *
     * @param view           the existing view being removed.
     * @param sourceMappings the mappings.
     * @param toRemove       action to do for each reference topic that needs removing (ensures this is done after all
     *                       of this logic)
     */
    void onRemoteTopicViewRemoved(
            TopicViewModel view,
            ReferenceSourceMappings sourceMappings,
            Consumer<ReferenceTopic> toRemove);

    /**
     * Called from the remote server component when a remote view is replaced.
     *
     * @param toRemove action to do for each reference topic that needs removing.
     */
    void onRemoteTopicViewReplaced(
            TopicViewModel oldView,
            TopicViewModel newView,
            Consumer<ReferenceTopic> toRemove,
            ReferenceSourceMappings sourceMappings,
            TopicViewContextFactory contextFactory);

    /**
     * Called from the remote server component when a remote view is inserted
     * into the remote topic with its sources.
     *
     * @param view           the new view.
     * @param contextFactory the factory for the view context.
     */
    void onRemoteTopicViewInserted(TopicViewModel view, TopicViewContextFactory contextFactory);

    /**
     * Re-evaluates the remote topics selected by the view for additions.
     *
     * @param view the view to reevaluate.
     */
    void reevaluateRemoteTopicViewForAdds(TopicViewModel view);

    /**
     * Find a remote topic known in this context by path.
     *
     * @param serverName the remote server name.
     * @param path       the remote topic path.
     * @return the topic if present, otherwise {@code null}.
     */
    RemoteTopic getRemoteTopic(String serverName, String path);

    /**
     * Find a remote topic known in this context by server and topic Id.
     *
     * @param serverName the remote server name.
     * @param topicId    the topic Id.
     * @return the topic if present, otherwise {@code null}.
     */
    RemoteTopic getRemoteTopic(String serverName, int topicId);
}
