package com.dortaria.adapters.common.service;

import com.dortaria.adapters.common.config.ServiceConfig;

/**
 * Adapter specific validation for a service config.
 *
 * @param <T> The adapter-specific service config
 */
public interface ServiceValidator<T extends ServiceConfig> {

    /**
     * Validate the service config.
     *
     * @param serviceConfig The adapter-specific service config
     */
    void validateForAdd(T serviceConfig);

    /**
     * Validate the service config.
     *
     * @param serviceConfig The adapter-specific service config
     */
    void validate(T serviceConfig);
}
