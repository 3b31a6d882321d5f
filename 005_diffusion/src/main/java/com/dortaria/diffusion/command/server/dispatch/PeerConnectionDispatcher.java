package com.dortaria.diffusion.command.server.dispatch;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnection;
import com.dortaria.diffusion.clustering.peers.ClusterPeerConnectionManagerSupplier;
import com.dortaria.diffusion.clustering.routing.ClusterRouting;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.routing.AbstractBroadcastToAllPartitionsResult;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.server.v4.DispatchToUpdateStreamId;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.replication.partitions.PartitionOwners;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Routes commands to the member of the cluster that owns a partition, over
 * the connection to that member: a member's own connection runs them here,
 * the connection to another member forwards them in their serialised form.
 */
@Immutable
public final class PeerConnectionDispatcher
    implements DispatchToPathOwner, DispatchToPartitionOwner, DispatchToAllPartitions, DispatchToUpdateStreamId {

    private final ClusterRouting routing;
    private final TopicPartitioning partitioning;
    private final ClusterPeerConnectionManagerSupplier connections;
    private final SerialisationContext serialisers;
    private final PartitionOwners partitionOwners;

    /**
     * Constructor.
     *
     * @param routing the owners of the partitions
     * @param partitioning the partitions of the paths
     * @param connections the connections to the members, created after this
     * @param serialisers serialises the commands routed by their definition
     * @param partitionOwners the number of partitions
     */
    public PeerConnectionDispatcher(
        ClusterRouting routing,
        TopicPartitioning partitioning,
        ClusterPeerConnectionManagerSupplier connections,
        SerialisationContext serialisers,
        PartitionOwners partitionOwners) {
        this.routing = routing;
        this.partitioning = partitioning;
        this.connections = connections;
        this.serialisers = serialisers;
        this.partitionOwners = partitionOwners;
    }

    @Override
    public <C, R> CompletableFuture<R> routeToPartitionOwner(
        int serviceId,
        ReadSerialiser<R> responseSerialiser,
        CommandService<C, R, ? super SessionDescription> service,
        SessionDescription from,
        IBytes bytesToForward,
        C command,
        int partition) {

        final ClusterPeerConnection connection = ownerOf(partition);
        if (connection == null) {
            return noRoute();
        }
        return connection.onRequest(serviceId, responseSerialiser, service, from, command, bytesToForward);
    }

    /**
     * {@inheritDoc}
     * <p>
     * The command is forwarded in the form of the session's client type and
     * protocol. It is routed only to another member: a partition that this
     * member owns again is reported as repartitioned.
     */
    @Override
    public <C, R> CompletableFuture<R> routeToPartitionOwner(
        SessionDescription from,
        ServiceDefinition<C, R> service,
        C command,
        int partition) {

        final ClusterPeerConnection connection = ownerOf(partition);
        if (connection == null) {
            return noRoute();
        }
        if (connection == connections.get().getLocalConnection()) {
            return CompletableFuture.failedFuture(new ErrorReasonException(
                ErrorReason.CLUSTER_REPARTITION, "This server owns partition " + partition + " again"));
        }
        final ClientType type = from.getConnectionType().getClientType();
        final int protocol = from.getProtocolVersion().asByte();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            service.requestSerialiserFor(serialisers, type, protocol).write(out, command);
        }
        catch (IOException e) {
            return CompletableFuture.failedFuture(e);
        }
        return connection.onRequest(
            service.getID(),
            service.responseSerialiserFor(serialisers, type, protocol),
            null,
            from,
            command,
            IBytes.toIBytes(out.toByteArray()));
    }

    @Override
    public <C, R> CompletableFuture<R> forwardToPathOwner(
        int serviceId,
        ReadSerialiser<R> responseSerialiser,
        CommandService<C, R, ? super SessionDescription> service,
        SessionDescription from,
        IBytes bytesToForward,
        C command,
        String owner) {

        return routeToPartitionOwner(
            serviceId, responseSerialiser, service, from, bytesToForward, command, partitioning.pathToPartitionId(owner));
    }

    @Override
    public <C, R> CompletableFuture<R> sendToPathOwner(ServiceDefinition<C, R> service, C command, String owner) {
        final ClusterPeerConnection connection = ownerOf(partitioning.pathToPartitionId(owner));
        if (connection == null) {
            return noRoute();
        }
        return connection.getServiceLocator().obtainService(service).sendCommand(command).toCompletableFuture();
    }

    /**
     * {@inheritDoc}
     * <p>
     * The command is sent once to each member that owns partitions. Unless
     * the results cover every partition, the future fails as repartitioned.
     */
    @Override
    public <C, R extends AbstractBroadcastToAllPartitionsResult> CompletableFuture<List<R>> broadcastToAllPartitions(
        ServiceDefinition<C, R> service,
        C command) {

        final int partitions = partitionOwners.getPartitionCount();
        final Set<ClusterPeerConnection> owners = new LinkedHashSet<>();
        for (int partition = 0; partition < partitions; partition++) {
            final ClusterPeerConnection connection = ownerOf(partition);
            if (connection == null) {
                return noRoute();
            }
            owners.add(connection);
        }
        final List<CompletableFuture<R>> results = owners.stream()
            .map(owner -> owner.getServiceLocator().obtainService(service).sendCommand(command).toCompletableFuture())
            .collect(Collectors.toList());
        return CompletableFuture.allOf(results.toArray(new CompletableFuture<?>[0])).thenCompose(done -> {
            final List<R> responses = results.stream().map(CompletableFuture::join).collect(Collectors.toList());
            if (responses.stream().mapToInt(AbstractBroadcastToAllPartitionsResult::getPartitions).sum() < partitions) {
                return CompletableFuture.failedFuture(new ErrorReasonException(
                    ErrorReason.CLUSTER_REPARTITION, "Not every partition was reached"));
            }
            return CompletableFuture.completedFuture(responses);
        });
    }

    /**
     * {@inheritDoc}
     * <p>
     * A stream of a topic that is not replicated runs here.
     */
    @Override
    public <C, R> CompletableFuture<R> routeToUpdateStreamId(
        int serviceId,
        ReadSerialiser<R> responseSerialiser,
        CommandService<C, R, ? super SessionDescription> service,
        SessionDescription session,
        IBytes commandData,
        C command,
        UpdateStreamId updateStreamId) {

        final ClusterPeerConnection connection = updateStreamId.isClustered() ?
            ownerOf(updateStreamId.getPartitionId()) :
            connections.get().getLocalConnection();
        if (connection == null) {
            return noRoute();
        }
        return connection.onRequest(serviceId, responseSerialiser, service, session, command, commandData);
    }

    /**
     * @return the connection to the owner of the partition, or null if it has
     *         none or no connection to it is known
     */
    private ClusterPeerConnection ownerOf(int partition) {
        final ClusterMember owner = routing.partitionIdToClusterMember(partition);
        return owner == null ? null : connections.get().getConnection(owner.getUuid());
    }

    private static <R> CompletableFuture<R> noRoute() {
        return CompletableFuture.failedFuture(new ErrorReasonException(ErrorReason.CLUSTER_ROUTING));
    }
}
