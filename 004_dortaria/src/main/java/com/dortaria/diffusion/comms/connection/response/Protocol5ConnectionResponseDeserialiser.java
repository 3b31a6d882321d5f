/*
 * Decodes a connection response for protocol versions 5 and 6 from a byte buffer. doRead checks a
 * leading '#' marker and the version byte, then reads a response code. Only for success codes does
 * it go on to read a session identity built from two longs, followed by a session token. Results
 * are wrapped through the inherited success, unrecognised and insufficientData helpers. No system
 * ping period is read, so -1 is recorded in every response.
 */
package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clients.token.impl.SessionTokenByteBufferDeserialiser;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.identity.SessionIdentity;
import com.dortaria.diffusion.comms.connection.identity.SessionIdentityParser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Provides protocol 5 {@link ConnectionResponse} deserialisation.
 *
 */
@Immutable
public final class Protocol5ConnectionResponseDeserialiser extends AbstractConnectionResponseDeserialiser {

    private final ByteBufferDeserialiser<SessionToken> tokenDeserialiser = new SessionTokenByteBufferDeserialiser();

    @Override
    public ByteBufferDeserialiser.Deserialised<ConnectionResponse> doRead(
        ByteBuffer source)
            throws DeserialisationException {

        // Each get advances the buffer position, so the fields must be read in wire order: marker,
        // version, response code, then the success payload.
        final byte protocol = source.get();
        if (protocol != '#') {
            return unrecognised();
        }
        final byte versionByte = source.get();
        final ProtocolVersion version = ProtocolVersion.fromByte(versionByte);
        // Versions before 5 give an unrecognised result rather than an error.
        if (version.isEarlierThan(ProtocolVersion.PROTOCOL_5_VERSION)) {
            return unrecognised();
        }
        if (version.isLaterThan(ProtocolVersion.PROTOCOL_7_VERSION)) {
            throw new DeserialisationException("Unsupported version: " + versionByte);
        }
        // Versions after 6 up to 7 carry a ping period that this method does not read, so they are
        // reported as unrecognised rather than parsed. Versions after 7 have already thrown above.
        if (version.isLaterThan(ProtocolVersion.PROTOCOL_6_VERSION)) {
            return unrecognised();
        }

        final ResponseCode responseCode = convertResponseCode(source.get());

        if (responseCode.isSuccess()) {
            final SessionIdentity identity =
                SessionIdentityParser.forSessionId(new SessionIdImpl(source.getLong(), source.getLong()));
            final ByteBufferDeserialiser.Deserialised<SessionToken> deserialisedSessionToken =
                tokenDeserialiser.read(source);
            // An incomplete token makes the whole response insufficient data, and the identity
            // already read is discarded with it.
            if (deserialisedSessionToken.getResult() == ByteBufferDeserialiser.Deserialised.Result.INSUFFICIENT_DATA) {
                return insufficientData();
            }

            return success(new ConnectionResponseImpl(
                    responseCode, identity, deserialisedSessionToken.getValue(), version, -1L));
        }

        // Failure responses carry no identity or token, so both are null and the ping period is
        // -1.
        return success(new ConnectionResponseImpl(responseCode, null, null, version, -1L));
    }
}
