package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.sender.PeerSession;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.ConversationSet;

/**
 * The internal view of a client.
 *
 */
public interface InternalSession
    extends PeerSession {

    /**
     * @return the session ID.
     */
    SessionId getSessionId();

    /**
     * @return the URL of the server.
     */
    String getServerURL();

    /**
     * @return the protocol version of the connection
     */
    ProtocolVersion getProtocolVersion();

    /**
     * @return the principal with which the session is associated.
     */
    String getPrincipal();

    /**
     * Associates the session with a principal.
     *
     * @param principal
     *            the principal
     */
    void setPrincipal(String principal);

    /**
     * @return the {@link Session.State} of this session.
     */
    Session.State getState();

    /**
     * @throws SessionClosedException
     *             if the session has been closed.
     */
    void checkNotClosed() throws SessionClosedException;

    /**
     * Initiate connection to a Diffusion server.
     */
    void connect();

    /**
     * Initiate resumption of communication with a Diffusion server.
     *
     * @return {@code true} if communication resumed.
     */
    boolean start();

    /**
     * Request closure of the session.
     *
     * @return {@code true} if closure was requested.
     */
    boolean close();

    /**
     * Adds a session listener.
     *
     * @param listener
     *            the listener
     */
    void addListener(InternalSessionListener listener);

    /**
     * Removes a session listener.
     *
     * @param listener
     *            the listener to remove
     */
    void removeListener(InternalSessionListener listener);

    /**
     * Sets the error handler for this session.
     *
     * @param handler
     *            the error handler
     */
    void setErrorHandler(InternalErrorHandler handler);

    /**
     * Gets the error handler for this session.
     *
     * @return the error handler.
     */
    InternalErrorHandler getErrorHandler();

    /**
     * @return the service locator for this session.
     */
    @Override
    ServiceLocator getServiceLocator();

    /**
     * @return the set of conversations for this session.
     */
    @Override
    ConversationSet getConversations();

    /**
     * @return the routing capability of this session.
     */
    TopicRouting getTopicRouting();

    /**
     * Indicates a system ping has been received.
     */
    void onSystemPing();

    /**
     * A low-level error handler.
     */
    public interface InternalErrorHandler {
        /**
         * An error has occurred.
         *
         * @param error
         *            a description of the error
         */
        void notifyError(Session.SessionError error);
    }

    /**
     * A listener for session events.
     */
    public interface InternalSessionListener {

        /**
         * A session event has occurred.
         *
         * @param session
         *            the session on which the event occurred
         * @param oldState
         *            the state before the event
         * @param newState
         *            the state after the event
         */
        void onSessionEvent(InternalSession session, Session.State oldState, Session.State newState);
    }
}
