package com.dortaria.diffusion.api.config;

/**
 * Common interface for various types of authentication handler configuration. Subinterfaces will specify
 * handler-specific configuration for each class of handler.
 *
 */
public interface AuthenticationHandlerConfig {
}
