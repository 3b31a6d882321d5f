/*
 * Handles a control request that carries replacement licence bytes. It checks that the caller
 * holds CONTROL_SERVER, passes the raw bytes to the licence loader's reload, and sends whatever
 * reload returns back through the callback. The untyped CommandService entry point casts the
 * request and forwards to the typed overload, so both entry points run the same check.
 */
package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.licence.agent.LicenceLoader;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

/**
 * Control Handler for replacement licence.
 */
public class ReplaceLicenceService implements CommandService {

    /**
     * Checked at runtime in onRequest, and matches the permission named in the annotations.
     */
    private static final ImmutableEnumSet<GlobalPermission> REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.CONTROL_SERVER);

    private final LicenceLoader licenceLoader;

    /**
     * Constructor.
     * @param licenceLoader - The Licence Loader
     */
    public ReplaceLicenceService(
            LicenceLoader licenceLoader) {
        this.licenceLoader = licenceLoader;
    }

    /**
     * Control service to replace the licence.
     */
    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    public void onRequest(
            Object service,
            IBytes request,
            ServiceCallback<ReplaceLicenceResponse> responder) {
        // The check comes first, ahead of any call on the loader.
        AccessControl.check(REQUIRED_PERMISSIONS);

        // The result of reload is sent back unchanged as the response.
        responder.respond(
                licenceLoader.reload(request.toByteArrayInternal()));
    }

    @GlobalPermissions(GlobalPermission.CONTROL_SERVER)
    @Override
    public void onRequest(
            Object service,
            Object request,
            ServiceCallback responder) {

        // A request that is not an IBytes fails here with a ClassCastException, before any
        // permission check is made.
        onRequest(service, (IBytes) request, responder);
    }
}
