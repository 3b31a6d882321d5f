/*
 * Connects one session's service messages to the ServiceAdapter machinery. Inbound messages are
 * routed by mode: requests go to the base class handleRequest together with the session, responses
 * complete the waiting conversation with the rest of the body stream, and errors discard that
 * conversation with a CommandErrorException. Outgoing service messages are passed unchanged to the
 * Sender supplied by the base class.
 */
package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.CommandError;
import com.dortaria.diffusion.command.CommandErrorException;
import com.dortaria.diffusion.command.CommandHeader;
import com.dortaria.diffusion.command.serialisers.SerialiserVersionLookup;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;
import com.dortaria.diffusion.v4.services.V4ServiceContext;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * An adapter layer for v4 services.
 * <p>
 * This 'adapter' sits on the edge of pre-v5 features and v5 features. It handles the sending
 * and receiving of messages to enable v5 features to cooperate with pre-v5 features.
 * </p>
 *
 */
@Immutable
final class V4ServiceAdapter extends ServiceAdapter<InternalSession, InternalSession> {
    private static final Logger LOG = I18nLogger.getLogger(V4ServiceAdapter.class);

    private final InternalSession session;

    V4ServiceAdapter(
            SerialiserVersionLookup serialiserLookup,
            SerialisationContext serialisers,
            InternalSession session,
            V4ServiceContext<InternalSession> serviceContext) {

        super(serialiserLookup, serialisers, serviceContext);
        this.session = session;
    }

    /**
     * The header and the mode-specific handler read the same stream, so each handler sees only the
     * body that follows the header. An IOException from a handler is rethrown as
     * ParseMessageException with the header attached.
     */
    public void handleServiceMessage(ServiceMessage message) throws ParseMessageException {
        final InputStream messageStream = message.getBody().newInputStream();
        CommandHeader commandHeader = message.parseCommandHeader(messageStream);

        LOG.trace("{} : Handling message with header {}", this, commandHeader); //$NON-NLS-1$

        try {
            switch (message.getMode()) {
                case REQUEST:
                    handleRequest(session, commandHeader, messageStream);
                    break;
                case RESPONSE:
                    handleResponse(commandHeader, messageStream);
                    break;
                case ERROR:
                    handleError(commandHeader, messageStream);
                    break;
                default:
                    // An unknown mode raises an AssertionError, not a ParseMessageException, so
                    // callers that only catch parse errors will not catch it.
                    throw new AssertionError("Invalid service message: " + message.getMode());
            }
        }
        catch (IOException e) {
            throw new ParseMessageException(
                    "Received a malformed service message from peer: " + commandHeader, e); //$NON-NLS-1$
        }
    }

    /**
     * The stream, already past the header, is handed to the conversation that owns the header's
     * conversation id.
     */
    private void handleResponse(CommandHeader commandHeader, InputStream messageStream) {
        final ConversationId cid = commandHeader.getConversationID();
        session.getConversations().respond(cid, messageStream);
    }

    /**
     * Parses the error body, logs it under an i18n message key together with the session id, and
     * fails the matching conversation with an exception that includes the session's string form.
     */
    private void handleError(CommandHeader commandHeader, InputStream messageStream) throws IOException {
        final CommandError commandError = parseError(messageStream);

        if (LOG.isWarnEnabled()) {
            LOG.warn("COMMAND_ERROR_RECEIVED_BY_CLIENT", session.getSessionId(), commandError.getDescription()); //$NON-NLS-1$
        }

        session.getConversations().discard(
            commandHeader.getConversationID(),
            new CommandErrorException(commandError, session.toString()));
    }

    @Override
    protected void sendMessage(Sender r, ServiceMessage message, CommandHeader commandHeader) {
        r.send(message);
    }

}
