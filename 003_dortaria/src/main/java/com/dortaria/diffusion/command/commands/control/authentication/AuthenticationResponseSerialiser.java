/*
 * Encodes an AuthenticationResponse as one byte holding its explicit code rather than its ordinal,
 * so DENY, ABSTAIN and ALLOW travel as 0, 1 and 2 whatever order the constants are declared in.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link AuthenticationResponse}.
 */
@Immutable
public final class AuthenticationResponseSerialiser extends AbstractSerialiser<AuthenticationResponse> {

    /**
     * Constructor.
     */
    public AuthenticationResponseSerialiser() {
        super(AuthenticationResponse.class);
    }

    @Override
    public void write(OutputStream out, AuthenticationResponse value) throws IOException {
        EncodedDataCodec.writeByte(out, value.getValue().byteValue());
    }

    @Override
    protected AuthenticationResponse readUnchecked(InputStream in) throws IOException {
        byte code = EncodedDataCodec.readByte(in);
        // Maps the byte back through AuthenticationResponse.fromValue, the inverse of the getValue
        // used by write; for example, reading 2 yields ALLOW.
        return AuthenticationResponse.fromValue(code);
    }
}
