/*
 * Applies a delta to the value held by an existing update stream, which is identified by the
 * stream id in the request. The topic services call yields a future, and its result is mapped to
 * null so that the callback, typed Void, sees only success or failure.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topic.TopicServices;

/**
 * Apply a delta to an update stream value server command service.
 *
 */
public final class StreamApplyDeltaService
    extends AbstractCommandService<UpdateStreamRequest, Void, SessionDescription> {

    private final TopicServices topicServices;

    /**
     * Constructor.
     *
     * @param topicServices        provides fast access to topic operations
     */
    public StreamApplyDeltaService(
        TopicServices topicServices) {
        this.topicServices = topicServices;
    }

    @Override
    protected void safeOnRequest(
        SessionDescription session,
        UpdateStreamRequest request,
        CommandService.ServiceCallback<Void> callback) {
        // thenApply runs only on normal completion. A failed future stays failed, so its error
        // still reaches the callback.
        callback.bind(
            topicServices.streamApplyDelta(
                request.getStreamId(),
                request.getUpdate()).thenApply(x -> null));
    }
}
