package com.dortaria.diffusion.rest;

import net.jcip.annotations.Immutable;

/**
 * A RestService handler for login and logout.
 *
 */
@Immutable
public final class LoginRestServiceHandler extends RestServiceHandler {

    /**
     * Returns null for any path the mapper does not hold.
     */
    @Override
    protected RestService getRestService(String path) {
        return LoginRestServiceMapper.getRestService(path);
    }
}
