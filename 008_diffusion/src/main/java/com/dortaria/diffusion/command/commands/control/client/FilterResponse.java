package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * Response object for a filter send request.
 */
@Immutable
public class FilterResponse {
    /**
     * Built through the public constructors, exactly one of response and errorReason is null
     * (unless the caller passes null for the other). A null errorReason marks success.
     */
    private final ConversationId cid;
    private final InternalSessionId sessionId;
    private final MessagingResponse response;
    private final ErrorReason errorReason;

    /**
     * Constructor for a successful request.
     *
     * @param cid
     *            context
     * @param sessionId
     *            session ID
     * @param messagingResponse
     *            response
     */
    public FilterResponse(
            ConversationId cid,
            InternalSessionId sessionId,
            MessagingResponse messagingResponse) {
        // Success form: errorReason is left null.
        this(cid, sessionId, messagingResponse, null);
    }

    /**
     * Constructor for a failed request.
     *
     * @param cid
     *            context
     * @param sessionId
     *            session ID
     * @param errorReason
     *            error reason
     */
    public FilterResponse(
            ConversationId cid,
            InternalSessionId sessionId,
            ErrorReason errorReason) {
        // Failure form: response is left null.
        this(cid, sessionId, null, errorReason);
    }

    /**
     * Full constructor.
     *
     * @param cid
     *            context
     * @param sessionId
     *            session ID
     * @param response
     *            the response
     * @param errorReason
     *            error reason code
     */
    private FilterResponse(
            ConversationId cid,
            InternalSessionId sessionId,
            MessagingResponse response,
            ErrorReason errorReason) {
        this.cid = cid;
        this.sessionId = sessionId;
        this.response = response;
        this.errorReason = errorReason;
    }

    /**
     * @return the conversation ID
     */
    public ConversationId getContext() {
        return cid;
    }

    /**
     * @return the session ID for the request
     */
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    /**
     * @return the payload of the response
     */
    public MessagingResponse getResponse() {
        return response;
    }

    /**
     * @param id the new conversation ID
     * @return A copy with only the context updated
     */
    public FilterResponse withContext(ConversationId id) {
        // Only the conversation ID changes. Session ID, response and error reason are carried over
        // unchanged.
        return new FilterResponse(id, sessionId, response, errorReason);
    }

    /**
     * @return the error reason for a failure
     */
    public ErrorReason getErrorReason() {
        return errorReason;
    }

    @Override
    public int hashCode() {
        // cid and sessionId must be non-null or this throws NullPointerException. A null response
        // or errorReason adds nothing to the hash, which agrees with equals treating two nulls as
        // equal.
        int result = cid.hashCode();
        result = 31 * result + sessionId.hashCode();
        if (response != null) {
            result = 31 * result + response.hashCode();
        }
        if (errorReason != null) {
            result = 31 * result + errorReason.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof FilterResponse)) {
            return false;
        }

        FilterResponse other = (FilterResponse) o;

        // Compares the same four fields that hashCode mixes, so equal objects get equal hashes.
        return cid.equals(other.cid) &&
                sessionId.equals(other.sessionId) &&
                equalsMessagingResponse(other) &&
                equalsErrorReason(other);
    }

    /**
     * Null-safe: two null responses are equal, and a null never equals a non-null.
     */
    private boolean equalsMessagingResponse(FilterResponse other) {
        if (response == null) {
            return other.response == null;
        } else {
            return response.equals(other.response);
        }
    }

    private boolean equalsErrorReason(FilterResponse other) {
        if (errorReason == null) {
            return other.errorReason == null;
        } else {
            return errorReason.equals(other.errorReason);
        }
    }

    @Override
    public String toString() {
        return String.format(
                "%s[%s, %s, %s, %s]",
                getClass().getSimpleName(),
                cid,
                sessionId,
                response,
                errorReason);
    }
}
