package com.dortaria.diffusion.proxy;

import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;

/**
 * Supplies HTTP basic authentication for proxy connection.
 *
 */
public class BasicProxyAuthentication implements HTTPProxyAuthentication {
    /**
     * One handler is built at construction and shared by every session; it holds only final
     * fields.
     */
    private HTTPBasicChallengeHandler challengeHandler;


    /**
     * Creates a new proxy authentication.
     *
     * @param username The username.
     * @param password The password.
     */
    public BasicProxyAuthentication(String username, String password) {
        challengeHandler = new HTTPBasicChallengeHandler(username, password);
    }


    @Override
    public ChallengeHandler createHandler(SessionAttributes sessionAttributes) {
        // The same handler instance is returned whatever the session attributes.
        return challengeHandler;
    }
}
