/*
 * Receives messages the server sends to this session and hands each one to a replaceable listener.
 * The listener's answer decides how the server's callback is answered. Until setListener is
 * called, a default listener logs the message at info level and reports it as unhandled, so the
 * server receives a COMMUNICATION_FAILURE error. The listener field is volatile, so a listener
 * installed on one thread is seen by onRequest running on another.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.internal.routing.MessageRouting;
import com.dortaria.diffusion.client.internal.routing.ReceiveContextImpl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.types.ReceiveContext;
import com.dortaria.diffusion.command.CommandError;
import com.dortaria.diffusion.command.commands.send.SendRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Handle messages received from the server.
 *
 */
@ThreadSafe
public final class MessageService implements
        CommandService<SendRequest, Void, InternalSession>,
        MessageRouting {

    private static final Logger LOG = I18nLogger.getLogger(MessageService.class);

    /**
     * The listener for messages.
     */
    private volatile Listener listener = new Listener() {

        /**
         * @see com.dortaria.diffusion.client.internal.routing.MessageRouting.Listener#onMessageReceived(com.dortaria.diffusion.client.internal.session.InternalSession,
         * java.lang.String, com.dortaria.diffusion.client.content.Content,
         * com.dortaria.diffusion.client.types.ReceiveContext)
         */
        @Override
        public boolean onMessageReceived(
                final InternalSession session,
                final String path,
                final Content content,
                final ReceiveContext context) {
            // The guard skips the logging call when info level is off; the message is rejected
            // either way.
            if (LOG.isInfoEnabled()) {
                LOG.info("MESSAGING_SESSION_NOT_USING_FEATURE", session.getSessionId(), path);
            }
            // Returning false makes onRequest fail the server's callback, because no stream is
            // registered to take the message.
            return false;
        }
    };

    /**
     * @see com.dortaria.diffusion.client.internal.routing.MessageRouting#setListener(com.dortaria.diffusion.client.internal.routing.MessageRouting.Listener)
     */
    @Override
    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    /**
     * Handle a message request from the server.
     */
    @Override
    public void onRequest(
            final InternalSession session,
            final SendRequest message,
            final ServiceCallback<Void> callback) {

        final String path = message.getTopicPath();

        // The volatile field is read once per request. A true result acknowledges the server with
        // a null response. A false result sends a failure naming the session and the path. The
        // headers from the send options reach the listener through the receive context.
        if (listener.onMessageReceived(session, path, message.getContent(),
                new ReceiveContextImpl(message.getSendOptions().getHeaderList()))) {
            callback.respond(null);
        } else {
            callback.fail(CommandError.create(
                    CommandError.ErrorType.COMMUNICATION_FAILURE,
                    "Session " + session.getSessionId() + " has no registered streams for message sent to path '"
                            + message.getTopicPath() + "'"));
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
