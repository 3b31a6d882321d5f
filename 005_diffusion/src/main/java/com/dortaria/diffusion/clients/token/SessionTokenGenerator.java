package com.dortaria.diffusion.clients.token;

/**
 * Used to generate session tokens.
 *
 */
public interface SessionTokenGenerator {

    /**
     * Generates the next session token.
     *
     * @return next token
     */
    SessionToken next();

}
