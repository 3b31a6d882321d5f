/*
 * Encodes an authenticator's verdict as one byte holding the ordinal of its type code, and appends
 * the properties map only for ALLOW. readUnchecked maps the byte back through the cached TYPES
 * array and reads the map only in the ALLOW case, so ABSTAIN and DENY each take one byte in total.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link AuthenticatorResponse}: one byte for the type of the
 * response, followed by the properties for an ALLOW response.
 */
@Immutable
@CommandSerialiser(
    spec = "authenticator-response",
    valueType = AuthenticatorResponse.class)
public final class AuthenticatorResponseSerialiser extends AbstractSerialiser<AuthenticatorResponse> {

    /**
     * A cached copy of values(), indexed by the byte that was read; because ordinals are written
     * to the stream, reordering the enum constants changes the encoding.
     */
    private static final AuthenticatorResponse.TypeCode[] TYPES = AuthenticatorResponse.TypeCode.values();

    @Override
    public void write(OutputStream out, AuthenticatorResponse value) throws IOException {
        EncodedDataCodec.writeByte(out, (byte) value.getType().ordinal());
        // Only ALLOW carries properties, so the reader must know the type before it knows whether
        // a map follows.
        if (value.getType() == AuthenticatorResponse.TypeCode.ALLOW) {
            EncodedDataCodec.writeStringMap(out, value.getProperties());
        }
    }

    @Override
    protected AuthenticatorResponse readUnchecked(InputStream in) throws IOException {
        // For example, an ALLOW response is written as ALLOW's ordinal followed by the map;
        // reading finds ALLOW in TYPES and then reads the map.
        switch (TYPES[EncodedDataCodec.readByte(in)]) {
            case ALLOW:
                return AuthenticatorResponse.allow(EncodedDataCodec.readStringMap(in));
            case ABSTAIN:
                return AuthenticatorResponse.ABSTAIN;
            // DENY shares the default branch, so any type code other than ALLOW or ABSTAIN decodes
            // as the DENY constant.
            case DENY:
            default:
                return AuthenticatorResponse.DENY;
        }
    }
}
