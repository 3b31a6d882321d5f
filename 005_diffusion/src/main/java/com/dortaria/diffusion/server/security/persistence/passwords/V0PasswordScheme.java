/*
 * Keeps each password as its UTF-8 bytes under the identifier "V0", with an empty salt.
 */
package com.dortaria.diffusion.server.security.persistence.passwords;

import com.dortaria.diffusion.utils.CharsetUtils;

import net.jcip.annotations.Immutable;

/**
 * A password scheme (Version 0) that stores clear-text passwords.
 *
 */
@Immutable
/* package */ final class V0PasswordScheme implements PasswordScheme {

    private static final String IDENTIFIER = "V0";

    /**
     * Every salt request returns this one empty array. hashPassword ignores both salt and
     * identifier, so checking a password comes down to comparing its UTF-8 bytes.
     */
    private static final byte[] SALT = new byte[0];

    @Override
    public byte[] generateSalt() {
        return SALT;
    }

    @Override
    public byte[] hashPassword(String identifier, byte[] salt, String password) {
        return CharsetUtils.stringToBytesUTF8(password);
    }

    @Override
    public boolean recognisesIdentifier(String identifier) {
        return IDENTIFIER.equals(identifier);
    }
}
