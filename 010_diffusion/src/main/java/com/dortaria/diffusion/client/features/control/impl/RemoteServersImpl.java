/*
 * Turns remote server management calls into commands on five services that are looked up on the
 * session's service locator once, in the constructor, and hands their futures back to the caller.
 * Creation sends the definition and turns a result that carries errors into a failed future.
 * Listing reduces the reply to its server list, checking returns the reply as it is, and removal
 * returns a dependent future. Secondary acceptor registration wraps the server name and request id
 * in one registration value. All fields are final and are set only in the constructor.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.ErrorReportsException;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.servers.CreateRemoteServerResult;
import com.dortaria.diffusion.servers.ListRemoteServersResult;
import com.dortaria.diffusion.servers.RemoteServerDefinition;
import com.dortaria.diffusion.servers.SecondaryAcceptorRegistration;

import java.util.List;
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
     * Each reference is typed by request, then reply. Creation sends a definition and gets back a
     * result holding errors and the stored server. Listing sends nothing. Checking and removal
     * each send a server name.
     */
    private final ServiceReference<RemoteServerDefinition, CreateRemoteServerResult> createRemoteServerService;
    private final ServiceReference<Void, ListRemoteServersResult> listRemoteServersService;
    private final ServiceReference<String, CheckRemoteServerResult> checkRemoteServerService;
    private final ServiceReference<String, Void> removeRemoteServerService;

    /**
     * Constructor.
     *
     * @param session the session to which this feature is attached
     * @param internalSession the internal session
     */
    public RemoteServersImpl(Session session, InternalSession internalSession) {
        super(session, internalSession);

        // Every service is obtained here once and reused by every later call, so no call consults
        // the locator again.
        secondaryAcceptorRegistrationService = internalSession
            .getServiceLocator()
            .obtainService(CommonServices.SECONDARY_ACCEPTOR_REGISTRATION);
        createRemoteServerService =
            internalSession.getServiceLocator().obtainService(CommonServices.CREATE_REMOTE_SERVER);
        listRemoteServersService =
            internalSession.getServiceLocator().obtainService(CommonServices.LIST_REMOTE_SERVERS);
        checkRemoteServerService =
            internalSession.getServiceLocator().obtainService(CommonServices.CHECK_REMOTE_SERVER);
        removeRemoteServerService =
            internalSession.getServiceLocator().obtainService(CommonServices.REMOVE_REMOTE_SERVER);
    }

    /**
     * The cast requires a RemoteServerDefinition, so any other RemoteServer implementation fails
     * with ClassCastException before a command is sent. On success the future holds the server
     * taken from the result, not the object that was passed in.
     */
    @Override
    public CompletableFuture<RemoteServer> createRemoteServer(RemoteServer remoteServer) {
        // The builders make definitions that carry the credentials the server connects with
        return createRemoteServerService
            .sendCommand((RemoteServerDefinition) requireNonNull(remoteServer, "remoteServer is null"))
            .thenCompose(result -> {
                // An empty error list is the only success case. A non-empty list fails the future
                // even if the result also holds a server.
                if (result.getErrors().isEmpty()) {
                    return CompletableFuture.completedFuture(result.getRemoteServer());
                }
                // thenCompose flattens this stage, so the caller's future fails with this
                // ErrorReportsException, carrying every reported error, as its cause.
                final CompletableFuture<RemoteServer> cf = new CompletableFuture<>();
                cf.completeExceptionally(new ErrorReportsException("Invalid remote server", result.getErrors()));
                return cf;
            });
    }

    @Override
    public CompletableFuture<List<RemoteServer>> listRemoteServers() {
        // The list service takes no request value, so null is sent. The reply is reduced to its
        // list of servers.
        return listRemoteServersService.sendCommand(null).thenApply(ListRemoteServersResult::getServers);
    }

    @Override
    public CompletableFuture<CheckRemoteServerResult> checkRemoteServer(String name) {
        return checkRemoteServerService.sendCommand(requireNonNull(name, "name is null"));
    }

    @Override
    public CompletableFuture<?> removeRemoteServer(String name) {
        // thenApply returns a new dependent future, so a caller that cancels or completes the
        // returned future leaves the service's own future untouched.
        return removeRemoteServerService.sendCommand(requireNonNull(name, "name is null")).thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<?> registerSecondaryAcceptor(String serverName, String requestId) {
        // This runs before the registration value is built; the session it returns is not needed
        // here.
        internalSession();
        return secondaryAcceptorRegistrationService.sendCommand(
            new SecondaryAcceptorRegistration(
                requireNonNull(serverName, "serverName is null"),
                requireNonNull(requestId, "requestId is null")));
    }
}
