package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.replication.streams.ReplicationSession;
import com.dortaria.diffusion.session.impl.InternalSessionId;

/**
 * A session between two servers.
 *
 */
public interface ClusterPeerSession extends ReplicationSession, Sender {

  /**
   * @return The session identifier
   */
  public InternalSessionId getSessionId();

  /**
   * @return Whether the session is connected
   */
  public boolean isConnected();

  /**
   * @return The service wiring for this session
   */
  public ServiceWiring getServiceWiring();


  /**
   * Close the session.
   *
   * @param reason the reason for closing the session
   */
  public void close(CloseReason reason);

  /**
   * @return The protocol version used for the session
   */
  public ProtocolVersion getProtocolVersion();

  /**
   * Cluster peer session close reason.
   */
  public enum CloseReason {
    /**
     * The message channel received a message that could not be parsed as a
     * service message.
     */
    MESSAGE_PARSING_ERROR,
    /**
     * The message channel was unexpectedly closed.
     */
    CONNECTION_LOST,
    /**
     * The remote server removed itself from the cluster and notified this
     * session it was closing as a result.
     */
    SERVER_REMOVED_FROM_CLUSTER,
    /**
     * The session buffer was completely filled.
     */
    MESSAGE_QUEUE_LIMIT_REACHED
  }
}
