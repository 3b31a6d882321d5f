package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.command.CommandError;
import com.dortaria.diffusion.command.CommandHeader;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.PeerSession;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.utils.io.IOUtils;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;
import com.dortaria.diffusion.v4.services.V4CommandServiceListener;
import com.dortaria.diffusion.v4.services.V4ServiceContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ServiceAdapter} for V4 clients on the server.
 *
 * <p>Here we receive requests sent by the client to local services, which can
 * then respond with either responses or errors.
 */
public class V4ServiceAdapter implements ServiceAdapter<ClientSession> {

  /**
   * Logger.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(V4ServiceAdapter.class);

  /**
   * Client listener for each service.
   */
  private final ConcurrentMap<Integer, Listener> serviceListeners =
      new ConcurrentHashMap<>();

  /**
   * Serialiser for headers.
   */
  private final Serialiser<CommandHeader> headerSerialiser;
  /**
   * Serialiser for server command errors.
   */
  private final Serialiser<CommandError> errorSerialiser;
  /**
   * Context to resolve serialisers.
   */
  private final SerialisationContext serialisers;
  /**
   * Factory for topic messages with payload.
   */
  private final MessageFactory messages;
  /**
   * The context used for any services.
   *
   * <p>This context encapsulates the details of how to send messages.
   */
  private final V4ServiceContext<ClientSession> serviceContext;

  /**
   * Constructor.
   *
   * @param serviceContext
   * @param serialisers
   * @param messages
   */
  public V4ServiceAdapter(
      V4ServiceContext<ClientSession> serviceContext,
      SerialisationContext serialisers,
      MessageFactory messages) {

    this.serviceContext = serviceContext;
    this.serialisers = serialisers;
    this.messages = messages;
    // The header and error serialisers are resolved once, when the adapter is constructed, rather
    // than for each message.
    this.headerSerialiser =
        serialisers.serialiserFor(CommandHeader.class);
    this.errorSerialiser =
        serialisers.serialiserFor(CommandError.class);
  }

  @Override
  public boolean handleTopicMessage(
      MessageSource source, TopicMessage message) throws APIException {
    // The header and the body are read from this one stream, so each handler reads the body
    // starting where the header ended.
    InputStream input = message.getInputStream();
    try {
      // All messages have header
      CommandHeader header = headerSerialiser.read(input);
      // Check mode of message
      switch (header.getMode()) {
        case REQUEST:
          // If it's a request, pass it to the service listener
          handleRequest(source, header, input);
          break;
        case RESPONSE:
          // If it's a response, respond to conversation
          handleResponse(source, header, input);
          break;
        case ERROR:
          handleError(source, header, input);
          break;
        // An unknown mode raises AssertionError, an Error, so it is not wrapped in APIException
        // like I/O failures are.
        default:
          throw new AssertionError(
              "Invalid Command Header: " + header.getMode());
      }
      // Returns true for every mode that was handled, including requests for unknown services that
      // were answered with an error.
      return true;
    } catch (IOException e) {
      throw new APIException("Unable to read InputStream", e);
    }
  }

  /**
   * Handle a request.
   *
   * @param source
   * @param header
   * @param input to read request
   */
  private void handleRequest(
      MessageSource source, CommandHeader header, InputStream input) {
    // The service ID is matched against services added through addService. An unknown ID sends an
    // error back to the sender instead of throwing.
    int id = header.getServiceID();
    Listener serviceListener = serviceListeners.get(id);
    if (serviceListener == null) {
      LOG.warn("'{}' : Service {} has no handlers for messages from {}",
          this,
          id,
          source);
      // The error header is derived from the request's header.
      sendError(
          serviceContext.getRecipient(source),
          header.createErrorHeader(),
          CommandError.create(
              I18nUtils.getText("COMMAND_ERROR_UNKNOWN_SERVER_SERVICE"),
              id));
    } else {
      serviceListener.onMessage(source, header, input);
    }
  }

  /**
   * Handle a response.
   *
   * @param source
   * @param header
   * @param input to read response
   */
  private void handleResponse(
      MessageSource source, CommandHeader header, InputStream input) {
    ConversationId convo = header.getConversationID();
    // The source must resolve to a ClientSession through the service context. The response goes to
    // that client's current conversation set, which is the shared discarded set when the peer
    // session is disconnected.
    ConversationSet set = getConversationSet(source);
    set.respond(convo, input);
  }

  /**
   * Handle an error.
   *
   * @param source
   * @param header
   * @param input to read response
   * @throws IOException if an I/O error occurs
   */
  private void handleError(
      MessageSource source, CommandHeader header, InputStream input)
          throws IOException {
    // The error body is consumed and logged, then the conversation is discarded rather than
    // answered.
    CommandError error = this.errorSerialiser.read(input);
    if (LOG.isErrorEnabled()) {
      LOG.error(
          "{}: Error from {} : {}",
          this,
          source,
          error);
    }
    ConversationId convo = header.getConversationID();
    ConversationSet set = getConversationSet(source);
    set.discard(convo);
  }

  @Override
  public <C> void sendTopicMessage(
      Recipient recipient,
      CommandHeader header,
      Serialiser<? super C> commandSerialiser,
      C command) {

    // The header is written before the body, matching the order in which handleTopicMessage reads
    // them.
    TopicMessage tm = messages.create();
    OutputStream stream = tm.getOutputStream();
    try {
      // Write header
      headerSerialiser.write(stream, header);
      // Write body
      commandSerialiser.write(stream, command);
    } catch (IOException e) {
      // A serialisation failure surfaces as IllegalArgumentException, and because the exception
      // skips the send, nothing is sent.
      throw new IllegalArgumentException(
          "Failed to serialise command", e);
    } finally {
      // The stream is closed whether or not writing succeeded.
      IOUtils.closeQuietly(stream);
    }
    recipient.send(tm);
  }

  @Override
  public void sendError(
      Recipient recipient,
      CommandHeader header,
      CommandError error) {

    TopicMessage tm = messages.create();
    OutputStream stream = tm.getOutputStream();
    LOG.debug("{} : Sending error {} to {}", this, error, recipient);
    try {
      // Write header
      headerSerialiser.write(stream, header);
      // Write body
      errorSerialiser.write(stream, error);
    } catch (IOException e) {
      // As with commands, a failed error serialisation throws before anything is sent.
      throw new IllegalArgumentException(
          "Failed to serialise error", e);
    } finally {
      IOUtils.closeQuietly(stream);
    }
    recipient.send(tm);
  }

  @Override
  public <C, R> boolean addService(
      ServiceDefinition<C, R> definition,
      CommandService<C, R, ClientSession> service) {

    Listener currentListener =
        serviceListeners.putIfAbsent(
            definition.getID(),
            new V4CommandServiceListener<>(
                service,
                definition.commandSerialiser(serialisers),
                definition.responseSerialiser(serialisers),
                this,
                serviceContext));
    // putIfAbsent keeps the first service for an ID. A later registration returns false and its
    // freshly built listener is dropped.
    return currentListener == null;
  }

  /**
   * Obtain the {@link ConversationSet} for the specified source.
   *
   * @param source
   * @return {@link ConversationSet} for source
   */
  private ConversationSet getConversationSet(MessageSource source) {
    ClientSession client =
        serviceContext.getSession(source);
    PeerSession session = client.getPeerSession();
    return session.getConversations();
  }

}
