/*
 * Builds the client's HTTP proxy authentication; basic wraps the given user name and password in a
 * BasicProxyAuthentication and keeps no state.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.proxy.ProxyAuthenticationFactory;
import com.dortaria.diffusion.proxy.BasicProxyAuthentication;

import net.jcip.annotations.Immutable;

/**
 * The {@link ProxyAuthenticationFactory} of the client.
 */
@Immutable
public final class ProxyAuthenticationFactoryImpl implements ProxyAuthenticationFactory {

    @Override
    public HTTPProxyAuthentication basic(String username, String password) {
        // The arguments are passed on as given; this method checks neither of them.
        return new BasicProxyAuthentication(username, password);
    }
}
