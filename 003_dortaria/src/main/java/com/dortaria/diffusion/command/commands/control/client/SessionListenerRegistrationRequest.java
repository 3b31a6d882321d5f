package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.details.SessionDetails.DetailType;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.serialisation.Option;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A request to register a session details listener, with the session details
 * it requires, or to deregister it, with no session details.
 */
@Immutable
public final class SessionListenerRegistrationRequest {

    /**
     * The session details of a deregistration request.
     */
    public static final Option<Set<DetailType>> NONE_SESSION_DETAILS =
        new Option.None<Set<DetailType>>();

    private final Option<Set<DetailType>> sessionDetails;
    private final ConversationId conversationID;

    /**
     * Constructor.
     *
     * @param sessionDetails the required session details, none to deregister
     * @param conversationID the conversation ID of the listener
     */
    public SessionListenerRegistrationRequest(
        Option<Set<DetailType>> sessionDetails,
        ConversationId conversationID) {
        this.sessionDetails = sessionDetails;
        this.conversationID = conversationID;
    }

    /**
     * Create a registration request.
     *
     * @param requiredDetails the session details the listener requires
     * @param cid the conversation ID of the listener
     * @return the request
     */
    public static SessionListenerRegistrationRequest createRegistrationRequest(
        Set<DetailType> requiredDetails,
        ConversationId cid) {
        return new SessionListenerRegistrationRequest(
            new Option.Some<Set<DetailType>>(requiredDetails), cid);
    }

    /**
     * Create a deregistration request.
     *
     * @param cid the conversation ID of the listener
     * @return the request
     */
    public static SessionListenerRegistrationRequest createDeregistrationRequest(
        ConversationId cid) {
        return new SessionListenerRegistrationRequest(NONE_SESSION_DETAILS, cid);
    }

    public Option<Set<DetailType>> getSessionDetails() {
        return sessionDetails;
    }

    public ConversationId getConversationID() {
        return conversationID;
    }

    @Override
    public String toString() {
        return "SessionListenerRegistrationRequest [" + sessionDetails + ", " + conversationID + "]";
    }
}
