/*
 * Extends the local client authenticator so that when local authentication fails, the same request
 * is retried on a cluster peer that offers a global-scope peer authenticator. handleLocalFailure
 * builds a PeerAuthenticatorRequest with this authenticator's handler name and picks a peer
 * connection. It then looks up the peer authenticator service on that connection and sends the
 * command. The peer's answer is applied to the original callback. A missing peer, a missing
 * service reference, a failed send or an empty response each end in abstain.
 */
package com.dortaria.diffusion.server.security.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManagerSupplier;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.AuthenticatorResponse;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorRequest;
import com.dortaria.diffusion.command.commands.control.authentication.PeerAuthenticatorResponse;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.definition.ServerServices;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.loadbalancing.LoadBalancingStrategy;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A {@link ClientAuthenticator} that attempts authentication via a remote
 * peer if the authentication fails locally.
 *
 */
@Immutable
final class ReplicationClientAuthenticator extends ClientAuthenticatorImpl {
    private static final I18nLogger LOG = I18nLogger.getLogger(ReplicationClientAuthenticator.class);

    /**
     * get() is called on every local failure rather than once at construction, so each retry asks
     * the supplier for its manager afresh.
     */
    private final ClusterPeerConnectionManagerSupplier thePeerManagerSupplier;

    /**
     * Constructor.
     *
     * @param handlerName the handler name
     * @param globalControlPoint the global control point for all processes.
     * @param loadBalancingStrategy load balancing strategy
     * @param peerManagerSupplier the {@link ClusterPeerConnectionManagerSupplier}
     */
    ReplicationClientAuthenticator(
            String handlerName,
            ControlRegistry.GlobalControlPoint<AuthenticatorRequest, AuthenticatorResponse> globalControlPoint,
            LoadBalancingStrategy<ServiceWiring> loadBalancingStrategy,
            ClusterPeerConnectionManagerSupplier peerManagerSupplier) {

        super(handlerName, globalControlPoint, loadBalancingStrategy);

        thePeerManagerSupplier = peerManagerSupplier;
    }

    @Override
    protected void handleLocalFailure(
            String principal,
            Credentials credentials,
            Map<String, String> sessionProperties,
            Map<String, String> proposedProperties,
            Authenticator.Callback callback) {

        // The handler name from the superclass goes into the request, and the serving side passes
        // it unchanged to clientAuthenticate.
        final PeerAuthenticatorRequest request =
            new PeerAuthenticatorRequest(
                getHandlerName(),
                principal,
                credentials,
                sessionProperties,
                proposedProperties);

        // A null connection is treated as no peer able to take the request.
        final ClusterPeerConnection connection =
                thePeerManagerSupplier.get().pickPeerConnectionWithGlobalScopeHandler(ServerServices.PEER_AUTHENTICATOR);

        // Having no peer results in an abstention, not a deny.
        if (connection == null) {
            callback.abstain();
            return;
        }

        final ServiceReference<PeerAuthenticatorRequest, PeerAuthenticatorResponse> serviceReference =
                connection.getServiceLocator().obtainService(ServerServices.PEER_AUTHENTICATOR);

        // The peer may lack the service even though it was picked for it; that case also abstains.
        if (serviceReference == null) {
            callback.abstain();
            return;
        }

        // The callback is answered when the future completes, which may be after this method has
        // returned.
        serviceReference.sendCommand(request).whenComplete((result, throwable) -> {
            // The throwable test comes first, so the short-circuit stops result from being
            // dereferenced when the send failed; in the empty-response case the logged throwable
            // is null.
            if (throwable != null || result.getResponse() == null) {
                LOG.debug("Peer {} failed to authenticate: {}", connection, throwable);
                callback.abstain();
            } else {
                // The peer's response applies its own outcome to the original callback, so a peer
                // deny or allow reaches the caller as is.
                result.getResponse().apply(callback);
            }
        });
    }

}
