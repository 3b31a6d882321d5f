/*
 * Writes a gateway validation request as three fields: the client key through the key serialiser,
 * one byte holding the ordinal of the configuration mode, and the hash as a byte array. It reads
 * the same three fields back in that order. The key serialiser is supplied from outside and is
 * used on both paths.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link GatewayValidationRequest}: the client key, the
 * configuration mode, then the configuration hash.
 */
@Immutable
@CommandSerialiser(spec = "gateway-validation-request", valueType = GatewayValidationRequest.class)
public final class GatewayValidationRequestSerialiser extends AbstractSerialiser<GatewayValidationRequest> {

    /**
     * Cached mode constants, indexed by the mode byte. Reordering ConfigurationMode changes which
     * byte each mode gets.
     */
    private static final Gateway.ConfigurationMode[] MODES = Gateway.ConfigurationMode.values();

    private final GatewayClientKeySerialiser theKeySerialiser;

    /**
     * Constructor.
     *
     * @param keySerialiser the client key serialiser
     */
    public GatewayValidationRequestSerialiser(GatewayClientKeySerialiser keySerialiser) {
        theKeySerialiser = keySerialiser;
    }

    @Override
    public void write(OutputStream out, GatewayValidationRequest request) throws IOException {
        theKeySerialiser.write(out, request.getClientKey());
        // The mode goes on the wire as its ordinal, and readUnchecked maps it back through MODES.
        EncodedDataCodec.writeByte(out, (byte) request.getConfigurationMode().ordinal());
        EncodedDataCodec.writeByteArray(out, request.getHash());
    }

    @Override
    protected GatewayValidationRequest readUnchecked(InputStream in) throws IOException {
        // The key is read first, because the key serialiser consumes its own bytes before the mode
        // byte.
        final GatewayClientKey key = theKeySerialiser.read(in);
        final Gateway.ConfigurationMode mode = MODES[EncodedDataCodec.readByte(in)];
        return new GatewayValidationRequest(key, mode, EncodedDataCodec.readByteArray(in));
    }
}
