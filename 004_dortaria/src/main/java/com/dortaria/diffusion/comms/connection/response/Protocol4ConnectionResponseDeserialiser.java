/*
 * Decodes a protocol 4 binary connection response laid out as a marker byte, a version byte, a
 * response code byte, a message length size byte, and then a zero-terminated session identity
 * string. A bad marker, an unknown code, a length size other than 4 or an unparseable identity all
 * throw DeserialisationException, while any version other than 4 returns unrecognised. The
 * response code is converted by the base class's convertResponseCode.
 */
package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.identity.SessionIdentity;
import com.dortaria.diffusion.comms.connection.identity.SessionIdentityParser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Responsible for converting a byte buffer into a Protocol 4
 * ConnectionResponse instance.
 *
 */
@Immutable
public final class Protocol4ConnectionResponseDeserialiser extends AbstractConnectionResponseDeserialiser {

    /**
     * {@inheritDoc}
     */
    @Override
    public ByteBufferDeserialiser.Deserialised<ConnectionResponse> doRead(ByteBuffer buffer)
        throws DeserialisationException {

        // Unlike the newer binary deserialiser, a wrong marker byte here throws instead of
        // returning unrecognised.
        final byte protocolByte = buffer.get();
        // 35 identifies a connection response
        if (protocolByte != 35) {

            throw new DeserialisationException(
                "Invalid protocol byte:" + protocolByte);
        }

        final byte versionOrdinal = buffer.get();
        final ProtocolVersion version =
            ProtocolVersion.fromByte(versionOrdinal);
        // The version byte is checked before the code is read, so other versions stop after two
        // bytes.
        if (version != ProtocolVersion.PROTOCOL_4_VERSION) {

            return unrecognised();
        }

        final ResponseCode responseCode = convertResponseCode(buffer.get());

        final byte messageLength = buffer.get();
        if (messageLength != 4) {
            throw new DeserialisationException(
                "Server is using unsupported message length " +
                    //CHECKSTYLE:OFF
                    "[" + messageLength + "]. " +
                    //CHECKSTYLE:ON
                    "This client can only communicate with servers that are " +
                    "configured with MessageLengthSize=" +
                    4
            );
        }

        // Look for string terminator
        for (int i = buffer.position(); i < buffer.limit(); ++i) {
            // Absolute get(i) scans ahead without moving the position, so nothing past the header
            // is consumed until a zero byte is found.
            if (buffer.get(i) == 0) {
                SessionIdentity identity = null;

                if (responseCode.isSuccess()) {
                    // The length is the terminator index minus the current position: at position 4
                    // with the zero at index 9, five bytes are copied and the position lands on
                    // the terminator.
                    final byte[] stringBytes =
                        new byte[i - buffer.position()];
                    buffer.get(stringBytes);

                    try {
                        identity = SessionIdentityParser.parse(stringBytes);
                    } catch (IllegalArgumentException ex) {
                        throw new DeserialisationException("Invalid session ID", ex);
                    }
                }

                // Consume string terminator
                buffer.get();

                // Protocol 4 carries no token, so the ping period is -1 and the recovery sequence
                // is 0.
                return success(
                    new ConnectionResponse(
                        responseCode,
                        identity,
                        null,
                        version,
                        -1L,
                        0));
            }
        }

        // This is reached when no zero byte lies between the position and the limit.
        return null;
    }

}
