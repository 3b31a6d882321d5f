package com.dortaria.diffusion.clients.license;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;

/**
 * Handles checks for licence limits of maximum allowed connections.
 */
public interface ConnectionLicenseChecks {

    /**
     * Checks that it is permitted to create a new connection with the current licence.
     *
     * @param connectionType The connection type
     *
     * @return <code>true</code> if it is permitted to create a new connection
     */
    boolean verifyConnectionPermitted(InternalConnectionType connectionType);
}
