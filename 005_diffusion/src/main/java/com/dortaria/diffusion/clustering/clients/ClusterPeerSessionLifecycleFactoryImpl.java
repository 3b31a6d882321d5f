/*
 * Each call returns a new lifecycle that starts in the connecting state and discards the given
 * conversations when it closes.
 */
package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.conversation.ConversationSet;

/**
 * Default implementation.
 */
public final class ClusterPeerSessionLifecycleFactoryImpl implements ClusterPeerSessionLifecycleFactory {

  @Override
  public ClusterPeerSessionLifecycle create(ConversationSet conversations) {
    return new ClusterPeerSessionLifecycleImpl(conversations);
  }
}
