package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import org.picocontainer.Startable;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Service facing interface to the topic view store.
 *
 */
public interface TopicViewServices extends Startable {

    /**
     * Create a topic view from the session description provided.
     *
     * @param sessionDescription the session
     * @param name the name of the topic view
     * @param definition the definition of the topic view
     *
     * @return a future completing with the result of the creation
     */
    CompletableFuture<CreateTopicViewResult> createTopicView(
        SessionDescription sessionDescription,
        String name,
        String definition);

    /**
     * Get the topic views.
     *
     * @return the list of topic views that are defined
     */
    List<TopicViewModel> getTopicViews();

    /**
     * The topic view matching the name.
     *
     * @param name the topic view name
     * @return the topic view matching the name
     */
    TopicViewModel getTopicView(String name);

    /**
     * Removes the {@link TopicViewModel} if one exists with the specified name.
     *
     * @param sessionDescription the details of the session requesting the removal
     * @param name the name of the view to remove
     * @return a future completing when the removal has been processed
     */
    CompletableFuture<Void> removeTopicView(SessionDescription sessionDescription, String name);

    /**
     * Reevaluates a given topic against a topic view.
     *
     * @param topic the topic
     * @param topicViewName the name of the topic view
     * @param oldValue the old value
     * @return {@code true} if the request has been processed
     */
    boolean tryReevaluateTopicAgainstTopicView(ReferenceSource topic, String topicViewName, IBytes oldValue);

    /**
     * Reevaluate the topic view for added paths.
     *
     * @param viewName the topic view's name
     * @return {@code true} if the view need not be re-evaluated again
     */
    boolean tryReevaluateTopicViewForAdds(String viewName);
}
