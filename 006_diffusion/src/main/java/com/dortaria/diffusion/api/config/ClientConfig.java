package com.dortaria.diffusion.api.config;

/**
 * Root of the client configuration.
 */
public interface ClientConfig extends RootConfig {

}
