/*
 * Handles a create-topic-view command by taking the name and specification out of the request and
 * passing them, with the requesting session, to the shared TopicViewServices. Whatever that call
 * returns is bound to the caller's callback.
 */
package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecification;

/**
* Service for creating a new topic view.
*
*/
public final class CreateTopicViewService
        implements
            CommandService<NamedTopicViewSpecification, CreateTopicViewResult, SessionDescription> {

    /**
     * The only state, set once in the constructor and used unchanged for every request.
     */
    private final TopicViewServices topicViewServices;

    /**
     * Constructor.
     *
     * @param topicViewServices The specification manager service
     */
    public CreateTopicViewService(TopicViewServices topicViewServices) {
        this.topicViewServices = topicViewServices;
    }

    @Override
    public void onRequest(
            SessionDescription session,
            NamedTopicViewSpecification namedView,
            ServiceCallback<CreateTopicViewResult> callback) {

        // The callback is bound to the value createTopicView returns instead of being given a
        // finished response here. The session is passed through as received.
        callback.bind(topicViewServices.createTopicView(session, namedView.getName(), namedView.getSpecification()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
