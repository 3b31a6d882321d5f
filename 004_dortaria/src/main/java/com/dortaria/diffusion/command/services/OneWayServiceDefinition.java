package com.dortaria.diffusion.command.services;

/**
 * A {@link ServiceDefinition} of a service that is called one way: its
 * requests have no response.
 *
 * @param <C> the request/command class
 */
public interface OneWayServiceDefinition<C> extends ServiceDefinition<C, Void> {
}
