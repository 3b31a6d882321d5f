/*
 * Caps the client's requested protocol version at the server's CURRENT_VERSION. A newer client is
 * downgraded to it, and an equal or earlier version is returned unchanged.
 */
package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;

/**
 * Implementation of the ProtocolNegotiator.
 *
 */
public class ProtocolNegotiatorImpl implements ProtocolNegotiator {


    @Override
    public ProtocolVersion calculateProtocol(ProtocolVersion clientProtocolVersion) {
        if (clientProtocolVersion.isLaterThan(ProtocolVersion.CURRENT_VERSION)) {
            return ProtocolVersion.CURRENT_VERSION;
        } else {
            return clientProtocolVersion;
        }
    }
}
