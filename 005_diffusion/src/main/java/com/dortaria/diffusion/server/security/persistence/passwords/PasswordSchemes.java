package com.dortaria.diffusion.server.security.persistence.passwords;

/**
 * Password schemes that can be used to create a new password hash or parse a
 * password hash String into a password hash object.
 *
 */
public interface PasswordSchemes {

    /**
     * Hash a password.
     *
     * @param password the password
     * @return a password hash
     */
    PasswordHash hashPassword(String password);

    /**
     * Parse a password hash.
     *
     * @param passwordString a password
     * @return a password hash object
     *
     * @throws IllegalArgumentException if the {@code passwordString} is not a
     * valid password hash String
     */
    PasswordHash parsePassword(String passwordString)
        throws IllegalArgumentException;
}
