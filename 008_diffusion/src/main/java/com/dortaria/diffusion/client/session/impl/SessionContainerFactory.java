package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import org.picocontainer.MutablePicoContainer;

import java.util.Map;
import java.util.function.BiFunction;

/**
 * A factory that creates sessions.
 *
 */
public interface SessionContainerFactory {

    /**
     * Create a session and connect to the server.
     *
     * @param attributes the session attributes
     * @param principal the principal to connect with
     * @param credentials the credentials to connect with
     * @param sessionProperties the session properties
     * @param requestProtocolVersion the protocol version to use
     * @param connectionType the connection type
     * @param serverUUID the server UUID
     * @param hook a bifunction invoked after the session has been
     * constructed but before it begins connecting
     *
     * @return the startup result of the {@code hook} function
     */
    public <T> T startSession(
        SessionAttributes attributes,
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        ProtocolVersion requestProtocolVersion,
        InternalConnectionType connectionType,
        String serverUUID,
        BiFunction<InternalSession, MutablePicoContainer, T> hook);

    /**
     * Create a session that is for a reverse connection.
     *
     * @param attributes the session attributes
     * @param principal the principal to connect with
     * @param credentials the credentials to connect with
     * @param sessionProperties the session properties
     * @param requestProtocolVersion the protocol version to use
     * @param connectionType the connection type
     * @param networkChannel the network channel of the reverse connection
     * @param hook a bifunction invoked after the session has been
     * constructed but before it begins connecting
     *
     * @return the startup result of the {@code hook} function
     */
    public <T> T startReverseSession(
        SessionAttributes attributes,
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        ProtocolVersion requestProtocolVersion,
        InternalConnectionType connectionType,
        NetworkChannel networkChannel,
        BiFunction<InternalSession, MutablePicoContainer, T> hook);
}
