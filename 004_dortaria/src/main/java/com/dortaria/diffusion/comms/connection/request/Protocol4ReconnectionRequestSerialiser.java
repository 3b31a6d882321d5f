/*
 * Extends the shared connection-request layout through the writeAdditionalData hook by appending a
 * byte 2 and then the session identity's toString form as UTF-8, just before the final zero byte.
 */
package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.utils.utf8.CustomUtf8Encoder;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link Protocol4ReconnectionRequest}.
 *
 */
@Immutable
public final class Protocol4ReconnectionRequestSerialiser
    extends AbstractConnectionRequestSerialiser<Protocol4ReconnectionRequest> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeAdditionalData(ByteBuffer destination, Protocol4ReconnectionRequest request) {
        destination.put((byte) 2);
        CustomUtf8Encoder.encodeString(request.getIdentity().toString(), destination);
    }
}
