package com.dortaria.diffusion.security;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.persistence.model.Model;
import com.dortaria.diffusion.types.ErrorReportList;

/**
 * Command service that applies a script to the system authentication store.
 * <p>
 * This requires the caller to have {@link GlobalPermission#MODIFY_SECURITY}.
 * A script that the store rejects, as one that does not parse, is answered
 * with the errors the store reported.
 */
public final class UpdateSystemAuthenticationService
    implements CommandService<SecurityCommandScript, ErrorReportList, SessionDescription> {

    private static final ImmutableEnumSet<GlobalPermission> MODIFY_SECURITY_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.MODIFY_SECURITY);

    private final SecurityServices theSecurityServices;

    /**
     * Constructor.
     *
     * @param securityServices applies the script to the store
     */
    public UpdateSystemAuthenticationService(SecurityServices securityServices) {
        theSecurityServices = securityServices;
    }

    @Override
    @GlobalPermissions(GlobalPermission.MODIFY_SECURITY)
    public void onRequest(
        SessionDescription session,
        SecurityCommandScript command,
        ServiceCallback<ErrorReportList> callback) {
        AccessControl.check(MODIFY_SECURITY_PERMISSIONS);
        callback.bind(theSecurityServices.update(session, Model.ModelType.SYSTEM_AUTHENTICATION, command));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
