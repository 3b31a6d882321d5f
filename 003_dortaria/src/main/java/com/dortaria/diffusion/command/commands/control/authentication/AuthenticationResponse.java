package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.utils.tuple.EncodedEnum;

/**
 * Status result from a particular handler.
 */
public enum AuthenticationResponse implements EncodedEnum<Byte> {
    /**
     * Deny.
     */
    DENY(0),
    /**
     * Abstain.
     */
    ABSTAIN(1),
    /**
     * Allow.
     */
    ALLOW(2);

    /**
     * Looks up a constant by its declared byte code rather than its ordinal. The codes must
     * therefore stay unique for the lookup to be unambiguous.
     */
    private static final EncodedEnum.Converter<Byte, AuthenticationResponse> CONVERTER =
            EncodedEnum.Converter.forClass(AuthenticationResponse.class);

    /**
     * Gets the enum item from the byte code.
     * 
     * @param code the byte code
     * @return the {@link AuthenticationResponse}
     */
    public static AuthenticationResponse fromValue(byte code) {
        return CONVERTER.get(code);
    }

    private final byte theCode;

    AuthenticationResponse(int code) {
        // Codes are narrowed to a byte, so only values from -128 to 127 are kept unchanged.
        theCode = (byte) code;
    }

    @Override
    public Byte getValue() {
        return Byte.valueOf(theCode);
    }
}
