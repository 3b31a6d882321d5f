/*
 * Serves /rest/gateway/ endpoints by asking GatewayRestServiceMapper for the RestService that
 * matches each path.
 */
package com.dortaria.diffusion.rest.gateway;

import com.dortaria.diffusion.rest.RestService;
import com.dortaria.diffusion.rest.RestServiceHandler;

import net.jcip.annotations.Immutable;

/**
 * Implements {@code RestServiceHandler} for {@code /rest/gateway/} endpoints.
 *
 */

@Immutable
@SuppressWarnings("squid:S1610")
public final class GatewayRestServiceHandler extends RestServiceHandler {

    /**
     * {@inheritDoc}
     */
    @Override
    protected RestService getRestService(String path) {
        // Path lookup is done entirely by the mapper; this class holds no state.
        return GatewayRestServiceMapper.getRestService(path);
    }

}
