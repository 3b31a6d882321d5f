package com.dortaria.diffusion.command;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * Header (command quad) for commands.
 */
@Immutable
public final class CommandHeader {

    /**
     * Mode.
     */
    public enum Mode {

        /**
         * Error.
         */
        ERROR,

        /**
         * Request.
         */
        REQUEST,

        /**
         * Response.
         */
        RESPONSE

    }

    /**
     * Service ID.
     */
    private final int serviceID;

    /**
     * Mode.
     */
    private final Mode mode;

    /**
     * Conversation ID.
     */
    private final ConversationId cid;

    /**
     * Create request header.
     *
     * @param serviceID Service ID.
     * @param cid Converation ID.
     *
     * @return new request header.
     */
    public static CommandHeader createRequestHeader(
            int serviceID, ConversationId cid) {
        // Only request headers are created directly; response and error headers are derived from a
        // request so they keep its service ID and conversation ID.
        return new CommandHeader(Mode.REQUEST, serviceID, cid);
    }

    /**
     * Constructor.
     *
     * @param mode Mode.
     * @param serviceID Service ID.
     * @param cid Conversation ID.
     */
    CommandHeader(Mode mode, int serviceID, ConversationId cid) {
        this.mode = mode;
        this.serviceID = serviceID;
        this.cid = cid;
    }

    /**
     * @return the service ID
     */
    public int getServiceID() {
        return serviceID;
    }

    /**
     * @return the mode
     */
    public Mode getMode() {
        return mode;
    }

    /**
     * @return the conversation ID
     */
    public ConversationId getConversationID() {
        return cid;
    }

    /**
     * @return a new response header to match the current request, or
     * a {@code IllegalStateException} will be thrown.
     */
    public CommandHeader createResponseHeader() {
        // Only a REQUEST header can answer with a response; calling this on a RESPONSE or ERROR
        // header throws IllegalStateException.
        switch (mode) {
        case REQUEST:
            return new CommandHeader(Mode.RESPONSE, serviceID, cid);
        default:
            throw new IllegalStateException(
                    "Can't create a response header from " + mode);
        }
    }

    /**
     * @return a new error header to match the current request, or
     * a {@code IllegalStateException} will be thrown.
     */
    public CommandHeader createErrorHeader() {
        // As for responses, only a REQUEST header can produce an error header.
        switch (mode) {
        case REQUEST:
            return new CommandHeader(Mode.ERROR, serviceID, cid);
        default:
            throw new IllegalStateException(
                    "Can't create an error header from " + mode);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The conversation ID must be non-null, since both hashCode and equals dereference it.
        result = prime * result + cid.hashCode();
        result = prime * result + mode.hashCode();
        result = prime * result + serviceID;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        } else {
            CommandHeader other = (CommandHeader) o;
            // Comparing modes by identity is sound because enum constants are singletons.
            return mode == other.mode
                    && serviceID == other.serviceID
                    && cid.equals(other.cid);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return String.format("service %d %s cid=%s", serviceID, mode, cid);
    }

}
