package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;

/**
 * A collection for hold session counts.
 */
public interface SessionCounts {

    /**
     * Called on opening of a new session.
     *
     * @param connectionType connectionType.
     */
    public void addClient(InternalConnectionType connectionType);

    /**
     * Called on closing of a session.
     *
     * @param connectionType connectionType
     */
    public void removeClient(InternalConnectionType connectionType);

    /**
     * @return <code>true</code> if a remote server is connected.
     */
    public boolean hasRemoteServerSession();

}
