package com.dortaria.diffusion.comms.connection;

/**
 * Base class for outbound handshake implementations.
 */
public abstract class OutboundHandshakeImpl implements OutboundHandshake {
}
