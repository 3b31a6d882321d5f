package com.dortaria.diffusion.comms.connection.identity;

import com.dortaria.diffusion.session.impl.InternalSessionId;

/**
 * <p>
 * A unique, human-readable identity for any Diffusion client session.
 * </p>
 *
 */
public interface SessionIdentity {

    /**
     * <p>
     * Convert the identity to a {@link InternalSessionId} object. Obviously the underlying object held by the
     * instance must itself by a {@link InternalSessionId} object.
     * </p>
     *
     * @return SessionId
     * @throws UnsupportedOperationException if the underlying object isn't
     * a SessionId.
     */
    InternalSessionId toSessionId() throws UnsupportedOperationException;

    /**
     * {@inheritDoc}
     */
    @Override
    String toString();
}
