package com.dortaria.diffusion.clustering.peers;

import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.clients.ClusterPeerSession;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;

import java.util.concurrent.CompletableFuture;

/**
 * A connection to a member of the cluster, this member included, through
 * which its services are invoked.
 */
public interface ClusterPeerConnection {

    /**
     * Invokes a service on the member.
     *
     * @param serviceId the id of the service
     * @param responseSerialiser reads the response
     * @param service the service, for a member that runs it locally
     * @param session the session making the request
     * @param command the command
     * @param commandBytes the serialised command
     * @param <C> the command type
     * @param <R> the response type
     * @param <S> the session type
     * @return the response
     */
    <C, R, S extends SessionDescription> CompletableFuture<R> onRequest(
        int serviceId,
        ReadSerialiser<R> responseSerialiser,
        CommandService<C, R, ? super S> service,
        S session,
        C command,
        IBytes commandBytes);

    /**
     * @return the locator of the member's services
     */
    ServiceLocator getServiceLocator();

    /**
     * @return the current session to the member
     */
    ClusterPeerSession getCurrentSession();

    /**
     * @return the member
     */
    ClusterMember getPeerClusterMember();
}
