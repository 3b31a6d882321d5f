package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.client.internal.routing.ReceiveContextImpl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.streams.MessageStreamRegistry;
import com.dortaria.diffusion.client.types.ReceiveContext;
import com.dortaria.diffusion.command.commands.send.SendRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Set;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Service responsible for receiving messages and
 * sending them through to the relevant {@link Messaging.MessageStream}
 * handlers.
 * <p>
 * If a message has been received that has no registered
 * {@link Messaging.MessageStream} to pass it to, then an error is returned.
 */
@ThreadSafe
public final class MessageService implements CommandService<SendRequest, Void, InternalSession> {

  private static final Logger LOG = I18nLogger.getLogger(MessageService.class);

  private final MessageStreamRegistry registry;

  /**
   * Constructor.
   *
   * @param registry the stream registry to look up the appropriate stream for messages
   */
  public MessageService(MessageStreamRegistry registry) {
    this.registry = registry;
  }

  @Override
  public void onRequest(InternalSession session, SendRequest message, CommandService.ServiceCallback<Void> callback) {
    final String path = message.getMessagePath();
    // Every stream that the registry returns for the path is notified, and all of them share one
    // content and one context.
    final Set<Messaging.MessageStream> streams = registry.getStreamsToNotify(path);

    // With no stream to deliver to, the sender gets an UNHANDLED_MESSAGE failure rather than an
    // empty success.
    if (streams.isEmpty()) {
      final InternalSessionId sessionId = session.getSessionId();
      LOG.info("MESSAGING_NO_STREAMS", sessionId, path);
      callback.fail(
          ErrorReason.UNHANDLED_MESSAGE,
          "Session " + sessionId +
              " has no registered streams for message sent to path '" + message.getMessagePath() + "'");
      return;
    }

    final Content content = message.getContent();
    final ReceiveContext context = new ReceiveContextImpl(message.getSendOptions().getHeaderList());

    for (Messaging.MessageStream stream : streams) {
      // An exception from one stream is logged and does not stop delivery to the rest or change
      // the reply.
      try {
        stream.onMessageReceived(path, content, context);
      }
      catch (Exception e) {
        LOG.error("MESSAGING_STREAM_EXCEPTION", stream, e);
      }
    }

    // Success is sent once, after every stream has been called, even if some of them threw.
    callback.respond(null);
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName();
  }

}
