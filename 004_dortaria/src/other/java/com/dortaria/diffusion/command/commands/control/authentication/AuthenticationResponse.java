/*
 * Represents the answer to an authentication request as one of four type codes, with an
 * AuthenticationResult attached only for ALLOW_WITH_RESULT. The three plain outcomes are shared
 * constants, while allow builds a new instance that carries a result. apply turns the code into
 * the matching call on an authentication handler callback. Each code has a byte value for
 * encoding, and fromValue maps a byte back to its code.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.client.security.authentication.AuthenticationHandler;
import com.dortaria.diffusion.client.security.authentication.AuthenticationResult;
import com.dortaria.diffusion.utils.tuple.EncodedEnum;

import net.jcip.annotations.Immutable;

/**
 * The response to an AUTHENTICATE Command.
 *
 * It is effectively an enum that happens to have an instance with an extra
 * field.
 *
 */
@Immutable
public final class AuthenticationResponse {

    /**
     * Shared instances for the outcomes that carry no result; the serialiser returns these same
     * instances when it reads those codes.
     */
    public static final AuthenticationResponse DENY =
        new AuthenticationResponse(TypeCode.DENY);
    public static final AuthenticationResponse ABSTAIN =
        new AuthenticationResponse(TypeCode.ABSTAIN);
    public static final AuthenticationResponse ALLOW =
            new AuthenticationResponse(TypeCode.ALLOW);

    private final TypeCode type;
    private final AuthenticationResult authenticationResult;


    /**
     * The only way to create an ALLOW_WITH_RESULT response, since both constructors are private.
     */
    public static AuthenticationResponse allow(AuthenticationResult result) {
        return new AuthenticationResponse(TypeCode.ALLOW_WITH_RESULT, result);
    }

    private AuthenticationResponse(TypeCode code) {
        this(code, null);
    }

    private AuthenticationResponse(TypeCode type, AuthenticationResult authenticationResult) {
        super();
        this.type = type;
        this.authenticationResult = authenticationResult;
    }

    TypeCode getType() {
        return this.type;
    }

    AuthenticationResult getResult() {
        return authenticationResult;
    }

    public void apply(AuthenticationHandler.Callback callback) {
        // Any code not matched by the cases above falls to deny, and that includes DENY.
        switch(this.type) {
        case ALLOW:
            callback.allow();
            break;

        case ALLOW_WITH_RESULT:
            callback.allow(this.authenticationResult);
            break;

        case ABSTAIN:
            callback.abstain();
            break;

        default:
            callback.deny();
            break;
        }
    }


    /**
     * Internal type code.
     */
    /* package */ enum TypeCode implements EncodedEnum<Byte> {
        /** DENY. Negative response. */
        DENY(0),

        /** ABSTAIN. Neutral response. Apply less weight to this result. */
        ABSTAIN(1),

        /** ALLOW. Positive response. */
        ALLOW(2),

        /** ALLOW_WITH_RESULT. Positive response with content. */
        ALLOW_WITH_RESULT(3);


        private final byte theCode;
        /**
         * Maps encoded byte values back to constants for fromValue.
         */
        private static final Converter<Byte, TypeCode> CONVERTER = Converter.forClass(TypeCode.class);

        public static TypeCode fromValue(byte code) {
            return CONVERTER.get(code);
        }

        private TypeCode(int code) {
            // The int argument is narrowed to a byte; the codes 0 to 3 fit without loss.
            theCode = (byte) code;
        }

        @Override
        public Byte getValue() {
            return theCode;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Multiplies the type's hash by 31 and adds the result's hash, or 0 when there is no
        // result.
        return prime * type.hashCode()
            + (authenticationResult == null ? 0 : authenticationResult.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final AuthenticationResponse other = (AuthenticationResponse) o;
        //We know that type is not null.
        return type == other.type && authenticationResult.equals(other.authenticationResult);
    }

    @Override
    public String toString() {
        // The result is appended only when present, so a plain response prints as
        // "AuthenticationResponse(ALLOW)", with no trailing result.
        return getClass().getSimpleName() + "(" + type + (authenticationResult != null ? ", " + authenticationResult : "") + ")";
    }
}
