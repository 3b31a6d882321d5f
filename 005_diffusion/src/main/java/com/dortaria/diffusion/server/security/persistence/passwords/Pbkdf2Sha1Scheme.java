/*
 * Derives password hashes with PBKDF2 over HMAC-SHA1 for two identifier forms: "V3-" followed by
 * an iteration count, and the fixed identifier "V1". recognisesIdentifier decides which
 * identifiers reach createKeySpec. createKeySpec then turns the identifier into the iteration
 * count and key length that the key factory uses.
 */
package com.dortaria.diffusion.server.security.persistence.passwords;

import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;

import javax.crypto.spec.PBEKeySpec;

import net.jcip.annotations.ThreadSafe;

/**
 * Hashing scheme that uses the PBKDF with SHA1, and 20-byte keys.
 *
 */
@ThreadSafe
/* package */ final class Pbkdf2Sha1Scheme extends AbstractPasswordScheme {

    private static final String LEGACY_IDENTIFIER = "V1";
    private static final int LEGACY_ITERATIONS = 10_000;

    private static final String IDENTIIFIER_PREFIX = "V3-";
    private static final int LEGACY_KEY_LENGTH = 256;

    Pbkdf2Sha1Scheme() throws NoSuchAlgorithmException {
        super("PBKDF2WithHmacSHA1");
    }

    @Override
    protected KeySpec createKeySpec(
        String identifier,
        byte[] salt,
        String password) {
        // The legacy form uses fixed settings of 10,000 iterations and a 256-bit key. Any other
        // identifier is read as "V3-" plus a count, so "V3-20000" gives 20,000 iterations and a
        // 160-bit, 20-byte key.
        if (LEGACY_IDENTIFIER.endsWith(identifier)) {
            return new PBEKeySpec(
                password.toCharArray(),
                salt,
               LEGACY_ITERATIONS,
               LEGACY_KEY_LENGTH);

        } else {
            final int iterations =
                Integer.parseInt(
                    identifier.substring(IDENTIIFIER_PREFIX.length()));

            return new PBEKeySpec(
                password.toCharArray(),
                salt,
               iterations,
               160);
        }
    }

    @Override
    public boolean recognisesIdentifier(String identifier) {
        // "V3-0" and "V3-abc" are refused because the count must parse as a positive int.
        return (identifier.startsWith(IDENTIIFIER_PREFIX) &&
                isPositiveInteger(identifier.substring(IDENTIIFIER_PREFIX.length())))
                || LEGACY_IDENTIFIER.equals(identifier);
    }
}
