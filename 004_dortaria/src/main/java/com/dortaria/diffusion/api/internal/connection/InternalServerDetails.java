/*
 * Adds to ServerDetails a path, a session transport and createHandshake, which returns an
 * OutboundHandshake for these details.
 */
package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.api.connection.ServerDetails;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.comms.connection.OutboundHandshake;

public interface InternalServerDetails extends ServerDetails {
    /**
     * Get the path.
     *
     * @return the path
     */
    String getPath();

    OutboundHandshake createHandshake();

    SessionAttributes.Transport getTransport();
}
