package com.dortaria.adapters.common.config;

/**
 * Marker interface to identify adapter configuration.
 */
public interface AdapterConfiguration {
}
