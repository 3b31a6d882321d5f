package com.dortaria.diffusion.client.session.proxy;

/**
 * Makes the {@link HTTPProxyAuthentication}s a session can use.
 */
public interface ProxyAuthenticationFactory {

    /**
     * @param username the user name
     * @param password the password
     * @return authentication with the HTTP basic scheme
     */
    HTTPProxyAuthentication basic(String username, String password);
}
