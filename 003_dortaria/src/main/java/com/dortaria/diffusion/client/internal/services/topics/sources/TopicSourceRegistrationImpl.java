/*
 * Registers topic sources with the server and relays their state changes to the client side. Each
 * registration opens a conversation with its own TopicSourceStateHandler and puts that
 * conversation's id in the registration request. The server's reply is fed into the conversation
 * as the first change from INIT. Later changes arrive as requests on the state service that the
 * constructor adds to the registry, and each one feeds its old and new state into the conversation
 * named in the request.
 */
package com.dortaria.diffusion.client.internal.services.topics.sources;

import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.sources.TopicSourceState;
import com.dortaria.diffusion.sources.registration.TopicSourceRegistrationRequest;
import com.dortaria.diffusion.sources.registration.TopicSourceStateRequest;

/**
 * Registers topic sources with diffusion server.
 */
public class TopicSourceRegistrationImpl implements TopicSourceRegistration {

  private final InternalSession session;
  private final TopicSourceUpdaterFactory factory;
  private final ServiceReference<TopicSourceRegistrationRequest, TopicSourceState> registration;

  /**
   * Constructor.
   *
   * @param session the control session
   * @param serviceRegistry the control service registry
   */
  public TopicSourceRegistrationImpl(InternalSession session, MutableServiceRegistry serviceRegistry) {
    this.session = session;
    // One updater factory is shared by every source registered through this instance.
    factory = new TopicSourceUpdaterFactory(session);
    registration = session.getServiceLocator().obtainService(StandardServices.TOPIC_SOURCE_REGISTRATION);
    // The state service is added during construction, so it exists before any registration can be
    // sent and a pushed state change always has a receiver.
    serviceRegistry.add(StandardServices.TOPIC_SOURCE_STATE, new TopicSourceStateService());
  }

  @Override
  public void registerTopicSource(String topicPath, TopicUpdateControl.TopicSource handler) {
    // The conversation is opened before sending because the request must carry its id, the same id
    // later used by updaters and deregistration.
    final ConversationId cid =
        session.getConversations().newConversation(
            new TopicSourceStateHandler(session, topicPath, handler, factory));

    registration.sendCommand(
        new TopicSourceRegistrationRequest(cid, topicPath),
        new ReferenceCallback<TopicSourceState>() {

          @Override
          public void onResponse(TopicSourceState response) {
            // INIT is given as the old state to match the handler's starting state, so its
            // compare-and-set accepts this first transition.
            session.getConversations().respond(cid, TopicSourceState.INIT, response);
          }

          @Override
          public void onFailure() {
            // With no reply there is no state to deliver, so the conversation opened above is
            // dropped.
            session.getConversations().discard(cid);
          }
        });
  }

  private class TopicSourceStateService
      implements CommandService<TopicSourceStateRequest, Void, InternalSession> {

    @Override
    public void onRequest(InternalSession sender, TopicSourceStateRequest request,
      CommandService.ServiceCallback<Void> callback) {
      session.getConversations().respond(
          request.getConversationId(),
          request.getOldState(),
          request.getNewState());

      // Acknowledged with a null Void result once the change has been handed to the conversation.
      callback.respond(null);
    }

    @Override
    public String toString() {
      return this.getClass().getSimpleName();
    }
  }
}
