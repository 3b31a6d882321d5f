/*
 * Builds a 24-byte Triple-DES key by folding the password's UTF-8 bytes and then the salt into a
 * zeroed buffer. The inherited hashPassword returns that key's encoding from the DESede key
 * factory.
 */
package com.dortaria.diffusion.server.security.persistence.passwords;

import com.dortaria.diffusion.utils.CharsetUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;

import javax.crypto.spec.DESedeKeySpec;

import net.jcip.annotations.ThreadSafe;

/**
 * A password scheme (Version 2) that uses a Triple-DES key of 24 bytes.
 *
 */
@ThreadSafe
/* package */ final class V2PasswordScheme extends AbstractPasswordScheme {

    private static final String IDENTIFIER = "V2";

    V2PasswordScheme() throws NoSuchAlgorithmException {
        super("DESede");
    }

    @Override
    protected KeySpec createKeySpec(
        String identifier,
        byte[] salt,
        String password) {
        // Triple-DES keys are 24 bytes, so the buffer has this fixed size whatever the password
        // length.
        final byte[] key = new byte[24]; // no security, just bitwise XOR
        final byte[] pwBytes = CharsetUtils.stringToBytesUTF8(password);
        foldIn(key, pwBytes);
        foldIn(key, salt);
        try {
            return new DESedeKeySpec(key);
        } catch (InvalidKeyException ex) {
            throw new AssertionError("Invalid Key", ex);
        }
    }

    /**
     * Each call starts again at position 0 and wraps after the last byte. For example, a 30-byte
     * password folds its bytes 24 to 29 into positions 0 to 5, and a 20-byte salt then folds into
     * positions 0 to 19.
     */
    private static void foldIn(byte[] accumulator, byte[] input) {
        // XOR the input bytes cyclically into the accumulator.
        int j = 0;
        for (byte b : input) {
            accumulator[j] ^= b;

            ++j;
            if (j >= accumulator.length) {
                j = 0;
            }
        }
    }

    @Override
    public boolean recognisesIdentifier(String identifier) {
        return IDENTIFIER.equals(identifier);
    }
}
