/*
 * Handles a request to create an update stream for a topic path and set its first value in one
 * command. The request's path, topic type, value and constraint are passed, together with the
 * caller's callback, to a conditional updater. The updater receives the callback itself, so the
 * response comes back through it rather than being returned here.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topics.update.conditional.ConditionalUpdater;

/**
 * Create update stream and set, implementation.
 *
 */
public final class CreateUpdateStreamAndSetService
    extends AbstractCommandService<
        CreateUpdateStreamAndSetRequest,
        CreateUpdateStreamResponse,
        SessionDescription> {

    /**
     * Updater supplied at construction; every request handled by this service is passed to it.
     */
    private final ConditionalUpdater updater;

    /**
     * Constructor.
     *
     * @param updater conditional updater
     */
    public CreateUpdateStreamAndSetService(ConditionalUpdater updater) {
        this.updater = updater;
    }

    @Override
    protected void safeOnRequest(
        SessionDescription session,
        CreateUpdateStreamAndSetRequest request,
        CommandService.ServiceCallback<CreateUpdateStreamResponse> callback) {
        String path = request.getPath();
        updater.createUpdateStreamAndSet(
            path,
            request.getTopicType(),
            request.getValue(),
            request.getConstraint(),
            callback);
    }
}
