package com.dortaria.diffusion.server.security.persistence.passwords;

/**
 * Details of a specific scheme of password encoding.
 *
 */

/* package */ interface PasswordScheme {

    /**
     * Does this scheme recognise the given identifier.
     * 
     * @param identifier
     *            the identifier.
     * 
     * @return True if the identifier could have been created by generateSalt()
     * and hashPassword().
     */
    public boolean recognisesIdentifier(String identifier);

    /**
     * Generate a new salt. The salt is only ever useful with a particular
     * PasswordScheme.
     * 
     * @return the salt as a byte-array.
     */
    public byte[] generateSalt();

    /**
     * Hash a password.
     * 
     * @param identifier
     *            the scheme identifier, the one returned by
     *            {@link #recognisesIdentifier}.
     * 
     * @param salt
     *            the salt, as returned by {@link #generateSalt()}.
     * 
     * @param password
     *            the client-provided password.
     * 
     * @return the hashed form of the password.
     */
    public byte[] hashPassword(
        String identifier,
        byte[] salt,
        String password);
}
