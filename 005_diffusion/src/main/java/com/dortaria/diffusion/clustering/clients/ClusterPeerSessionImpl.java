package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.clustering.ClusterMember;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.replication.streams.inbound.ReplicationStreamRouting;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

/**
 * Cluster peer session implementation, encapsulating all behaviours of a
 * cluster peer session.
 *
 */
@Immutable
public final class ClusterPeerSessionImpl implements ClusterPeerSession {

  /**
   * All fields are final and set only by the constructor. State that changes over time, such as
   * whether the session is connected or closed, is held by the lifecycle, not here.
   */
  private final InternalSessionId sessionId;
  private final String description;
  private final ProtocolVersion protocolVersion;
  private final ClusterMember establishingMember;
  private final ClusterPeerSessionLifecycle lifecycle;
  private final Consumer<CloseReason> onCloseInitiated;
  private final ServiceWiring serviceWiring;
  private final ReplicationStreamRouting replicationStreamRouting;
  private final Sender sender;


  /**
   * Constructor.
   *
   * @param sessionId Session ID
   * @param description Description for this session
   * @param protocolVersion Version of the protocol used for the session
   * @param establishingMember Cluster member from which the session was
   * established
   * @param lifecycle The session lifecycle
   * @param onCloseInitiated Callback to notify of close initiation by this
   * session
   * @param serviceWiring The service wiring
   * @param replicationStreamRouting The replication stream routing
   * @param sender For sending messages to the remote member
   */
  public ClusterPeerSessionImpl(
      InternalSessionId sessionId,
      String description,
      ProtocolVersion protocolVersion,
      ClusterMember establishingMember,
      ClusterPeerSessionLifecycle lifecycle,
      Consumer<CloseReason> onCloseInitiated,
      ServiceWiring serviceWiring,
      ReplicationStreamRouting replicationStreamRouting,
      Sender sender) {

    this.sessionId = sessionId;
    this.description = description;
    this.protocolVersion = protocolVersion;
    this.establishingMember = establishingMember;
    this.lifecycle = lifecycle;
    this.onCloseInitiated = onCloseInitiated;
    this.serviceWiring = serviceWiring;
    this.replicationStreamRouting = replicationStreamRouting;
    this.sender = sender;
  }

  @Override
  public InternalSessionId getSessionId() {
    return sessionId;
  }

  @Override
  public void close(CloseReason reason) {
    // The lifecycle reports true only for the call that actually closed the session, so
    // onCloseInitiated runs at most once, however many times or from however many threads close is
    // called.
    if (lifecycle.close(this, reason)) {
      onCloseInitiated.accept(reason);
    }
  }

  @Override
  public ServiceWiring getServiceWiring() {
    return serviceWiring;
  }

  @Override
  public boolean isConnected() {
    // False both before the lifecycle has been opened and after it has been closed.
    return lifecycle.isConnected();
  }

  @Override
  public ProtocolVersion getProtocolVersion() {
    return protocolVersion;
  }

  @Override
  public ClusterMember getEstablishingClusterMember() {
    return establishingMember;
  }

  @Override
  public ReplicationStreamRouting getReplicationStreamRouting() {
    return replicationStreamRouting;
  }

  @Override
  public String toString() {
    // The description is what appears wherever the session is logged with a placeholder, for
    // example "Closing {} because {}".
    return description;
  }

  @Override
  public void send(Message message) {
    // Messages go straight to the sender without checking the lifecycle, so a send is passed on
    // even when the session is not connected.
    sender.send(message);
  }
}
