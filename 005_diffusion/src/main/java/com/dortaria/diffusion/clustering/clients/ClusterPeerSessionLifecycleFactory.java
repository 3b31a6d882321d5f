package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.conversation.ConversationSet;

import net.jcip.annotations.ThreadSafe;

/**
 * Factory for constructing a {@link ClusterPeerSessionLifecycle}.
 */
@ThreadSafe
public interface ClusterPeerSessionLifecycleFactory {
  /**
   * Create a {@link ClusterPeerSessionLifecycle} for the given
   * {@link ConversationSet}.
   *
   * @param conversations The conversation set of the session, which must be
   *     discarded when the session is closed
   *
   * @return The created {@link ClusterPeerSessionLifecycle}
   */
  ClusterPeerSessionLifecycle create(ConversationSet conversations);
}
