package com.dortaria.diffusion.server.security.persistence.passwords;

import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

import net.jcip.annotations.Immutable;

/**
 * Represents a password and the technique used to generate it.
 *
 */
@Immutable
/* package */ final
class PasswordHashImpl implements PasswordHash {

    private final PasswordScheme theScheme;
    private final String theSchemeIdentifier;
    private final byte[] theSalt;
    private final byte[] theHashedPassword;

    /**
     * Construct a PasswordHashImpl instance.
     *
     * @param scheme the scheme which can generate and check password hashes.
     * @param schemeIdentifier the identifier to be transmitted to scheme to
     * to identify itself.
     * @param salt the salt used to generate the password hash.
     * @param hashedPassword the password hash.
     */
    PasswordHashImpl(
        PasswordScheme scheme,
        String schemeIdentifier,
        byte[] salt,
        byte[] hashedPassword) {

        this.theScheme = scheme;
        this.theSchemeIdentifier = schemeIdentifier;
        this.theSalt = Arrays.copyOf(salt, salt.length);
        this.theHashedPassword =
            Arrays.copyOf(hashedPassword, hashedPassword.length);
    }

    @Override
    public boolean checkPassword(String password) {
        final byte[] hash =
            theScheme.hashPassword(theSchemeIdentifier, theSalt, password);
        return Arrays.equals(hash, theHashedPassword);
    }

    @Override
    public String asString() {
        final StringBuilder sb = new StringBuilder(256);
        sb
            .append(theSchemeIdentifier)
            .append(':')
            .append(DatatypeConverter.printHexBinary(theSalt))
            .append(':')
            .append(DatatypeConverter.printHexBinary(
                theHashedPassword));
        return sb.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(theHashedPassword);
        result = prime * result + Arrays.hashCode(theSalt);
        result =
            prime * result + theSchemeIdentifier.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PasswordHashImpl other = (PasswordHashImpl) obj;
        return Arrays.equals(theHashedPassword, other.theHashedPassword) &&
            Arrays.equals(theSalt, other.theSalt) &&
            theSchemeIdentifier.equals(other.theSchemeIdentifier);
    }

    @Override
    public String toString() {
        return asString();
    }
}
