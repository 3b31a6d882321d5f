package com.dortaria.diffusion.client.session.proxy;

import com.dortaria.diffusion.client.session.SessionAttributes;

import java.util.Map;

/**
 * Authentication of a session's connection with an HTTP proxy.
 */
public interface HTTPProxyAuthentication {

    /**
     * @param sessionAttributes the attributes of the session that connects
     * @return the handler that answers the proxy's challenges for the connection
     */
    ChallengeHandler createHandler(SessionAttributes sessionAttributes);

    /**
     * Answers the challenges of an HTTP proxy.
     */
    interface ChallengeHandler {

        /**
         * @param challenge the headers of the proxy's challenge
         * @return the headers to send in answer
         */
        Map<String, String> getResponse(Map<String, String> challenge);

        /**
         * @return the most challenges the handler answers for one connection
         */
        int getMaximumConversations();
    }
}
