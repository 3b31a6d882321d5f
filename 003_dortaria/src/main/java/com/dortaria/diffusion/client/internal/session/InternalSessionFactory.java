package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.types.Credentials;

/**
 * A factory for internal sessions.
 *
 */
public interface InternalSessionFactory {
    /**
     * @param serverURL
     *            the URL of the Diffusion server.
     * @param initialPrincipal
     *            the initial principal.
     * @param initialCredentials
     *            the initial credentials.
     * @param attributes
     *            the attributes of the session.
     * @param services
     *            the set of client sevices.
     * @return an internal session.
     */
    InternalSession create(
        String serverURL,
        String initialPrincipal,
        Credentials initialCredentials,
        SessionAttributes attributes,
        MutableServiceRegistry services);
}
