/*
 * Produces session tokens by filling 18 bytes from a SecureRandom, Base64-encoding them and
 * converting the text to ASCII bytes.
 */
package com.dortaria.diffusion.clients.token.impl;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clients.token.SessionTokenGenerator;
import com.dortaria.diffusion.utils.Base64;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.security.SecureRandom;
import java.util.Random;

import net.jcip.annotations.ThreadSafe;

/**
 * Session token generator.
 *
 */
@ThreadSafe
public final class SessionTokenGeneratorImpl implements SessionTokenGenerator {

    /**
     * If standard Base64 is used, 18 bytes encode to 24 characters without padding.
     */
    private static final int ENTROPY_LENGTH_BYTES = 18;

    /**
     * SecureRandom may be shared across threads, which fits the thread-safety annotation.
     */
    private final Random random = new SecureRandom();

    /**
     * Constructor.
     */
    public SessionTokenGeneratorImpl() {
        // Enforce initialisation
        random.nextInt();
    }

    @Override
    public SessionToken next() {
        // A new array for each call, so no two tokens share a buffer.
        byte[] tokenBytes = new byte[ENTROPY_LENGTH_BYTES];
        random.nextBytes(tokenBytes);
        byte[] asciiBytes = CharsetUtils.stringToASCII(Base64.encode(tokenBytes));
        return new SessionTokenImpl(asciiBytes);
    }

}
