/*
 * Lets a session register handlers for messages forwarded to a path, and delivers those messages
 * to the right handler. The constructor installs MessageReceiverService for inbound forwarded
 * sends. Both registerMessageHandler variants wrap the caller's handler in an adapter and pass it
 * to registerHandler, which opens a conversation for the adapter and then asks the server to
 * register the path against that conversation. Each inbound request names its conversation, so the
 * service routes it back to the adapter, which unpacks it into an onMessage call.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.topics.MessagingControl;
import com.dortaria.diffusion.client.internal.routing.ReceiveContextImpl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.types.SendOptions;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.ClientForwardSendRequest;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.List;

import java8.util.concurrent.CompletableFuture;

/**
 * Message Receiver registration.
 */
public class MessageReceiverRegistrationImpl extends AbstractRegistration implements MessageReceiverRegistration {

  /**
   * Constructor.
   *
   * @param session to attach
   * @param services to register the service
   */
  public MessageReceiverRegistrationImpl(
      InternalSession session,
      MutableServiceRegistry services
  ) {
    super(session);
    // The receiving service is added once per instance, under the same service id that
    // registerHandler puts in its registration parameters, so forwarded messages for every
    // registered path arrive through it.
    services.add(StandardServices.SEND_RECEIVER_CLIENT, new MessageReceiverService());
  }

  @Override
  public CompletableFuture<Registration> registerMessageHandler(
      String path,
      MessagingControl.MessageHandlerStream handler,
      List<String> sessionProperties) {
    // The same future is given to the adapter and returned to the caller, so whatever completes it
    // inside the adapter also completes the caller's registration.
    final WaitProtectedCompletableFuture<Registration> result = new WaitProtectedCompletableFuture<>();

    registerHandler(
        path,
        sessionProperties,
        new AbstractHandlerAdapter<ClientForwardSendRequest>(result) {
          @Override
          public void respondToHandler(ClientForwardSendRequest response) {
            // Headers come from the send options and session properties come from the request
            // itself; together they form the receive context passed with each message.
            final SendOptions options = response.getSendOptions();
            handler.onMessage(
                response.getSession(),
                response.getTopicPath(),
                response.getContent(),
                new ReceiveContextImpl(options.getHeaderList(), response.getSessionProperties()));
          }

          @Override
          protected void reportPostRegistrationError(Throwable reason) {
            // Errors after registration are converted to an ErrorReason before they reach the
            // stream handler.
            handler.onError(ErrorReasonException.localExceptionToErrorReason(reason));
          }

          @Override
          public void closeHandler() {
            handler.onClose();
          }

          @Override
          public String toString() {
            return handler.toString();
          }
        });

    return result;
  }

  @Override
  public void registerMessageHandler(
      String path,
      MessagingControl.MessageHandler handler,
      List<String> sessionProperties) {

    registerHandler(
        path,
        sessionProperties,
        new AbstractLegacyHandlerAdapter<ClientForwardSendRequest>() {
          @Override
          public void activateHandler(InternalRegistration registration) {
            // The legacy handler learns of activation through this callback, which gets the path
            // and a registration handle, instead of through a returned future.
            handler.onActive(path, registration);
          }

          @Override
          public void respondToHandler(ClientForwardSendRequest response) {
            final SendOptions options = response.getSendOptions();
            handler.onMessage(
                response.getSession(),
                response.getTopicPath(),
                response.getContent(),
                new ReceiveContextImpl(options.getHeaderList(), response.getSessionProperties()));
          }

          @Override
          public void closeHandler() {
            handler.onClose(path);
          }

          @Override
          public String toString() {
            return handler.toString();
          }
        });
  }

  private void registerHandler(
      String path,
      List<String> sessionProperties,
      HandlerAdapter<ClientForwardSendRequest> apiAdapter) {
    // Registration and deregistration send these same parameters, so the close action removes
    // exactly what was registered.
    final MessageReceiverControlRegistrationParameters parameters =
        new MessageReceiverControlRegistrationParameters(StandardServices.SEND_RECEIVER_CLIENT, ControlGroup.DEFAULT,
            path, sessionProperties);

    InternalSession internalSession = getInternalSession();
    ServiceReference<MessageReceiverControlRegistrationRequest, Void> registration =
        internalSession.getServiceLocator().obtainService(StandardServices.MESSAGE_RECEIVER_CONTROL_REGISTRATION);
    ServiceReference<MessageReceiverControlRegistrationParameters, Void> deregistration =
        internalSession.getServiceLocator().obtainService(StandardServices.MESSAGE_RECEIVER_CONTROL_DEREGISTRATION);

    // The conversation is created before the registration is sent because its id travels in the
    // request; its close action ignores its argument and sends the deregistration command.
    final ConversationId cid =
        createConversation(
            apiAdapter,
            ignored -> deregistration.sendCommand(parameters));

    // The callback is bound to the same conversation id, which links the server's reply to this
    // conversation.
    registration.sendCommand(
        new MessageReceiverControlRegistrationRequest(parameters, cid),
        new RegistrationReferenceCallback(cid));
  }

  private static final class MessageReceiverService
      extends AbstractCommandService<ClientForwardSendRequest, Void, InternalSession> {

    @Override
    public void safeOnRequest(
        InternalSession session,
        ClientForwardSendRequest request,
        CommandService.ServiceCallback<Void> callback) throws NoSuchConversationException {
      // The request's context names the conversation opened by registerHandler, and responding
      // with the request hands it to that conversation's adapter; the method declares
      // NoSuchConversationException for this lookup, and the acknowledgement is sent only after
      // delivery is passed on.
      session.getConversations().respond(request.getContext(), request);
      callback.respond(null);
    }
  }
}
