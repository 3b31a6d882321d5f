/*
 * Holds the set of values a session property may take, tagged with the VALUES kind in its base
 * class. Equality and hash code rest on that set alone, so two validations holding equal sets are
 * equal whatever their construction.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SessionPropertyValidation.ValuesSessionPropertyValidation;
import com.dortaria.diffusion.collections.ImmutableSet;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A validation that a session property value is one of a set of values.
 */
@Immutable
public final class ValuesSessionPropertyValidationImpl
    extends SessionPropertyValidationImpl implements ValuesSessionPropertyValidation {

    private final Set<String> theValues;

    /**
     * Constructor.
     *
     * @param values the allowed values
     */
    public ValuesSessionPropertyValidationImpl(Set<String> values) {
        super(Type.VALUES);
        // getValues, hashCode, equals and toString all work on the set returned by
        // ImmutableSet.from here.
        theValues = ImmutableSet.from(values);
    }

    @Override
    public Set<String> getValues() {
        return theValues;
    }

    @Override
    public int hashCode() {
        return theValues.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test is false for null, so equals(null) returns false without reaching
        // theValues.
        return this == obj ||
            obj instanceof ValuesSessionPropertyValidationImpl &&
            theValues.equals(((ValuesSessionPropertyValidationImpl) obj).theValues);
    }

    @Override
    public String toString() {
        // The result reads like a condition on the value: "in " followed by the set's own string
        // form.
        return "in " + theValues;
    }
}
