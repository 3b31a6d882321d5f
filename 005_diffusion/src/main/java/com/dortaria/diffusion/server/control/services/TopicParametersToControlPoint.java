/*
 * Resolves topic-scoped registration parameters to the control point for the path they carry. It
 * looks the path up in the path-keyed control points that the registry holds for the service. The
 * caller must hold REGISTER_HANDLER, and unlike the server-scoped resolver, this required set
 * never varies with the service.
 */
package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Converts {@link ControlRegistrationParameters} to a
 * {@link ControlRegistry.ControlPoint} for the path given by
 * {@link TopicControlRegistrationParameters}.
 */
@Immutable
public final class TopicParametersToControlPoint
        extends ParametersToControlPoint<TopicControlRegistrationParameters> {
    /**
     * Checked at runtime, and matches the permission named in the annotation on toControlPoint.
     */
    private static final ImmutableEnumSet<GlobalPermission> REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.REGISTER_HANDLER);

    @GlobalPermissions(GlobalPermission.REGISTER_HANDLER)
    @Override
    ControlRegistry.ControlPoint toControlPoint(
            ControlRegistry registry,
            ServiceDefinition<?, ?> serviceDefinition,
            TopicControlRegistrationParameters parameters)
        throws UnknownControlPointException {
        // The check is made before either registry lookup.
        AccessControl.check(REQUIRED_PERMISSIONS);

        // The lookup has two steps: first the set of path control points for this service, then
        // the entry for one path.
        final ControlRegistry.PathControlPoints<?, ?> pathControlPoints = registry.getPathControlPoints(serviceDefinition);
        // The path comes from the parameters, and a path with no control point is reported through
        // the declared UnknownControlPointException.
        return pathControlPoints.get(parameters.getPath());
    }

    @Override
    String describeType() {
        // Used for diagnostic output, as the base class describes.
        return "topic node scoped control registration";
    }
}
