/*
 * Resolves registration parameters to the single server-wide control point for a service, after a
 * permission check whose required set depends on that service. The parameters themselves are never
 * read: the service definition alone chooses both the permissions and the control point. The same
 * checkAccess method supplies the set for the runtime check and is also named in the annotation
 * expression.
 */
package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Converts {@link ControlRegistrationParameters} to a server-scoped
 * {@link ControlRegistry.ControlPoint}.
 */
@Immutable
public final class ServerParametersToControlPoint
    extends ParametersToControlPoint<ControlRegistrationParameters> {

    /**
     * Registering the queue event handler needs VIEW_SESSION as well as REGISTER_HANDLER.
     */
    private static final ImmutableEnumSet<GlobalPermission> QUEUE_EVENT_HANDLER_PERMISSIONS =
        ImmutableEnumSet.of(
            GlobalPermission.REGISTER_HANDLER,
            GlobalPermission.VIEW_SESSION);

    /**
     * The default set, used for every other service.
     */
    private static final ImmutableEnumSet<GlobalPermission> REGISTER_HANDLER_PERMISSIONS =
        ImmutableEnumSet.of(
            GlobalPermission.REGISTER_HANDLER);

    @GlobalPermissions(expression = "checkAccess($2)")
    @Override
    ControlRegistry.ControlPoint toControlPoint(
            ControlRegistry registry,
            ServiceDefinition<?, ?> serviceDefinition,
            ControlRegistrationParameters parameters)
        throws UnknownControlPointException {

        // The required set is computed from the service definition, and the check is made before
        // the registry lookup.
        AccessControl.check(checkAccess(serviceDefinition));
        // An UnknownControlPointException from the registry propagates to the caller unchanged.
        return registry.getGlobalControlPoint(serviceDefinition);
    }

    @Override
    String describeType() {
        return "server-scoped control registration";
    }

    /**
     * Takes Object and casts it, so a value that is not a ServiceDefinition fails with a
     * ClassCastException. For QUEUE_EVENT_HANDLER this returns two permissions, and for any other
     * service it returns REGISTER_HANDLER alone.
     */
    private static ImmutableEnumSet<GlobalPermission> checkAccess(
        Object serviceDefinition) {
        final ServiceDefinition<?, ?> service = (ServiceDefinition<?, ?>) serviceDefinition;
        // Calling equals on the constant means a null definition is not equal and falls through to
        // the default set.
        if (CommonServices.QUEUE_EVENT_HANDLER.equals(service)) {
            return QUEUE_EVENT_HANDLER_PERMISSIONS;
        }

        return REGISTER_HANDLER_PERMISSIONS;
    }
}
