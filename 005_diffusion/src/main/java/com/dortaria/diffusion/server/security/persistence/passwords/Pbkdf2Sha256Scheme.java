/*
 * Derives password hashes with PBKDF2 over HMAC-SHA256 for identifiers made of "V4-" and a
 * positive iteration count, producing 256-bit, 32-byte keys.
 */
package com.dortaria.diffusion.server.security.persistence.passwords;

import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;

import javax.crypto.spec.PBEKeySpec;

import net.jcip.annotations.ThreadSafe;

/**
 * Hashing scheme that uses the PBKDF with SHA256, and 32-byte keys.
 *
 */
@ThreadSafe
/* package */ final class Pbkdf2Sha256Scheme extends AbstractPasswordScheme {

    private static final String IDENTIIFIER_PREFIX = "V4-";

    Pbkdf2Sha256Scheme() throws NoSuchAlgorithmException {
        super("PBKDF2WithHmacSHA256");
    }

    @Override
    protected KeySpec createKeySpec(
        String identifier,
        byte[] salt,
        String password) {
        // Relies on recognisesIdentifier having accepted the identifier: "V4-10000" gives 10,000
        // iterations, while text that is not a number after the prefix would throw
        // NumberFormatException here.
        final int iterations =
            Integer.parseInt(
                identifier.substring(IDENTIIFIER_PREFIX.length()));

        // Use a larger key length
        return new PBEKeySpec(
            password.toCharArray(),
            salt,
           iterations,
           256);
    }

    @Override
    public boolean recognisesIdentifier(String identifier) {
        // Needs both the prefix and a positive count, so "V4-" and "V4-0" are refused.
        return identifier.startsWith(IDENTIIFIER_PREFIX) &&
            isPositiveInteger(identifier.substring(IDENTIIFIER_PREFIX.length()));
    }
}
