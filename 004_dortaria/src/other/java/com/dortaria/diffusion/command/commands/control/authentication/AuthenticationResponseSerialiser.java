/*
 * Writes an AuthenticationResponse as a single type-code byte. For ALLOW_WITH_RESULT that byte is
 * followed by the result's additional roles, as a string collection, and its additional
 * properties, as a string map. Reading takes the byte and maps it back to a code. It then returns
 * the shared constant for the three plain outcomes, or rebuilds the result for ALLOW_WITH_RESULT.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.client.security.authentication.AuthenticationResult;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.security.authentication.types.AuthenticationResultImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialises {@link AuthenticationResponse}s.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "authentication-response",
    valueType = AuthenticationResponse.class)
public final class AuthenticationResponseSerialiser
        extends AbstractSerialiser<AuthenticationResponse> {

    /**
     * Constructs a new instance.
     */
    public AuthenticationResponseSerialiser() {
        super(AuthenticationResponse.class);
    }

    /**
     * @see com.dortaria.diffusion.io.serialisation.api.Writer#write(OutputStream, Object)
     */
    @Override
    public void write(OutputStream out, AuthenticationResponse value) throws IOException {
        final AuthenticationResponse.TypeCode code = value.getType();
        EncodedDataCodec.writeByte(out, code.getValue());

        // Only the result-carrying code has a body; every other response is one byte long.
        if(code == AuthenticationResponse.TypeCode.ALLOW_WITH_RESULT) {
            AuthenticationResult result = value.getResult();
            writeStrings(out, result.getAdditionalRoles());
            writeStringMap(out, result.getAdditionalProperties());
        }
    }

    /**
     * @see com.dortaria.diffusion.io.serialisation.api.Reader#read(InputStream)
     */
    @Override
    protected AuthenticationResponse readUnchecked(InputStream in) throws IOException {
        byte value = EncodedDataCodec.readByte(in);
        final AuthenticationResponse.TypeCode code = AuthenticationResponse.TypeCode.fromValue(value);

        // Returning the shared constants means that decoded plain responses are the very same
        // instances as ALLOW, ABSTAIN and DENY.
        switch(code) {
        case ABSTAIN:
            return AuthenticationResponse.ABSTAIN;
        case ALLOW:
            return AuthenticationResponse.ALLOW;
        case ALLOW_WITH_RESULT:
            // Roles are read before properties, matching the write order; Java evaluates
            // constructor arguments from left to right, so the nested reads happen in that order.
            return AuthenticationResponse.allow(new AuthenticationResultImpl(ImmutableSet.from(readStrings(in)), readStringMap(in)));
        case DENY:
        default:
            return AuthenticationResponse.DENY;
        }
    }
}
