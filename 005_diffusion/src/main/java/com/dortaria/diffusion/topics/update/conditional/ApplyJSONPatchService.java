package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;

/**
 * Implementation of {@link CommandService} that receives commands to apply patches to topics.
 *
 * This service supports JSON topics only.
 *
 */
public final class ApplyJSONPatchService extends AbstractCommandService<ApplyJSONPatchRequest, Integer, SessionDescription> {
    private final ConditionalUpdater updater;

    /**
     * Constructor.
     *
     * @param updater The conditional topic updater.
     */
    public ApplyJSONPatchService(ConditionalUpdater updater) {
        this.updater = updater;
    }

    @Override
    protected void safeOnRequest(
        SessionDescription session,
        ApplyJSONPatchRequest command,
        CommandService.ServiceCallback<Integer> callback
    ) {
        // The updater reports every outcome through the callback. A missing topic, a non-JSON
        // topic, an invalid patch or an unsatisfied constraint fails it. Success responds with -1.
        updater.applyJsonPatch(command.getPath(), command.getPatch(), command.getConstraint(), callback);
    }
}
