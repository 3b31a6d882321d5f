/*
 * Maps authenticator registration parameters to a control point: after a permission check, it
 * looks up the registry's global control point for the authenticator service under the name in the
 * parameters. The override taking general parameters checks the same permissions, casts, and hands
 * off to the typed overload, which checks again before the lookup.
 */
package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.control.registration.AuthenticatorRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.control.registry.UnknownControlPointException;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.Immutable;

/**
 * Resolves names of an authenticator.
 *
 */
@Immutable
public final class AuthenticatorParametersToControlPoint extends ParametersToControlPoint {

    /**
     * The registering session needs both AUTHENTICATE and REGISTER_HANDLER; this set and
     * __DIFFUSION_PERMISSIONS_2 hold the same two permissions, one for each overload.
     */
    private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_1 =
        ImmutableEnumSet.of(GlobalPermission.AUTHENTICATE, GlobalPermission.REGISTER_HANDLER);

    private static final ImmutableEnumSet __DIFFUSION_PERMISSIONS_2 =
        ImmutableEnumSet.of(GlobalPermission.AUTHENTICATE, GlobalPermission.REGISTER_HANDLER);

    // Marks the class as already processed by the permission annotations transformer
    private static final boolean __TRANSFORMED_BY_JAVASSIST_MAVEN_PLUGIN__com_dortaria_diffusion_server_security_annotations_processor_PermissionAnnotationsTransformer = true;

    @GlobalPermissions({GlobalPermission.REGISTER_HANDLER, GlobalPermission.AUTHENTICATE})
    ControlRegistry.ControlPoint toControlPoint(
        ControlRegistry registry,
        ServiceDefinition<?, ?> serviceDefinition,
        AuthenticatorRegistrationParameters parameters) throws UnknownControlPointException {
        AccessControl.check(__DIFFUSION_PERMISSIONS_1);
        // The lookup always uses CommonServices.AUTHENTICATOR, so the service definition argument
        // plays no part here; authenticators are keyed by name alone, not by path.
        return registry.getGlobalControlPoint(CommonServices.AUTHENTICATOR, parameters.getName());
    }

    @Override
    String describeType() {
        return "authenticator registration";
    }

    @Override
    @GlobalPermissions({GlobalPermission.REGISTER_HANDLER, GlobalPermission.AUTHENTICATE})
    ControlRegistry.ControlPoint toControlPoint(
        ControlRegistry registry,
        ServiceDefinition definition,
        ControlRegistrationParameters parameters) throws UnknownControlPointException {
        AccessControl.check(__DIFFUSION_PERMISSIONS_2);
        // The cast raises ClassCastException when the parameters are not authenticator parameters,
        // and it runs only after the permission check has passed.
        return toControlPoint(registry, definition, (AuthenticatorRegistrationParameters) parameters);
    }
}
