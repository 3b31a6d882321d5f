package com.dortaria.diffusion.server.security.persistence.passwords;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Random;

import javax.crypto.SecretKeyFactory;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Skeleton that provides common functionality to password schemes.
 *
 */
@ThreadSafe
/* package */ abstract class AbstractPasswordScheme implements PasswordScheme {

    private final static Logger LOG = I18nLogger.getLogger(AbstractPasswordScheme.class);

    private final Random randomNumberGenerator = new SecureRandom();
    private final SecretKeyFactory secretKeyFactory;

    protected AbstractPasswordScheme(String algorithm)
        throws NoSuchAlgorithmException {
        try {
            secretKeyFactory = SecretKeyFactory.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            LOG.warn("SECURITY_ALGORITHM_UNAVAILABLE", algorithm);
            throw e;
        }
    }

    @Override
    public final byte[] generateSalt() {
        final byte[] salt = new byte[20];
        randomNumberGenerator.nextBytes(salt);
        return salt;
    }

    @Override
    public final byte[] hashPassword(
        String identifier,
        byte[] salt,
        String password) {
        final KeySpec spec = createKeySpec(identifier, salt, password);
        try {
            return secretKeyFactory.generateSecret(spec).getEncoded();
        } catch (InvalidKeySpecException ex) {
            throw new AssertionError("Invalid key", ex);
        }
    }

    /**
     * Create a specification for generating a key appropriate to the scheme
     * and details of the password and identifier.
     * 
     * @param identifier
     *            the password scheme identifier, as used by
     *            {@link #recognisesIdentifier(String)}.
     * 
     * @param salt
     *            the salt specific to the password.
     * 
     * @param password
     *            the password as a String.
     */
    protected abstract KeySpec createKeySpec(
        String identifier,
        byte[] salt,
        String password);

    /**
     * Is a String a representation of a positive integer?
     */
    protected final static boolean isPositiveInteger(String substring) {
        try {
            return Integer.parseInt(substring) > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
