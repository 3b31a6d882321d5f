package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.client.features.ClusterRoutingException;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

/**
 * The state of a cluster peer session.
 *
 */
final class ClusterPeerSessionLifecycleImpl implements ClusterPeerSessionLifecycle {

  private static final Logger LOG =
      I18nLogger.getLogger(ClusterPeerSessionLifecycleImpl.class);

  /**
   * State only moves forward: CONNECTING to CONNECTED through open, and any state to CLOSED
   * through close.
   */
  private final AtomicReference<State> state =
      new AtomicReference<>(State.CONNECTING);

  private final ConversationSet conversations;

  /**
   * Constructor.
   *
   * @param conversations conversations to discard when the session closes
   */
  ClusterPeerSessionLifecycleImpl(ConversationSet conversations) {
    this.conversations = conversations;
  }

  @Override
  public boolean close(ClusterPeerSession session, ClusterPeerSession.CloseReason reason) {
    // getAndSet makes close idempotent. Only the first caller sees a state other than CLOSED,
    // discards the conversations and returns true. Later callers, whatever their reason, return
    // false, so the first reason wins.
    State oldState = state.getAndSet(State.CLOSED);
    if (!State.CLOSED.equals(oldState)) {
      conversations.discardAll(
          new ClusterRoutingException(
              "Peer connection lost: " + reason +
              ". Check cluster health if this problem persists.")
      );
      LOG.debug(
          "Closing {} because {}", session, reason);
      return true;
    }
    return false;
  }

  @Override
  public boolean open() {
    // Succeeds only from CONNECTING. A session closed before it was opened can never become
    // connected.
    return state.compareAndSet(State.CONNECTING, State.CONNECTED);
  }

  @Override
  public boolean isConnected() {
    return State.CONNECTED.equals(state.get());
  }

  /**
   * The session state.
   */
  private enum State {
    /**
     * A connection has been instantiated but not yet opened.
     */
    CONNECTING,

    /**
     * A connection has been opened.
     */
    CONNECTED,

    /**
     * Closed.
     */
    CLOSED
  }
}
