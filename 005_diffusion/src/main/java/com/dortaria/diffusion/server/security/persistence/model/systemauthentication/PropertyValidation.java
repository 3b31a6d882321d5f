package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

import java.util.Map;
import java.util.Set;

/**
 * {@link PropertyValidation} contains validator checks for properties provided
 * by clients in session create requests.
 */
public interface PropertyValidation {
    
    /**
     * Checks that the proposed value for the proposed property name is valid.
     * 
     * @param propertyName the proposed name of the property
     * @param propertyValue the proposed value of the property
     * @return true if the proposed value is valid for the proposed property name, false otherwise.
     */
    boolean isValid(String propertyName, String propertyValue);
    
    /**
     * Any implementation of the interface {@link Validator} is immutable.
     * <p>
     * {@link Validator} contains a single check on the system authentication property which is
     * supplied as a client property.
     */
    public interface Validator {
        
        /**
         * Checks that the proposed property value is valid.
         * 
         * @param propertyValue the proposed value of the property
         * @return true if the proposed value is valid
         */
        boolean isValid(String propertyValue);
        
        /**
         * {@link SetValidator} checks that the property value is in the set of valid values.
         */
        public interface SetValidator extends Validator {
            /**
             * Returns the set of values valid for the property.
             * 
             * @return the set of values valid for the property
             */
            Set<String> getSet();
        }
        
        /**
         * {@link RegexValidator} checks that the property value matches the regular expression.
         */
        public interface RegexValidator extends Validator {
            /**
             * Returns the regular expression used to validate the property value.
             * 
             * @return a regular expression
             */
            String getRegex();
        }
    }
    
    /**
     * Returns a map of validators for each proposed property name.
     * 
     * @return a map of validators for each proposed property name
     */
    Map<String, Validator> getValidators();
}
