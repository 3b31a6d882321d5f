package com.dortaria.diffusion.server.security.persistence.passwords;

/**
 * Represents a password hash.
 *
 */
public interface PasswordHash {

    /**
     * Check a plain-text password against the hashed password.
     *
     * @param password the password for authentication.
     * @return true if the password matches, otherwise false.
     */
    boolean checkPassword(String password);

    /**
     * Returns the password hash as a string.
     *
     * @return the string representation of the password hash.
     */
    String asString();

}
