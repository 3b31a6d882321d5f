/*
 * Performs the client side of a TCP handshake: it serialises a connection or reconnection request,
 * writes it to the network channel, then reads and checks the server's response. connect caps the
 * request's protocol version at PROTOCOL_5_VERSION, rebuilding the request when a later version is
 * asked for. The two reconnect overloads send their request unchanged, each through its own
 * serialiser. All three paths share sendRequest and processResponse. The class holds no
 * per-instance state, so FACTORY builds a fresh instance without using the server details it
 * receives.
 */
package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.api.internal.connection.InternalServerDetails;
import com.dortaria.diffusion.api.internal.connection.OutboundHandshakeFactory;
import com.dortaria.diffusion.comms.connection.AbstractOutboundHandshake;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ConnectionResult;
import com.dortaria.diffusion.comms.connection.OutboundHandshake;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequestSerialiser;
import com.dortaria.diffusion.comms.connection.request.Protocol4ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.request.Protocol4ReconnectionRequestSerialiser;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequestSerialiser;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferSerialiser;
import com.dortaria.diffusion.io.nio.NetworkChannel;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * {@link OutboundHandshake} implementation used by the TCP client.
 *
 */
@Immutable
public final class TCPClientOutboundHandshake extends AbstractOutboundHandshake {
    /**
     * Factory for outbound handshakes.
     *
     */
    public static final OutboundHandshakeFactory FACTORY = new OutboundHandshakeFactory() {
        @Override
        public OutboundHandshake create(InternalServerDetails serverDetails) {
            return new TCPClientOutboundHandshake();
        }
    };

    /**
     * The serialisers are static and shared by all instances; one exists per request type, picked
     * by which connect or reconnect method is called.
     */
    private static final ByteBufferSerialiser<ConnectionRequest> CONNECTION_SERIALISER = new ConnectionRequestSerialiser();
    private static final ByteBufferSerialiser<Protocol4ReconnectionRequest> PROTOCOL4_RECONNECTION_SERIALISER = new Protocol4ReconnectionRequestSerialiser();
    private static final ByteBufferSerialiser<ReconnectionRequest> PROTOCOL5_RECONNECTION_SERIALISER = new ReconnectionRequestSerialiser();

    TCPClientOutboundHandshake() {
        // nothing to do here.
    }

    @Override
    public ConnectionResult connect(NetworkChannel channel, ConnectionRequest request, MessageToClientParser messagseParser, ByteBuffer initialBuffer) throws IOException {
        ConnectionRequest modifiedRequest;
        // A request for a version later than 5 is copied field by field into a new request at
        // version 5, with the final constructor argument set to 0 instead of being taken from the
        // original; requests at version 5 or earlier are sent as given.
        if (request.getProtocolVersion().isLaterThan(ProtocolVersion.PROTOCOL_5_VERSION)) {
            modifiedRequest =
                new ConnectionRequest(
                    ProtocolVersion.PROTOCOL_5_VERSION,
                    request.getConnectionType(),
                    request.getCapabilities(),
                    request.getPrincipal(),
                    request.getCredentials(),
                    request.getInitialSubscriptions(),
                    0);
        }
        else {
            modifiedRequest = request;
        }

        // The whole request is written before any response is read, so the response read in
        // processResponse always follows this write.
        sendRequest(channel, CONNECTION_SERIALISER, modifiedRequest);
        return processResponse(channel, initialBuffer);
    }

    @Override
    public ConnectionResult reconnect(NetworkChannel channel, Protocol4ReconnectionRequest request, MessageToClientParser messagseParser, ByteBuffer initialBuffer) throws IOException {
        sendRequest(channel, PROTOCOL4_RECONNECTION_SERIALISER, request);
        return processResponse(channel, initialBuffer);
    }

    @Override
    public ConnectionResult reconnect(NetworkChannel channel, ReconnectionRequest request, MessageToClientParser messagseParser, ByteBuffer initialBuffer) throws IOException {
        sendRequest(channel, PROTOCOL5_RECONNECTION_SERIALISER, request);
        return processResponse(channel, initialBuffer);
    }

    private static <T> void sendRequest(ByteSink channel, ByteBufferSerialiser<T> serialiser, T request) throws IOException {
        // Each request is serialised into a fresh 2048-byte heap buffer; when write returns false
        // the request did not fit, and ConnectionException is thrown before anything reaches the
        // channel.
        ByteBuffer buffer = ByteBuffer.allocate(2048);
        if (!serialiser.write(buffer, request)) {
            throw new ConnectionException("Connection request too long: " + request);
        }

        // Flipping switches the buffer from filling to draining, so the channel sees only the
        // bytes from 0 up to the end of the serialised request.
        buffer.flip();

        channel.write(buffer);
    }

    private ConnectionResult processResponse(NetworkChannel channel, ByteBuffer initialBuffer) throws IOException {
        ByteBuffer buffer = initialBuffer;
        // A limit of 0 leaves the caller's initial buffer with no readable bytes before the
        // response is read through it.
        buffer.limit(0);
        ConnectionResponse response = readConnectionResponse(channel, buffer);
        // The ConnectionResult is built only after checkSuccess returns for the response code, and
        // it is created with a null second argument.
        response.getCode().checkSuccess();

        return ConnectionResult.createConnectionResult(response, null);
    }
}
