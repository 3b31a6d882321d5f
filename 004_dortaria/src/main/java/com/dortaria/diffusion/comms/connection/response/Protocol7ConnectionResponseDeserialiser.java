/*
 * Decodes a protocol 7 connection response from a byte buffer. doRead checks a leading '#' marker
 * and that the version is exactly 7, then reads a response code. For success codes it reads, in
 * this order, a session identity from two longs, a session token and a system ping period. Other
 * codes yield a response with null identity and token and a ping period of -1. Results are wrapped
 * through the inherited success, unrecognised and insufficientData helpers.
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

/**
 * Provides protocol 7 {@link ConnectionResponse} deserialisation.
 *
 */
public final class Protocol7ConnectionResponseDeserialiser extends AbstractConnectionResponseDeserialiser {

    private final ByteBufferDeserialiser<SessionToken> tokenDeserialiser = new SessionTokenByteBufferDeserialiser();

    @Override
    public ByteBufferDeserialiser.Deserialised<ConnectionResponse> doRead(
        ByteBuffer source)
            throws DeserialisationException {

        final byte protocol = source.get();
        if (protocol != '#') {
            return unrecognised();
        }
        final byte versionByte = source.get();
        final ProtocolVersion version = ProtocolVersion.fromByte(versionByte);
        // Earlier versions are left unrecognised, while any version after 7 is an error, so only
        // version 7 reaches the response code.
        if (version.isEarlierThan(ProtocolVersion.PROTOCOL_7_VERSION)) {
            return unrecognised();
        }
        if (version.isLaterThan(ProtocolVersion.PROTOCOL_7_VERSION)) {
            throw new DeserialisationException("Unsupported version: " + versionByte);
        }

        final ResponseCode responseCode = convertResponseCode(source.get());

        if (responseCode.isSuccess()) {
            final SessionIdentity identity =
                SessionIdentityParser.forSessionId(new SessionIdImpl(source.getLong(), source.getLong()));
            final ByteBufferDeserialiser.Deserialised<SessionToken> deserialisedSessionToken =
                tokenDeserialiser.read(source);
            // If the token is incomplete, the response is reported as insufficient data before the
            // ping period is read.
            if (deserialisedSessionToken.getResult() == ByteBufferDeserialiser.Deserialised.Result.INSUFFICIENT_DATA) {
                return insufficientData();
            }

            // The ping period follows the token and is the field this layout adds over the
            // protocol 5 one, which records -1 instead.
            final long systemPingPeriod = source.getLong();

            return success(new ConnectionResponseImpl(
                    responseCode,
                    identity,
                    deserialisedSessionToken.getValue(),
                    version,
                    systemPingPeriod
                )
            );
        }

        return success(new ConnectionResponseImpl(responseCode, null, null, version, -1L));
    }

}
