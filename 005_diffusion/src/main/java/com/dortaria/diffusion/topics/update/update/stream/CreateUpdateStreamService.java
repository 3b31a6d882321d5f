/*
 * Handles a request to create an update stream for a topic path without giving it a value. Path,
 * topic type and constraint are read from the request and passed, with the callback, to the
 * conditional updater's createUpdateStream. Unlike the create-and-set service, no value is passed
 * on. The callback is handed over, so the reply comes through the updater and not from this
 * method.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdater;

/**
 * Create update stream without set implementation.
 *
 */
public final class CreateUpdateStreamService
    extends AbstractCommandService<
        CreateUpdateStreamRequest,
        CreateUpdateStreamResponse,
        SessionDescription> {

    private final ConditionalUpdater conditionalUpdater;

    /**
     * Constructor.
     *
     * @param conditionalUpdater conditional updater implementation
     */
    public CreateUpdateStreamService(ConditionalUpdater conditionalUpdater) {
        this.conditionalUpdater = conditionalUpdater;
    }

    @Override
    protected void safeOnRequest(
        SessionDescription session,
        CreateUpdateStreamRequest request,
        CommandService.ServiceCallback<CreateUpdateStreamResponse> callback) {
        String path = request.getPath();
        conditionalUpdater.createUpdateStream(
            path,
            request.getTopicType(),
            request.getConstraint(),
            callback);
    }
}
