/*
 * Checks client-proposed session property values against one validator per property name. isValid
 * looks up the validator for the name and delegates to it; a name with no validator is always
 * invalid. The validator map is the one given to the constructor, stored without copying and
 * changed by package-private put and remove methods. There are two validator kinds: one tests
 * membership in a set of values and one tests a full regular-expression match.
 */
package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * Mutable implementation of {@link PropertyValidation}.
 */
@NotThreadSafe
public final class PropertyValidationImpl implements PropertyValidation {

    /**
     * This is the caller's map object, so changes made through either reference are visible to the
     * other.
     */
    private final Map<String, Validator> theValidators; // mutable 

    /**
     * Constructor.
     * 
     * @param validators
     *            map of validators by property name
     */
    public PropertyValidationImpl(final Map<String, Validator> validators) {
        theValidators = validators;
    }

    @Override
    public Map<String, Validator> getValidators() {
        return theValidators;
    }

    /**
     * A new validator replaces any earlier one for the same name, even one of the other kind.
     */
    void putSetValidator(final String propertyName, final Set<String> propertyValues) {
        theValidators.put(propertyName, new SetValidatorImpl(propertyValues));
    }

    void putRegexValidator(final String propertyName, final String regexValue) {
        theValidators.put(propertyName, new RegexValidatorImpl(regexValue));
    }

    void removeValidator(final String propertyName) {
        theValidators.remove(propertyName);
    }

    /**
     * For example, with "dept" mapped to a set validator for {"a","b"}: isValid("dept","a") is
     * true, isValid("dept","c") is false, and any value for "other" is false.
     */
    @Override
    public boolean isValid(final String propertyName, final String propertyValue) {
        final Validator validator = theValidators.get(propertyName);
        return validator != null && validator.isValid(propertyValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theValidators);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PropertyValidationImpl other = (PropertyValidationImpl) obj;
        return theValidators.equals(other.theValidators);
    }

    @Override
    public String toString() {
        return "PropertyValidation=" + theValidators;
    }
    
    static final class SetValidatorImpl implements Validator.SetValidator {

        /**
         * The set is held as passed to the constructor and is returned unchanged by getSet.
         */
        private final Set<String> validValues;

        /**
         * The private constructor means only PropertyValidationImpl can create these validators,
         * through putSetValidator.
         */
        private SetValidatorImpl(final Set<String> validValues) {
            this.validValues = validValues;
        }

        @Override
        public Set<String> getSet() {
            return validValues;
        }

        @Override
        public boolean isValid(final String propertyValue) {
            return validValues.contains(propertyValue);
        }

        @Override
        public int hashCode() {
            return Objects.hash(validValues);
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final SetValidatorImpl other = (SetValidatorImpl) obj;
            return validValues.equals(other.validValues);
        }

        @Override
        public String toString() {
            return "SetValidator=" + validValues;
        }
    }
    
    static final class RegexValidatorImpl implements Validator.RegexValidator {
        
        private final String regex;

        private RegexValidatorImpl(final String regex) {
            this.regex = regex;
        }
        
        @Override
        public String getRegex() {
            return regex;
        }

        @Override
        public boolean isValid(final String propertyValue) {
            // String.matches requires the whole value to match and compiles the pattern on every
            // call. For example, "[a-z]+" accepts "abc" but rejects "abc1". A malformed regex
            // throws PatternSyntaxException here, when a value is checked, not when the validator
            // is stored.
            return propertyValue.matches(regex);
        }

        @Override
        public int hashCode() {
            return Objects.hash(regex);
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final RegexValidatorImpl other = (RegexValidatorImpl) obj;
            // Patterns are compared as text, so two regexes that match the same values but are
            // spelled differently are not equal.
            return regex.equals(other.regex);
        }

        @Override
        public String toString() {
            return "RegexValidator=" + regex;
        }
    }
}
