/*
 * Builds connection info for an outbound connection, declaring all capabilities and taking its
 * credentials from the given server details.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.connection.ServerDetails;

public final class OutboundConnectionInfo extends ConnectionInfo {

    public OutboundConnectionInfo(ServerDetails serverDetails) {
        setCapabilities(ConnectionCapabilities.ALL_CAPABILITIES);
        setCredentials(serverDetails.getCredentials());
    }
}
