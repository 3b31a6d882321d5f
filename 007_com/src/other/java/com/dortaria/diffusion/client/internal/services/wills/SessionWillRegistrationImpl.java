/*
 * Registers a session will with the server that removes topics under a path, in two forms. The
 * future-returning form sends the registration and turns any result other than SUCCESS into a
 * HandlerConflictException. On success it returns a Registration whose close sends the matching
 * deregistration. The handler form opens a conversation whose Handler runs a small state machine.
 * Each server reply or close is mapped to a RegistrationHandlerAction and delivered through the
 * conversation, and the action calls the TopicTreeHandler and returns the next state.
 */
package com.dortaria.diffusion.client.internal.services.wills;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.TopicTreeHandler;
import com.dortaria.diffusion.client.features.HandlerConflictException;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.registration.TopicWillParameters;
import com.dortaria.diffusion.control.registration.WillRegistrationResult;
import com.dortaria.diffusion.conversation.AbstractResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.Function;

/**
 * Registers session wills that remove topics.
 *
 */
public class SessionWillRegistrationImpl implements SessionWillRegistration {

  /**
   * Each action receives the current state and returns the next one; the three actions defined
   * here all ignore the current state.
   */
  private interface RegistrationHandlerAction {

    enum State {
      REGISTERING,
      ACTIVE,
      CLOSED
    }

    State onResponse(
        State currentState,
        TopicWillParameters parameters,
        TopicTreeHandler registrationHandler,
        Registration registration);
  }

  /**
   * Success notifies the handler with the registration built in Handler.onOpen and moves to
   * ACTIVE.
   */
  private static final RegistrationHandlerAction REGISTRATION_SUCCESS_ACTION = new RegistrationHandlerAction() {
    @Override
    public RegistrationHandlerAction.State onResponse(RegistrationHandlerAction.State currentState,
                                                      TopicWillParameters parameters,
                                                      TopicTreeHandler registrationHandler,
                                                      Registration registration) {
      registrationHandler.onRegistered(parameters.getTopicPath(), registration);
      return RegistrationHandlerAction.State.ACTIVE;
    }
  };

  /**
   * Any reply other than SUCCESS is reported as a topic tree registration conflict and moves to
   * CLOSED.
   */
  private static final RegistrationHandlerAction REGISTRATION_CONFLICT_ACTION = new RegistrationHandlerAction() {
    @Override
    public RegistrationHandlerAction.State onResponse(RegistrationHandlerAction.State currentState,
                                                      TopicWillParameters parameters,
                                                      TopicTreeHandler registrationHandler,
                                                      Registration registration) {
      registrationHandler.onError(parameters.getTopicPath(), ErrorReason.TOPIC_TREE_REGISTRATION_CONFLICT);
      return RegistrationHandlerAction.State.CLOSED;
    }
  };

  /**
   * Posted after a successful deregistration; it tells the handler the path is closed and moves to
   * CLOSED.
   */
  private static final RegistrationHandlerAction CLOSE_ACTION = new RegistrationHandlerAction() {
    @Override
    public RegistrationHandlerAction.State onResponse(RegistrationHandlerAction.State currentState,
                                                      TopicWillParameters parameters,
                                                      TopicTreeHandler registrationHandler,
                                                      Registration registration) {
      registrationHandler.onClose(parameters.getTopicPath());
      return RegistrationHandlerAction.State.CLOSED;
    }
  };

  /**
   * Both service references are obtained once in the constructor and shared by every registration
   * this instance makes.
   */
  private final ServiceReference<TopicWillParameters, WillRegistrationResult> registrationService;
  private final ServiceReference<TopicWillParameters, Void> deregistrationService;
  private final InternalSession session;

  /**
   * Constructor
   *
   * @param session for the registrations.
   */
  public SessionWillRegistrationImpl(InternalSession session) {
    this.session = session;
    final ServiceLocator serviceLocator = session.getServiceLocator();
    registrationService = serviceLocator.obtainService(StandardServices.TOPIC_SCOPED_WILL_REGISTRATION);
    deregistrationService = serviceLocator.obtainService(StandardServices.TOPIC_SCOPED_WILL_DEREGISTRATION);
  }

