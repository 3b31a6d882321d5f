package com.dortaria.adapters.common.config;

/**
 * Marker interface to identify {@link com.dortaria.diffusion.gateway.Gateway.Service} implementation
 * configuration.
 */
public interface ServiceConfig {
}
