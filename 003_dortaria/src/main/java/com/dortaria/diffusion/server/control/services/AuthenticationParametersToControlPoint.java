/*
 * Maps authentication registration parameters to a server control point looked up by both service
 * definition and handler name. It passes the requested details through as the attachment kept with
 * the registration, and describeType supplies the label used by
 * AbstractControlRegistration.toString.
 */
package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.control.registration.AuthenticationControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;

import net.jcip.annotations.Immutable;

/**
 * Converts {@link AuthenticationControlRegistrationParameters} content into a server-scoped control handler and
 * details that can be used by the handler.
 * 
 */
@Immutable
@SuppressWarnings("PMD.AvoidDuplicateLiterals")
public final class AuthenticationParametersToControlPoint
    implements ParametersToControlPoint<AuthenticationControlRegistrationParameters> {

    @Override
    public ControlRegistry.ControlPoint toControlPoint(ControlRegistry registry,
        AuthenticationControlRegistrationParameters parameters)
        throws UnknownControlPointException {

        // Unlike the server-scoped mapping, the handler name narrows this lookup, and
        // UnknownControlPointException from the registry propagates to the caller.
        return registry.getServerControlPoint(parameters.getServiceDefinition(), parameters.getHandlerName());
    }

    @Override
    public Object toAttachment(AuthenticationControlRegistrationParameters parameters) {

        return parameters.getRequestedDetails();
    }

    @Override
    public String describeType() {
        return "authentication control registration";
    }
}
