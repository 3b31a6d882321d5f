/*
 * Tracks one registered topic source through the states the server assigns and tells the source
 * about each change. Each change arrives as an old and a new state. An atomic compare-and-set
 * against the locally held state accepts it only when the old state matches, and the source is
 * then activated with a fresh updater, put on standby, or closed. onOpen must run before any state
 * arrives, since it stores the conversation id and builds the handle given to the source.
 */
package com.dortaria.diffusion.client.internal.services.topics.sources;

import com.dortaria.diffusion.client.features.RegisteredHandler;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.AbstractTwoResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.sources.TopicSourceState;
import com.dortaria.diffusion.sources.registration.TopicSourceDeregistrationRequest;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Conversation handler for conversational Topic Source state management.
 */
public class TopicSourceStateHandler extends
    AbstractTwoResponseHandler<TopicSourceState, TopicSourceState> {

  private final AtomicReference<TopicSourceState> currentState = new AtomicReference<>(TopicSourceState.INIT);
  private final TopicSourceUpdaterFactory factory;
  private final InternalSession session;
  private final TopicUpdateControl.TopicSource source;
  private final String topicPath;
  /**
   * Updater from the latest activation, kept so standby or close can stop it; null until the first
   * ACTIVE.
   */
  private TopicSourceUpdater currentUpdater = null;
  private RegisteredHandler registeredHandler;
  private ConversationId boundCID;

  /**
   * Constructor.
   *
   * @param session the control session
   * @param topicPath the topic path or selector
   * @param source the handler for this source
   * @param factory the updater factory
   */
  public TopicSourceStateHandler(InternalSession session, String topicPath, TopicUpdateControl.TopicSource source,
      TopicSourceUpdaterFactory factory) {
    super(TopicSourceState.class, TopicSourceState.class);

    this.session = session;
    this.topicPath = topicPath;
    this.source = source;
    this.factory = factory;
  }

  @Override
  public void onOpen(ConversationId cid) {
    boundCID = cid;
    // Handle passed to the source on activation; closing it asks the server to deregister this
    // conversation.
    registeredHandler = new RegisteredHandler() {
      @Override
      public void close() {
        session.getServiceLocator()
          .obtainService(StandardServices.TOPIC_SOURCE_DEREGISTRATION)
          .sendCommand(
              new TopicSourceDeregistrationRequest(boundCID),
              new ReferenceCallback<Void>() {
                @Override
                public void onResponse(Void response) {
                  finishDeregistration();
                }

                @Override
                public void onFailure() {
                  finishDeregistration();
                }

                // Discarding on both outcomes releases the local conversation even when the server
                // could not be reached.
                private void finishDeregistration() {
                  session.getConversations().discard(boundCID);
                }
              });
      }
    };
  }

  @Override
  protected boolean onTypedResponse(ConversationId cid, TopicSourceState oldState, TopicSourceState newState) {
    // Example: holding INIT, (INIT, ACTIVE) is accepted and activates the source; if (ACTIVE,
    // CLOSED) then arrives while STANDBY is held, the swap fails and an IllegalStateException is
    // thrown.
    if (currentState.compareAndSet(oldState, newState)) {
      return handleState(newState);
    }
    else {
      throw new IllegalStateException(
          "Inconsistent server/client view of Topic Source state. " +
              "Current state: " + currentState.get() + ", expected: " + oldState);
    }
  }

  @Override
  public void onDiscard(ConversationId cid) {
    // Set without comparing, since a discard ends the source whatever state it held.
    currentState.set(TopicSourceState.CLOSED);
    setClosed();
  }

  private boolean handleState(TopicSourceState newState) {
    // Only ACTIVE and STANDBY have their own branch; every other state, INIT included, takes the
    // closed path, the only one returning true.
    switch (newState) {
      case ACTIVE:
        return setActive();
      case STANDBY:
        return setStandby();
      default:
        return setClosed();
    }
  }

  private boolean setClosed() {
    if (currentUpdater != null) {
      currentUpdater.close();
    }

    source.onClosed(topicPath);
    return true;
  }

  private boolean setActive() {
    // A new updater on each activation, so one stopped by standby can never send again.
    currentUpdater = factory.create(boundCID);
    source.onActive(topicPath, registeredHandler, currentUpdater);
    return false;
  }

  private boolean setStandby() {
    if (currentUpdater != null) {
      currentUpdater.close();
    }

    source.onStandBy(topicPath);
    return false;
  }
}
