/*
 * Holds a regular expression that a session property value must match, tagged with the REGEX kind
 * in its base class. Equality is textual: two instances are equal only when their expression
 * strings are equal, so differently written patterns that match the same values are not equal.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SessionPropertyValidation.MatchesSessionPropertyValidation;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A validation that a session property value matches a regular expression.
 */
@Immutable
public final class MatchesSessionPropertyValidationImpl
    extends SessionPropertyValidationImpl implements MatchesSessionPropertyValidation {

    private final String theRegex;

    /**
     * Constructor.
     *
     * @param regex the regular expression
     */
    public MatchesSessionPropertyValidationImpl(String regex) {
        super(Type.REGEX);
        // A null expression fails here with NullPointerException, so hashCode, equals and toString
        // can use theRegex without null checks.
        theRegex = Objects.requireNonNull(regex);
    }

    @Override
    public String getRegex() {
        return theRegex;
    }

    @Override
    public int hashCode() {
        return theRegex.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test is false for null, so equals(null) returns false; hashCode also uses
        // only the expression, keeping the two consistent.
        return this == obj ||
            obj instanceof MatchesSessionPropertyValidationImpl &&
            theRegex.equals(((MatchesSessionPropertyValidationImpl) obj).theRegex);
    }

    @Override
    public String toString() {
        return "matches '" + theRegex + "'";
    }
}
