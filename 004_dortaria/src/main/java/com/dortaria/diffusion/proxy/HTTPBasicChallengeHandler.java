package com.dortaria.diffusion.proxy;

import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.security.Base64;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

/**
 * Provides HTTP BASIC authentication for use when connecting through a proxy.
 *
 */
class HTTPBasicChallengeHandler implements HTTPProxyAuthentication.ChallengeHandler {
    private final String username;
    private final String password;


    /**
     * Creates and initialises a new <code>HTTPBasicChallengeHandler</code>.
     *
     * @param user The username.
     * @param pass The password.
     */
    HTTPBasicChallengeHandler(String user, String pass) {
        username = user;
        password = pass;
    }


    @Override
    public Map<String, String> getResponse(Map<String, String> challenge) {
        // The challenge contents are ignored; the same credentials are sent to every challenge.
        final String authString = username + ":" + password;

        // Characters outside ISO-8859-1 are encoded as '?', so such credentials are not sent as
        // typed.
        final byte[] authStringBytes = authString.getBytes(Charset.forName("ISO-8859-1"));

        return Collections.singletonMap("Proxy-Authorization", "Basic " + Base64.encode(authStringBytes));
    }


    /**
     * The negotiator starts at depth 1, so a value of 2 allows one authenticated retry before
     * failing.
     */
    @Override
    public int getMaximumConversations() {
        //by default we will allow two challenge response conversations, and then fail.
        return 2;
    }
}
