package com.dortaria.diffusion.mqtt.sessiontakeover;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.function.Consumer;

/**
 * Detect, drop, and notify clients of duplicate MQTT sessions
 *
 */
public interface MQTTSessionTakeOver {

    /**
     * Locate, terminate, and notify an MQTT sessions on a new session establishment
     *
     * @param sessionId session id of the new session
     * @param clientId client id of the new session
     * @param principal string representation of the principal name of the new session
     * @param onTakeOverNotPermitted for each offending session with the same client id and different principal name
     *  a notification will be sent
     */
    void onNewMQTTSession(
        InternalSessionId sessionId,
        String clientId,
        String principal,
        Consumer<InternalSessionId> onTakeOverNotPermitted
    );
}
