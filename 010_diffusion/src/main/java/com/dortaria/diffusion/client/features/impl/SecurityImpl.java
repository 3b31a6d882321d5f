/*
 * Implements security queries and reauthentication by sending commands through three service
 * references looked up once in the constructor. Permission queries map the server's permission-set
 * replies to plain sets. Reauthentication sends the principal, credentials and properties, and on
 * a true reply records the new principal on the internal session before the returned future
 * completes.
 */
package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.features.Security;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.command.commands.security.GlobalPermissionsSet;
import com.dortaria.diffusion.command.commands.security.PathPermissionsSet;
import com.dortaria.diffusion.command.commands.security.ReauthenticateRequest;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Provides access to security functions.
 *
 * @see Security
 */
@Immutable
public final class SecurityImpl extends AbstractFeature
        implements Security {

    private final ServiceReference<Void, GlobalPermissionsSet> listGlobalPermissionsService;
    private final ServiceReference<String, PathPermissionsSet> listPathPermissionsService;
    private final ServiceReference<ReauthenticateRequest, Boolean> reauthenticateService;

    /**
     * Constructor.
     *
     * @param session the owning {@link Session}
     * @param internalSession provides access to additional client features and
     *     functions
     */
    public SecurityImpl(Session session, InternalSession internalSession) {
        super(session, internalSession);

        // All three services come from the same locator and are stored in final fields, so lookups
        // happen once per instance.
        final ServiceLocator services = internalSession.getServiceLocator();

        listGlobalPermissionsService = services.obtainService(CommonServices.LIST_GLOBAL_PERMISSIONS);
        listPathPermissionsService = services.obtainService(CommonServices.LIST_PATH_PERMISSIONS);
        reauthenticateService = services.obtainService(CommonServices.RE_AUTHENTICATE);
    }

    @Override
    public CompletableFuture<Set<GlobalPermission>> getGlobalPermissions() {
        // The request type is Void, so null is the only payload. The reply set is unwrapped with
        // getPermissions.
        return listGlobalPermissionsService.sendCommand(null)
            .thenApply(GlobalPermissionsSet::getPermissions);
    }

    @Override
    public CompletableFuture<Set<PathPermission>> getPermissionsForPath(String path) {
        // A null path throws NullPointerException directly from this call. It does not produce an
        // exceptionally completed future, and no command is sent.
        return listPathPermissionsService.sendCommand(Objects.requireNonNull(path, "path is null"))
            .thenApply(PathPermissionsSet::getPermissions);
    }

    @Override
    public CompletableFuture<Boolean> reauthenticate(String principal, Credentials credentials, Map<String, String> properties) {
        // The three null checks run while the request is built, so any null argument throws
        // immediately and nothing is sent.
        return reauthenticateService.sendCommand(
            new ReauthenticateRequest(
                Objects.requireNonNull(principal, "principal is null"),
                Objects.requireNonNull(credentials, "credentials is null"),
                Objects.requireNonNull(properties, "properties is null")
            )
        )
            .thenApply(success -> {
                // The principal is updated only on a true reply; on false the session keeps its
                // previous principal. Because this runs inside thenApply, callers observing
                // completion see the updated principal.
                if (success) {
                    this.internalSession().setPrincipal(principal);
                }

                return success;
            });
    }

}
