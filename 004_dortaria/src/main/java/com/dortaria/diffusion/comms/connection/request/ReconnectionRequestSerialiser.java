/*
 * Writes a reconnection request as a '#' byte, four single-byte header fields and the session
 * token. Unlike the connection-request serialisers, it writes no principal, credentials or
 * subscriptions, and nothing after the token.
 */
package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.clients.token.impl.SessionTokenByteBufferSerialiser;
import com.dortaria.diffusion.comms.connection.ConnectionRequestType;
import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferSerialiser;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ReconnectionRequest}.
 *
 */
@Immutable
public final class ReconnectionRequestSerialiser extends AbstractByteBufferSerialiser<ReconnectionRequest> {

    private final SessionTokenByteBufferSerialiser tokenSerialiser;

    /**
     * Create instance of {@link ReconnectionRequestSerialiser}.
     */
    public ReconnectionRequestSerialiser() {
        this.tokenSerialiser = new SessionTokenByteBufferSerialiser();
    }

    @Override
    protected void doWrite(ByteBuffer destination, ReconnectionRequest request) {
        destination.put((byte) '#');
        destination.put(request.getProtocolVersion().asByte());
        // The request type byte sits between the version and the connection type, which is the
        // position where the connection-request layout writes the connection type.
        destination.put(ConnectionRequestType.RECONNECTION_REQUEST.asByte());
        destination.put(request.getConnectionType().getByteSignature().byteValue());
        destination.put(request.getCapabilities().asByte());
        // The token is written by the token serialiser that the constructor creates once.
        tokenSerialiser.write(destination, request.getToken());
    }
}
