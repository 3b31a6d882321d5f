/*
 * Writes a connection request into a ByteBuffer as one flat byte sequence: a '#' byte, three
 * single-byte header fields, the UTF-8 principal, the credentials in one of two encodings chosen
 * by the capabilities, a byte 1 with the initial subscriptions, any data from the
 * writeAdditionalData hook, and a final zero byte. Subclasses override only the hook, so the order
 * of these fields stays fixed.
 */
package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferSerialiser;
import com.dortaria.diffusion.utils.utf8.CustomUtf8Encoder;

import java.nio.ByteBuffer;

/**
 * Abstract class for request serialisation.
 *
 * @param <T> the type of connection request to serialise.
 *
 */
abstract class AbstractConnectionRequestSerialiser<T extends Protocol4ConnectRequest>
    extends
    AbstractByteBufferSerialiser<T> {

    @Override
    protected void doWrite(ByteBuffer destination, T request) {
        destination.put((byte) '#');
        destination.put(request.getProtocolVersion().asByte());
        destination.put(request.getConnectionType().getByteSignature().byteValue());
        destination.put(request.getCapabilities().asByte());

        CustomUtf8Encoder.encodeString(request.getPrincipal(), destination);

        final Credentials credentials = request.getCredentials();
        // Unified-API clients may send any credential type, serialised by
        // Protocol4CredentialsTunnel and written as a string after a byte 2; every other client
        // takes the else branch.
        if (request.getCapabilities().isUnifiedAPI()) {
            destination.put((byte) 2);

            // Now allow for credential types
            //CHECKSTYLE:OFF
            final String credentialsAsString = Protocol4CredentialsTunnel.INSTANCE.encodeAsString(credentials);
            CustomUtf8Encoder.encodeString(credentialsAsString, destination);
        } else {
            //Only encode password credentials
            if (credentials.getType() == Credentials.Type.PLAIN_PASSWORD) {
                // Password credentials are written as their raw bytes after a byte 2, with no
                // string encoding applied.
                destination.put((byte) 2);
                destination.put(credentials.toBytes());
            } else if (credentials.getType() != Credentials.Type.NONE) {
                // NONE credentials write nothing here; any other type throws after the header and
                // principal are already in the buffer.
                throw new IllegalArgumentException("Only NONE and PLAIN_PASSWORD credentials are suported for non-UCI clients");
            }
        }
        //CHECKSTYLE:ON

        destination.put((byte) 1);
        final String initialSubs = request.getInitialSubscriptions();
        // A null subscription string writes nothing after the byte 1.
        if (initialSubs != null) {
            CustomUtf8Encoder.encodeString(initialSubs, destination);
        }

        // Subclass data goes after the subscriptions and before the final zero byte.
        writeAdditionalData(destination, request);

        destination.put((byte) 0);
    }

    /**
     * Writes any additional data to the destination buffer.
     * @param destination
     *            destination buffer
     * @param request
     *            request instance
     */
    protected void writeAdditionalData(ByteBuffer destination, T request) {
        // Default implementation writes nothing
    }
}
