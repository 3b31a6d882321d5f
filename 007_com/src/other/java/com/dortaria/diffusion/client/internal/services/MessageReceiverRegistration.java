package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.topics.MessagingControl;

import java.util.List;

import java8.util.concurrent.CompletableFuture;

/**
 * Provides registration of message handlers for messages sent to a path.
 */
public interface MessageReceiverRegistration {

  /**
   * Registers a {@link MessagingControl.MessageHandler} for messages sent to the specified route.
   *
   * @param toRoute the endpoint string that represents the route that messages should be sent to.
   * @param handler the handler for messaging control events associated with this route.
   * @param sessionProperties A list of session properties that should be sent over with messages forwarded to the
   * implementing client.
   */
  void registerMessageHandler(
      String toRoute,
      MessagingControl.MessageHandler handler,
      List<String> sessionProperties);

  /**
   * Registers a {@link MessagingControl.MessageHandlerStream} for messages sent to the specified route.
   *
   * @param toRoute the endpoint string that represents the route that messages should be sent to.
   * @param handler the handler for messaging control events associated with this route.
   * @param sessionProperties A list of session properties that should be sent over with messages forwarded to the
   * implementing client.
   * @return A future to indicate when this operation has completed and provide a registration handle.
   */
  CompletableFuture<Registration> registerMessageHandler(String toRoute,
      MessagingControl.MessageHandlerStream handler, List<String>
      sessionProperties);

}
