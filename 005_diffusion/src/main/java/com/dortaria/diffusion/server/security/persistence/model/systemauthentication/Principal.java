package com.dortaria.diffusion.server.security.persistence.model.systemauthentication;

import com.dortaria.diffusion.server.security.persistence.passwords.PasswordHash;

import java.util.Optional;
import java.util.Set;

/**
 * A {@link Principal} represents a security principal (user).
 */
public interface Principal {

    /**
     * contains the sub-source provided as a part of authentication.
     * 
     * @return the name of the principal.
     */
    String getName();

    /**
     * Returns the password hash.
     * 
     * @return the password hash
     */
    PasswordHash getPasswordHash();

    /**
     * contains the assigned roles for a subject.
     * 
     * @return the assigned roles for this principal
     */
    Set<String> getRoles();

    /**
     * if non-empty, requires that only a user with this same principal may alter or remove the mapping.
     * 
     * @return the locking principal
     */
    Optional<String> getLockingPrincipal();
}
