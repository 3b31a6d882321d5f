package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.RegisteredHandler;

/**
 * Marker interface for registrations with fine grained activation and
 * deactivation.
 * 
 * 
 */
public interface InternalRegistration
        extends RegisteredHandler, Registration {
    // fine grained activation and deactivation markers
}