  @Override
  public CompletableFuture<Registration> registerRemoveTopics(String topicPath) {
    final TopicWillParameters parameters = new TopicWillParameters(
        topicPath,
        TopicWillParameters.Will.REMOVE_TOPICS);

    final Function<WillRegistrationResult, Registration> resultToRegistration = r -> {
      if (r != WillRegistrationResult.SUCCESS) {
        // Throwing inside thenApply makes the returned future complete exceptionally, so a
        // conflict reaches the caller as a failed future rather than as a Registration.
        throw new HandlerConflictException(
            "Failed to register removeTopicsWithSessionAction"
                + " for topic path '" + topicPath + "' : " + r);
      }

      return new Registration() {
        @Override
        public CompletableFuture<?> close() {
          // Deregistration reuses the same parameters object, so it names the same path and will;
          // the identity mapping only adapts the future's type.
          return deregistrationService.sendCommand(parameters)
              .thenApply(Functions.identity());
        }
      };
    };

    return registrationService.sendCommand(parameters)
        .thenApply(resultToRegistration);
  }

  @Override
  public void registerRemoveTopics(String topicPath, TopicTreeHandler registrationHandler) {
    final TopicWillParameters parameters = new TopicWillParameters(
        topicPath,
        TopicWillParameters.Will.REMOVE_TOPICS);

    final ConversationSet conversations = session.getConversations();
    final Handler handler = new Handler(parameters, registrationHandler);
    // handler::onOpen is given the new conversation id, and the Registration built there uses that
    // id to address this conversation when it is closed.
    final ConversationId cid = conversations.newConversation(handler::onOpen, handler);

    registrationService.sendCommand(
        parameters,
        new ReferenceCallback<WillRegistrationResult>() {
          @Override
          public void onResponse(WillRegistrationResult response) {
            // Replies are posted to the conversation as actions rather than handled here, so every
            // state change goes through Handler.onTypedResponse.
            switch (response) {
              case SUCCESS:
                conversations.respondIfPresent(cid, REGISTRATION_SUCCESS_ACTION);
                break;
              default:
                conversations.respondIfPresent(cid, REGISTRATION_CONFLICT_ACTION);
                break;
            }
          }

          @Override
          public void onFailure(Throwable reason) {
            // Discarding the conversation with the failure is how the error reaches
            // Handler.onDiscard and the caller's handler.
            conversations.discard(cid, reason);
          }
        });
  }

  private final class Handler extends AbstractResponseHandler<RegistrationHandlerAction> {

    private final TopicWillParameters parameters;
    private final TopicTreeHandler registrationHandler;
    /**
     * Assigned in onOpen and read when an action runs; the success action passes it to
     * onRegistered.
     */
    private Registration registration;
    /**
     * Starts as REGISTERING; each action here sets it to ACTIVE or CLOSED, and onDiscard sets it
     * to CLOSED.
     */
    private volatile RegistrationHandlerAction.State state = RegistrationHandlerAction.State.REGISTERING;

    private Handler(
        TopicWillParameters parameters,
        TopicTreeHandler registrationHandler) {
      super(RegistrationHandlerAction.class);
      this.parameters = parameters;
      this.registrationHandler = registrationHandler;
    }

    void onOpen(ConversationId cid) {
      // This future records whether deregistration has finished; once it is done, later close
      // calls send nothing and return the same outcome.
      CompletableFuture<?> result = new WaitProtectedCompletableFuture<>();
      registration = () -> {
        if (!result.isDone()) {
          // On success the close is posted through the conversation as CLOSE_ACTION, so onClose
          // runs inside the handler's state machine. On failure the conversation is discarded,
          // which reports the error, and the future fails as well.
          deregistrationService.sendCommand(parameters)
              .whenComplete((ignored, e) -> {
                ConversationSet conversations = session.getConversations();
                if (e == null) {
                  conversations.respondIfPresent(cid, CLOSE_ACTION);
                  result.complete(null);
                }
                else {
                  conversations.discard(cid, e);
                  result.completeExceptionally(e);
                }
              });
        }
        return result.thenApply(Functions.identity());
      };
    }

    @Override
    protected boolean onTypedResponse(ConversationId id, RegistrationHandlerAction response) {
      // Returns true once the action has moved the state to CLOSED, for example after a conflict
      // reply or a successful close.
      state = response.onResponse(state, parameters, registrationHandler, registration);
      return state == RegistrationHandlerAction.State.CLOSED;
    }

    @Override
    public void onDiscard(ConversationId cid, Throwable reason) {
      registrationHandler.onError(parameters.getTopicPath(),
          ErrorReasonException.localExceptionToErrorReason(reason));
      // Marks the handler closed after reporting the error, the same state that the close and
      // conflict actions leave.
      state = RegistrationHandlerAction.State.CLOSED;
    }
  }
}
