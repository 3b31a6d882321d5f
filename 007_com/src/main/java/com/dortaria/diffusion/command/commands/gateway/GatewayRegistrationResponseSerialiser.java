/*
 * Encodes a registration response as a tagged union, where a leading byte selects either a
 * registered client or an error code. Writing chooses the branch by whether the error code is
 * null. Reading dispatches on the tag and rejects any other value with an IOException.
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
 * Serialiser for {@link GatewayRegistrationResponse}: a byte that is 0 for a
 * registered client, followed by the client, or 1 for a failure, followed by
 * the error code.
 */
@Immutable
@CommandSerialiser(spec = "gateway-registration-response", valueType = GatewayRegistrationResponse.class)
public final class GatewayRegistrationResponseSerialiser extends AbstractSerialiser<GatewayRegistrationResponse> {

    /**
     * These cached constants turn the error byte back into an ErrorCode. The byte is the ordinal,
     * so the enum's constant order is part of the encoding.
     */
    private static final Gateway.GatewayRegistrationException.ErrorCode[] ERROR_CODES =
        Gateway.GatewayRegistrationException.ErrorCode.values();

    private final GatewayClientSerialiser theClientSerialiser;

    /**
     * Constructor.
     *
     * @param clientSerialiser the client serialiser
     */
    public GatewayRegistrationResponseSerialiser(GatewayClientSerialiser clientSerialiser) {
        theClientSerialiser = clientSerialiser;
    }

    @Override
    public void write(OutputStream out, GatewayRegistrationResponse response) throws IOException {
        // A null error code marks success, and only then is the client written after tag 0.
        if (response.getErrorCode() == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
            theClientSerialiser.write(out, response.getGatewayClient());
        }
        else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            // For example, an error code with ordinal 3 is written as byte 1 then byte 3, and
            // reads back as ERROR_CODES[3].
            EncodedDataCodec.writeByte(out, (byte) response.getErrorCode().ordinal());
        }
    }

    @Override
    protected GatewayRegistrationResponse readUnchecked(InputStream in) throws IOException {
        final byte option = EncodedDataCodec.readByte(in);
        if (option == 0) {
            return new GatewayRegistrationResponse(theClientSerialiser.read(in));
        }
        else if (option == 1) {
            return new GatewayRegistrationResponse(ERROR_CODES[EncodedDataCodec.readByte(in)]);
        }
        throw new IOException("Invalid option byte " + option);
    }
}
