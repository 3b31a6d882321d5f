package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

import com.dortaria.diffusion.server.security.persistence.model.DuplicateKeyException;
import com.dortaria.diffusion.server.security.persistence.model.MutableModel;
import com.dortaria.diffusion.server.security.persistence.model.UnknownKeyException;

import java.util.Set;

/**
 * Allows modifications to be made to a mutable copy of a
 * {@link SystemAuthenticationModelImpl}.
 */
public interface MutableSystemAuthenticationModel extends MutableModel<SystemAuthenticationModel> {
    /**
     * Adds a {@link Principal}.
     * 
     * @param principal the principal's name
     * @param password the principal's password
     * @param roles the roles
     * @param lock if non-null, requires that only a user with this same principal may alter the mapping
     * @return the new {@link Principal}
     * @throws DuplicateKeyException if the principal already exists
     * @throws IllegalArgumentException if principal is ""
     * @throws NullPointerException if principal, password or roles are null
     */
    Principal addPrincipal(String principal, String password, Set<String> roles, String lock)
        throws DuplicateKeyException, IllegalArgumentException;

    /**
     * Adds a {@link Principal}.
     * 
     * @param principal the principal's name
     * @param password the principal's password, encrypted (hashed) with a known algorithm
     * @param roles the roles
     * @param lock if non-null, requires that only a user with this same principal may alter or remove the mapping
     * @return the new {@link Principal}
     * @throws DuplicateKeyException if the principal already exists
     * @throws IllegalArgumentException if principal is ""
     * @throws NullPointerException if principal, password or roles are null
     */
    Principal addPrincipalEncrypted(String principal, String password, Set<String> roles, String lock)
        throws DuplicateKeyException, IllegalArgumentException;

    /**
     * Sets the password of an existing {@link Principal}.
     * 
     * @param principal the name of the existing {@link Principal}
     * @param password the new password
     * @return the new {@link Principal}
     * @throws UnknownKeyException if the principal does not exist
     * @throws NullPointerException if principal or password are null
     */
    Principal setPassword(String principal, String password) throws UnknownKeyException;

    /**
     * Checks the supplied password against the one of on an existing {@link Principal}.
     * 
     * @param principal the name of the existing {@link Principal}
     * @param password the password to check
     * @return true if password matched the existing one
     * @throws UnknownKeyException if the principal does not exist
     * @throws NullPointerException if principal or password are null
     */
    boolean checkPassword(String principal, String password) throws UnknownKeyException;

    /**
     * Sets the roles for an existing {@link Principal}.
     * 
     * @param principal the principal to amend
     * @param roles the roles
     * @throws UnknownKeyException if the principal does not exist
     * @throws NullPointerException if principal or roles are null
     */
    void assignRoles(String principal, Set<String> roles) throws UnknownKeyException;

    /**
     * Removes a {@link Principal} from the repository.
     * 
     * @param principal the principal to remove
     * @throws UnknownKeyException if the principal does not exist
     * @throws NullPointerException if principal is null
     */
    void removePrincipal(String principal) throws UnknownKeyException;

    /**
     * Updates the model to allow anonymous connections with the supplied roles.
     * 
     * @param roles the roles
     */
    void allowAnonymousConnections(Set<String> roles);

    /**
     * updates the model to deny anonymous connections.
     */
    void denyAnonymousConnections();

    /**
     * updates the model to abstain from commenting on anonymous connections.
     */
    void abstainAnonymousConnections();

    /**
     * Trust-client-property means the client proposed value for the given property name will be used to create the
     * session, if the property value is in the set of values.
     * 
     * @param propertyName the property name
     * @param propertyValues the property values
     */
    void trustClientProposedPropertyIn(String propertyName, Set<String> propertyValues);

    /**
     * Trust-client-property means the client proposed value for the given property name will be used to create the
     * session, if the property value matches the regex pattern.
     * 
     * @param propertyName the property name
     * @param regexValue the regex value
     */
    void trustClientProposedPropertyMatches(String propertyName, String regexValue);

    /**
     * Stops trusting the client proposed value for the given property name.
     * 
     * @param propertyName the property name
     */
    void ignoreClientProposedProperty(String propertyName);
}
