package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clients.token.impl.SessionTokenByteBufferDeserialiser;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Responsible for converting a byte buffer into a ConnectionResponse
 * instance.
 *
 */
@Immutable
public final class ConnectionResponseDeserialiser extends AbstractConnectionResponseDeserialiser {

    private final ByteBufferDeserialiser<SessionToken> tokenDeserialiser;

    public ConnectionResponseDeserialiser() {
        tokenDeserialiser = new SessionTokenByteBufferDeserialiser();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ByteBufferDeserialiser.Deserialised<ConnectionResponse> doRead(ByteBuffer buffer)
        throws DeserialisationException {

        final byte protocolByte = buffer.get();
        // 35 identifies a connection response
        if (protocolByte != 35) {
            return unrecognised();
        }

        final byte versionOrdinal = buffer.get();
        final ProtocolVersion version =
            ProtocolVersion.fromByte(versionOrdinal);

        // Only protocols 5 up to the current version are read here; anything else is reported
        // unrecognised rather than as an error.
        if (version.isEarlierThan(ProtocolVersion.PROTOCOL_5_VERSION)
                || version.isLaterThan(ProtocolVersion.CURRENT_VERSION)) {
            return unrecognised();
        }

        final ResponseCode responseCode = convertResponseCode(buffer.get());

        // Fields after the code exist only for success codes and must be read in this order:
        // session id as two longs, token, ping period, recovery sequence or maximum message size.
        if (responseCode.isSuccess()) {
            final SessionIdImpl sessionId = new SessionIdImpl(buffer.getLong(), buffer.getLong());

            final ByteBufferDeserialiser.Deserialised<SessionToken> deserialisedSessionToken =
                tokenDeserialiser.read(buffer);

            // An incomplete token stops the read without building a response.
            if (deserialisedSessionToken.getResult() ==
                ByteBufferDeserialiser.Deserialised.Result.INSUFFICIENT_DATA) {
                return insufficientData();
            }

            // Protocol 5 doesn't contain a system ping period value
            // for client to use for system ping period
            long systemPingPeriod = -1;
            // Later than 6 matches the factory rule of carrying the ping period from protocol 7
            // on.
            if (version.isLaterThan(ProtocolVersion.PROTOCOL_6_VERSION)) {
                systemPingPeriod = buffer.getLong();
            }

            int recoverySequence = 0;
            // The recovery sequence is only on the wire for RECONNECTED at versions later than 7,
            // which is also when getRecoverySequence returns it.
            int maximumMessageSize = -1;
            if (version.isLaterThan(ProtocolVersion.PROTOCOL_7_VERSION) && responseCode == ResponseCode.RECONNECTED) {
                recoverySequence = buffer.getInt();
            }
            // Other successes carry the maximum message size from protocol 17 on.
            else if (version.isAtLeast(ProtocolVersion.PROTOCOL_17_VERSION)) {
                maximumMessageSize = buffer.getInt();
            }

            return success(
                new ConnectionResponse(
                    responseCode,
                    sessionId,
                    deserialisedSessionToken.getValue(),
                    version,
                    systemPingPeriod,
                    recoverySequence,
                    maximumMessageSize));
        }

        // Failure codes carry nothing after the code byte.
        return success(
            new ConnectionResponse(responseCode, null, null, version, -1L, 0, -1));
    }
}
