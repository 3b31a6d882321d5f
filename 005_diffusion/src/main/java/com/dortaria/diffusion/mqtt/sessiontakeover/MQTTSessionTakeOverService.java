/*
 * Handles a take-over notification from a peer by running the local take-over for the session it
 * describes. It replies with the ids of local sessions that could not be taken over, sending the
 * reply once, after the local handler returns.
 */
package com.dortaria.diffusion.mqtt.sessiontakeover;

import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.mqtt.MQTTSessionNotification;
import com.dortaria.diffusion.session.mqtt.MQTTSessionTakeOverResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Handle session take over commands from peers
 *
 */
public final class MQTTSessionTakeOverService
    implements CommandService<MQTTSessionNotification, MQTTSessionTakeOverResult, Object> {

    private final MQTTSessionTakeOver localTakeOver;

    /**
     * @param localTakeOver mqtt session take over handler for local sessions from peers
     */
    public MQTTSessionTakeOverService(MQTTSessionTakeOver localTakeOver) {
        this.localTakeOver = localTakeOver;
    }

    @Override
    public void onRequest(
        Object session,
        MQTTSessionNotification command,
        ServiceCallback<MQTTSessionTakeOverResult> callback) {

        // Filled through results::add. The response is built as soon as the call returns, so it
        // holds only the ids reported during that call.
        final List<InternalSessionId> results = new ArrayList<>();

        localTakeOver.onNewMQTTSession(
            command.getSessionId(),
            command.getClientId(),
            command.getPrincipal(),
            results::add);

        callback.respond(new MQTTSessionTakeOverResult(results));
    }
}
