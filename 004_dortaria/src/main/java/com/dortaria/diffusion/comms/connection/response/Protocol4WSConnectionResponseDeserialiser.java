package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.identity.SessionIdentity;
import com.dortaria.diffusion.comms.connection.identity.SessionIdentityParser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Protocol 4 WebSocket response deserialiser.
 *
 */
@Immutable
public final class Protocol4WSConnectionResponseDeserialiser
    extends AbstractConnectionResponseDeserialiser {

    /**
     * {@inheritDoc}
     */
    @Override
    public ByteBufferDeserialiser.Deserialised<ConnectionResponse> doRead(ByteBuffer buffer)
        throws DeserialisationException {

        // Read protocol version
        final ProtocolVersion version =
            ProtocolVersion.fromByte(readASCIIDigit(buffer));

        // Only protocol 4 is handled; any other version is left unrecognised.
        if (version != ProtocolVersion.PROTOCOL_4_VERSION) {

            return unrecognised();
        }

        consumeFieldSeparator(buffer);

        // Read response code
        byte responseCodeByte = (byte) (readASCIIDigit(buffer) * 100);
        // Three ASCII digits form the decimal code, e.g. "105" gives 100 + 0 + 5 = 105,
        // RECONNECTED. This is the form putValueASCII writes.
        responseCodeByte += (byte) (readASCIIDigit(buffer) * 10);
        responseCodeByte += (byte) (readASCIIDigit(buffer));

        final ResponseCode responseCode = convertResponseCode(responseCodeByte);

        SessionIdentity identity = null;
        // Only success codes are followed by a separator and a session id. The id runs to the end
        // of the buffer with no terminator.
        if (responseCode.isSuccess()) {
            consumeFieldSeparator(buffer);

            final byte[] stringBytes = new byte[buffer.remaining()];
            buffer.get(stringBytes);

            try {
                identity = SessionIdentityParser.parse(stringBytes);
            } catch (IllegalArgumentException ex) {
                throw new DeserialisationException("Invalid session ID", ex);
            }
        }

        return success(
            new ConnectionResponse(
                responseCode,
                identity,
                null,
                version,
                -1L,
                0));
    }

    /**
     * Consume the ASCII field separator.
     *
     * @param buffer The buffer from which to consume
     *
     * @throws DeserialisationException if the separator is not the next byte
     */
    private static void consumeFieldSeparator(final ByteBuffer buffer)
        throws DeserialisationException {

        // Exactly one separator byte is expected between fields.
        if (buffer.get() != 2) {

            throw new DeserialisationException("Expected field separator");
        }
    }

    /**
     * Read a digit encoded as an ASCII byte.
     *
     * @param buffer The buffer to read from
     *
     * @return The digit value
     *
     * @throws DeserialisationException if the byte is not in the digit range
     */
    private static byte readASCIIDigit(final ByteBuffer buffer)
        throws DeserialisationException {

        // get() returns a signed byte, so anything below '0', including negative bytes, gives a
        // negative value and is rejected; e.g. '7' (55) - '0' (48) = 7.
        final int value = buffer.get() - '0';
        if (value < 0 || value > 9) {

            throw new DeserialisationException("Expected digit");
        }

        return (byte) value;
    }

}
