package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SessionPropertyValidation;

/**
 * The base of the {@link SessionPropertyValidation} implementations.
 */
public abstract class SessionPropertyValidationImpl implements SessionPropertyValidation {

    /**
     * The kinds of validation.
     */
    public enum Type {
        /** The value must match a regular expression. */
        REGEX,
        /** The value must be one of a set of values. */
        VALUES
    }

    private final Type theType;

    SessionPropertyValidationImpl(Type type) {
        theType = type;
    }

    /**
     * @return the kind of validation
     */
    public final Type getType() {
        return theType;
    }
}
