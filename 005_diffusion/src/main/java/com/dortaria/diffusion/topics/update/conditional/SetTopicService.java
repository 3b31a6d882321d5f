/*
 * Forwards each set-topic request's path, required topic type, value and constraint to the
 * injected conditional updater, which completes the callback.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;

/**
 * Implementation of {@link CommandService} that receives commands to set topic values.
 *
 */
public final class SetTopicService extends AbstractCommandService<SetTopicRequest, Void, SessionDescription> {

    /**
     * The service's only state, so every type check, constraint check and the update itself happen
     * in the updater.
     */
    private final ConditionalUpdater updater;

    /**
     * Constructor.
     *
     * @param updater The conditional topic updater.
     */
    public SetTopicService(ConditionalUpdater updater) {
        this.updater = updater;
    }

    @Override
    protected void safeOnRequest(
        SessionDescription session,
        SetTopicRequest request,
        CommandService.ServiceCallback<Void> callback) {
        // The callback is passed on and never completed here, so the updater alone reports success
        // or failure.
        updater.set(
            request.getPath(),
            request.getTopicType(),
            request.getValue(),
            request.getConstraint(),
            callback);
    }
}
