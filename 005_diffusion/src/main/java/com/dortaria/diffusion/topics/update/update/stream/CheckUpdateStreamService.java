package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topic.TopicServices;

/**
 * Server command service that checks an existing update stream is valid.
 *
 */
public final class CheckUpdateStreamService
    extends AbstractCommandService<UpdateStreamId, Void, SessionDescription> {

    private final TopicServices topicServices;

    /**
     * Constructor.
     *
     * @param topicServices        provides fast access to topic operations
     */
    public CheckUpdateStreamService(
        TopicServices topicServices) {
        this.topicServices = topicServices;
    }

    @Override
    protected void safeOnRequest(
        SessionDescription session,
        UpdateStreamId request,
        CommandService.ServiceCallback<Void> callback) {
        // Binds the reply to the validity check on the stream id. The session is not consulted, so
        // the outcome depends only on the id supplied.
        callback.bind(topicServices.isUpdateStreamValid(request));
    }
}
