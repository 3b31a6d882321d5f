package com.dortaria.diffusion.proxy;

import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;

import java.util.Collections;
import java.util.Map;

/**
 * No proxy authentication: a proxy that asks for credentials is not answered, and the
 * connection fails.
 */
public final class NullHTTPProxyAuthentication implements HTTPProxyAuthentication {

    /**
     * The instance.
     */
    public static final NullHTTPProxyAuthentication INSTANCE = new NullHTTPProxyAuthentication();

    private static final ChallengeHandler NO_RESPONSE = new ChallengeHandler() {
        @Override
        public Map<String, String> getResponse(Map<String, String> challenge) {
            return Collections.emptyMap();
        }

        @Override
        public int getMaximumConversations() {
            // Only the first request is made; a challenge to it ends the negotiation.
            return 1;
        }
    };

    private NullHTTPProxyAuthentication() {
    }

    @Override
    public ChallengeHandler createHandler(SessionAttributes sessionAttributes) {
        return NO_RESPONSE;
    }
}
