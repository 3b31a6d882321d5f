/*
 * Returns the smallest port among the given connector configurations, or 0 when the list is null
 * or empty; for ports 8080, 443 and 9090 it returns 443.
 */
package com.dortaria.diffusion.usage.identifier;

import com.dortaria.diffusion.api.config.ConnectorConfig;

import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Mechanism for determining the lowest port number of the Server Connectors provided.
 */
@ThreadSafe
public final class LowestConnectorPortResolverImpl implements LowestConnectorPortResolver {

    private static final int DEFAULT_LOWEST_PORT = 0;

    @Override
    public Integer apply(List<ConnectorConfig> connectors) {
        // The emptiness check is what makes get() below succeed, since min over a non-empty stream
        // always yields a value.
        if((connectors != null) && !connectors.isEmpty()) {
            return connectors.stream()
                .map(ConnectorConfig::getPort)
                .min(Integer::compare)
                .get();
        }

        return DEFAULT_LOWEST_PORT;
    }

}
