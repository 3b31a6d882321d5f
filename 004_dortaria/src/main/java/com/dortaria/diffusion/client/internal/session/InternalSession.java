package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.sender.PeerSession;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Map;

/**
 * Represents an internal connection to a remote Diffusion peer.
 *
 */
public interface InternalSession extends PeerSession {

    /**
     * @return the unique session identifier
     */
    InternalSessionId getSessionId();

    /**
     * @return the protocol the session is using
     */
    ProtocolVersion getProtocolVersion();

    /**
     * @return the principal or <code>null</code> if not authenticated
     */
    String getPrincipal();

    /**
     * Set the principal.
     *
     * @param principal
     *            the authenticated principal
     */
    void setPrincipal(String principal);

    /**
     * @return the current {@link Session.State} of the session
     */
    Session.State getState();

    /**
     * Throw a {@link SessionClosedException} if the session's
     * {@link Session.State} is a {@link Session.State#isClosed() closed} one.
     *
     * @throws SessionClosedException
     *             if the session's {@link Session.State} is a
     *             {@link Session.State#isClosed() closed} one
     */
    void checkNotClosed() throws SessionClosedException;

    /**
     * Initiates a connection with a remote Diffusion peer.
     *
     * @param protocolVersion
     *            the protocol version to use
     * @param connectionType
     *            the type of the connection
     * @param principal
     *            the principal
     * @param credentials
     *            the {@link Credentials} to use for authentication
     * @param sessionProperties
     *            the proposed session properties
     */
    void connect(
        ProtocolVersion protocolVersion,
        InternalConnectionType connectionType,
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties);

    /**
     * Initiates a connection with a remote Diffusion peer over a channel
     * that the peer opened.
     *
     * @param networkChannel
     *            the channel to use
     * @param protocolVersion
     *            the protocol version to use
     * @param connectionType
     *            the type of the connection
     * @param principal
     *            the principal
     * @param credentials
     *            the {@link Credentials} to use for authentication
     * @param sessionProperties
     *            the proposed session properties
     */
    void connectReverse(
        NetworkChannel networkChannel,
        ProtocolVersion protocolVersion,
        InternalConnectionType connectionType,
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties);

    /**
     * @return the session properties proposed when the session connected
     */
    Map<String, String> getProposedSessionProperties();

    /**
     * Initiates a graceful close of the session.
     *
     * @return <code>true</code> iff the state changes as a result of this call
     */
    boolean close();

    /**
     * Add a listener of changes (if any) to the state.
     *
     * @param l the listener
     */
    void addListener(InternalSessionListener l);

    /**
     * Remove a listener of changes (if any) to the state.
     *
     * @param l the listener
     */
    void removeListener(InternalSessionListener l);

    /**
     * Set the error handler.
     *
     * @param h the error handler
     */
    void setErrorHandler(InternalErrorHandler h);

    /**
     * @return the error handler
     * @throws IllegalStateException if the error handler has not been set
     */
    InternalErrorHandler getErrorHandler();

    /**
     * @return the {@link ServiceLocator}
     */
    @Override
    ServiceLocator getServiceLocator();

    /**
     * @return the outstanding conversations
     */
    @Override
    ConversationSet getConversations();

    /**
     * Indicates a system ping has been received.
     */
    void onSystemPing();

    /**
     * Supports listeners of changes in the session.
     *
     */
    public interface InternalSessionListener {

        /**
         * Called when a session event occurs.
         *
         * @param session
         *          the session where the event occurred
         * @param oldState
         *            the previous state
         * @param newState
         *            the new state
         */
        public void onSessionEvent(InternalSession session, Session.State oldState, Session.State newState);
    }

    /**
     * An error handler.
     *
     */
    public interface InternalErrorHandler {

        /**
         * Handle an error.
         *
         * @param error
         *            the error
         */
        public void notifyError(Session.SessionError error);
    }
}
