/*
 * Handles a secondary acceptor registration command from an internal client session. It passes the
 * session, the registration's server name and its request id to the remote server services, and
 * binds the callback to the result they return.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.receiver.CommandService;

/**
 * Service that handles the {@link	 SecondaryAcceptorRegistration} command.
 */
public final class SecondaryAcceptorRegistrationService
        implements CommandService<SecondaryAcceptorRegistration, Void, InternalClient> {

    private final RemoteServerServices theRemoteServerServices;

    /**
     * Constructor.
     *
     * @param remoteServerServices {@link RemoteServerServices}.
     */
    public SecondaryAcceptorRegistrationService(RemoteServerServices remoteServerServices) {
        theRemoteServerServices = remoteServerServices;
    }

    @Override
    public void onRequest(
            InternalClient session,
            SecondaryAcceptorRegistration registration,
            ServiceCallback<Void> callback) {
        callback.bind(
                theRemoteServerServices.registerSecondaryAcceptor(
                        session,
                        registration.getServerName(),
                        registration.getRequestId()));
    }

    @Override
    public String toString() {
        // The string form is just the simple class name, since instances hold no state worth
        // showing beyond the shared services.
        return getClass().getSimpleName();
    }
}
