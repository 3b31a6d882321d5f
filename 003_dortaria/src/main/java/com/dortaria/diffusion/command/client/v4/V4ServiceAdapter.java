/*
 * Routes command traffic carried inside topic messages. handleTopicMessage reads a CommandHeader
 * from the front of each message and dispatches on its mode: requests go to the listener
 * registered for the header's service ID, responses go to the conversation set, and errors go to
 * the session's error handler. Outgoing commands and errors are built the same way: a header is
 * written, then a serialised body, into a new message from the factory, and the message is handed
 * to a Recipient. Services are registered at most once per ID in a concurrent map, and a request
 * for an unregistered ID gets an error reply to its sender.
 */
package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.command.CommandError;
import com.dortaria.diffusion.command.CommandHeader;
import com.dortaria.diffusion.command.receiver.CommandService;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link ServiceAdapter} that operates over topic messages.
 */
public class V4ServiceAdapter implements ServiceAdapter<InternalSession> {
    private final static Logger LOG = LoggerFactory.getLogger(V4ServiceAdapter.class);
    /**
     * Service listeners, keyed by service ID.
     */
    private final ConcurrentHashMap<Integer, Listener> serviceListeners =
        new ConcurrentHashMap<Integer, Listener>();

    /** The conversations set. */
    private final ConversationSet conversations;

    /** Serialiser for command headers. */
    private final Serialiser<CommandHeader> headerSerialiser;

    /**
     * Reads error bodies in handleError and writes them in sendError, so both ends use one
     * encoding for CommandError.
     */
    private final Serialiser<CommandError> errorSerialiser;
    /**
     * Supplies every outgoing topic message, both commands and errors.
     */
    private final MessageFactory factory;
    private final SerialisationContext serialisers;
    /**
     * Resolves a MessageSource to the Recipient used for error replies and to the InternalSession
     * whose error handler is notified.
     */
    private final V4ServiceContext<InternalSession> serviceContext;

    /**
     * Constructor.
     *
     * @param serialisers
     *            - the serialisation context
     * @param conversations
     *            - the conversations set
     * @param factory
     *            - client topic message factory
     * @param serviceContext
     *            - the service context
     */
    public V4ServiceAdapter(
        SerialisationContext serialisers,
        ConversationSet conversations,
        MessageFactory factory,
        V4ServiceContext<InternalSession> serviceContext) {
        this.serialisers = serialisers;
        this.factory = factory;
        this.serviceContext = serviceContext;
        this.conversations = conversations;
        // Both serialisers are looked up once here, and every message handled or sent afterwards
        // reuses them.
        this.headerSerialiser = serialisers.serialiserFor(CommandHeader.class);
        this.errorSerialiser = serialisers.serialiserFor(CommandError.class);
    }

    @Override
    public boolean handleTopicMessage(MessageSource source, TopicMessage message) throws APIException {
        // The single stream is read for the header first and then passed on, so each handler sees
        // the stream positioned at the start of the body.
        final InputStream input = message.getInputStream();
        try {
            final CommandHeader header = headerSerialiser.read(input);
            LOG.trace("{} : Handling message from {} with header {}",
                this,
                source,
                header);
            // Check the header
            switch (header.getMode()) {
            case REQUEST:
                handleRequest(source, header, input);
                break;
            case RESPONSE:
                handleResponse(header, input);
                break;
            case ERROR:
                handleError(source, header, input);
                break;
            // Any mode other than the three handled ones is treated as impossible and fails with
            // an AssertionError rather than being skipped.
            default:
                throw new AssertionError("Invalid Command Header: "
                    + header.getMode());
            }
            // Handled
            return true;
        } catch (IOException e) {
            // Only failures in code that reads here surface as APIException, namely reading the
            // header or reading an error body; the request and response paths hand the stream on
            // without reading it in this method.
            throw new APIException("Unable to read InputStream", e);
        }
    }

    private void handleRequest(
        MessageSource source,
        CommandHeader header,
        InputStream input) {
        // Request
        final int id = header.getServiceID();
        // A null result means no addService call has registered this service ID.
        final ServiceAdapter.Listener serviceListener = serviceListeners.get(id);
        if (serviceListener == null) {
            // The reply goes to the recipient resolved from the message's source, under an error
            // header built from the request header, and carries the unknown service ID in the
            // error.
            sendError(
                serviceContext.getRecipient(source),
                header.createErrorHeader(),
                CommandError.create(
                    I18nUtils.getText("COMMAND_ERROR_UNKNOWN_CLIENT_SERVICE"),
                    id));
        } else {
            serviceListener.onMessage(
                source,
                header,
                input);
        }
    }

    private void handleResponse(CommandHeader header, InputStream input) {

        final ConversationId convo = header.getConversationID();

        // The unread body stream is handed to the conversation named in the header, which is
        // responsible for decoding it.
        conversations.respond(convo, input);
    }

    private void handleError(
        MessageSource source,
        CommandHeader header,
        InputStream input)
        throws IOException {
        // Error
        final CommandError commandError = errorSerialiser.read(input);
        final InternalSession session = serviceContext.getSession(source);
        // The conversation is removed first, and then only the error's message text reaches the
        // session's error handler.
        conversations.discard(header.getConversationID());
        session.getErrorHandler().notifyError(
            new SessionErrorImpl(commandError.getMessage()));
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public <C> void sendTopicMessage(
        Recipient recipient,
        CommandHeader header,
        Serialiser<? super C> commandSerialiser,
        C command) {
        // The header is written before the command, matching the order in which handleTopicMessage
        // reads a message. If serialisation fails, IllegalArgumentException is thrown and nothing
        // is sent. The stream is closed on every path before send.
        TopicMessage tm = factory.create();
        final OutputStream stream = tm.getOutputStream();
        try {
            headerSerialiser.write(stream, header);
            commandSerialiser.write(stream, command);
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to serialise request", e);
        } finally {
            IOUtils.closeQuietly(stream);
        }
        recipient.send(tm);
    }

    /**
     * Sends an error back to a recipient.
     *
     * @param recipient
     *            - the recipient
     * @param header
     *            - the header
     * @param error
     *            - the error
     * @throws AssertionError
     *             if the header is not an error header
     */
    @Override
    public void sendError(
        Recipient recipient,
        CommandHeader header,
        CommandError error) {
        // This rejects any header not in ERROR mode, so the receiving adapter always routes the
        // message to handleError.
        if (header.getMode() != CommandHeader.Mode.ERROR) {
            throw new AssertionError("Invalid Header Mode: " + header.getMode());
        }
        LOG.debug("{} : Sending error {} to {}",
            this,
            error,
            recipient);
        TopicMessage tm = factory.create();
        final OutputStream stream = tm.getOutputStream();
        try {
            headerSerialiser.write(stream, header);
            errorSerialiser.write(stream, error);
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to serialise error", e);
        } finally {
            IOUtils.closeQuietly(stream);
        }
        recipient.send(tm);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public <C, R> boolean addService(
        ServiceDefinition<C, R> definition,
        CommandService<C, R, InternalSession> service) {

        // putIfAbsent makes the first registration win. A second addService for the same ID keeps
        // the existing listener and returns false. The new listener is constructed even when it is
        // then discarded.
        final Listener currentListener = serviceListeners.putIfAbsent(
            definition.getID(),
            new V4CommandServiceListener<>(
                service,
                definition.commandSerialiser(serialisers),
                definition.responseSerialiser(serialisers),
                this,
                serviceContext));

        return currentListener == null;
    }

}
