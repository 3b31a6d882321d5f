/*
 * Maps registration parameters to the server-wide control point for their service definition, with
 * no attachment. The lookup uses the service definition alone.
 */
package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;

import net.jcip.annotations.Immutable;

/**
 * Converts {@link ControlRegistrationParameters} content into a server-scoped control handler.
 * 
 */
@Immutable
@SuppressWarnings("PMD.AvoidDuplicateLiterals")
public final class ServerParametersToControlPoint
    implements ParametersToControlPoint<ControlRegistrationParameters> {

    @Override
    public ControlRegistry.ControlPoint
        toControlPoint(
            ControlRegistry controlRegistry,
            ControlRegistrationParameters registrationKey)
                throws UnknownControlPointException {
        // Any UnknownControlPointException from the registry goes straight to the registration
        // service, which reports it as a failure.
        return
            controlRegistry.
                getServerControlPoint(registrationKey.getServiceDefinition());
    }

    @Override
    public Object toAttachment(ControlRegistrationParameters registrationKey) {
        // Server-scoped handlers need no extra details, so addToPool receives a null attachment.
        return null;
    }

    @Override
    public String describeType() {
        return "server-scoped control registration";
    }
}
