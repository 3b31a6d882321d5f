/*
 * Sets a whole new value through an existing update stream, identified by the request's stream id.
 * It calls streamSetValue on the topic services and passes the resulting future to the callback.
 * It has the same shape as the delta service; only the topic services call differs.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topic.TopicServices;

/**
 * Set topic value in an existing update stream server command service.
 *
 */
public final class StreamSetTopicService
    extends AbstractCommandService<UpdateStreamRequest, Void, SessionDescription> {

    private final TopicServices topicServices;

    /**
     * Constructor.
     *
     * @param topicServices        provides fast access to topic operations
     */
    public StreamSetTopicService(
        TopicServices topicServices) {
        this.topicServices = topicServices;
    }

    @Override
    protected void safeOnRequest(
        SessionDescription session,
        UpdateStreamRequest request,
        CommandService.ServiceCallback<Void> callback) {
        // thenApply discards whatever the set returns, leaving a Void result. On failure thenApply
        // is skipped and the failure is passed on unchanged.
        callback.bind(
            topicServices.streamSetValue(
                request.getStreamId(),
                request.getUpdate()).thenApply(x -> null));
    }
}
