package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.servers.SecondaryAcceptorRegistration;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link RemoteServers}.
 */
@Immutable
public final class RemoteServersImpl extends AbstractFeature implements InternalRemoteServers {

    /**
     * The proxy for the service that registers this session as a secondary acceptor.
     */
    private final ServiceReference<SecondaryAcceptorRegistration, Void> secondaryAcceptorRegistrationService;

    /**
     * Constructor.
     *
     * @param session the session to which this feature is attached
     * @param internalSession the internal session
     */
    public RemoteServersImpl(Session session, InternalSession internalSession) {
        super(session, internalSession);

        secondaryAcceptorRegistrationService = internalSession
            .getServiceLocator()
            .obtainService(CommonServices.SECONDARY_ACCEPTOR_REGISTRATION);
    }

    @Override
    public CompletableFuture<?> registerSecondaryAcceptor(String serverName, String requestId) {
        internalSession();
        return secondaryAcceptorRegistrationService.sendCommand(
            new SecondaryAcceptorRegistration(
                requireNonNull(serverName, "serverName is null"),
                requireNonNull(requestId, "requestId is null")));
    }
}
