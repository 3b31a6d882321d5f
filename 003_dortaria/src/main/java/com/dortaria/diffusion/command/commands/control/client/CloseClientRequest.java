package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * {@link SessionIdRequest} for closing a client session.
 */
@Immutable
public final class CloseClientRequest extends AbstractSessionIdRequest {

    private final String reason;

    /**
     * Constructor.
     *
     * @param sessionId
     *            the {@link InternalSessionId}.
     * @param reason
     *            the reason for the close.
     */
    public CloseClientRequest(InternalSessionId sessionId, String reason) {
        super(sessionId);
        this.reason = reason;
    }

    /**
     * Get the reason for the close.
     *
     * @return the reason.
     */
    public String getReason() {
        return reason;
    }

    @Override
    public int hashCode() {
        return ((super.hashCode() * 31) + reason.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && reason.equals(((CloseClientRequest) o).reason);
    }

    @Override
    protected void appendStringDetails(StringBuilder result) {
        super.appendStringDetails(result);
        result.append(", ").append(reason);
    }
}
