/*
 * Receives service command messages from a ServiceAdapter, decodes each payload with the command
 * serialiser and hands it to the CommandService together with a callback. The callback keeps the
 * recipient and the request header of that message, so a later respond or fail sends a response or
 * an error back through the same adapter to that recipient. Both the session passed to the service
 * and the recipient are resolved from the message source through the V4ServiceContext.
 */
package com.dortaria.diffusion.v4.services;

import com.dortaria.diffusion.api.message.MessageSource;
import com.dortaria.diffusion.command.CommandError;
import com.dortaria.diffusion.command.CommandHeader;
import com.dortaria.diffusion.command.receiver.AbstractServiceCallback;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The listener for service commands.
 *
 * @param <C> the type of the commands
 * @param <R> the type of the response
 * @param <S> the type of the sessions
 */
public class V4CommandServiceListener<C,R,S> implements ServiceAdapter.Listener {
    private static final Logger LOG = LoggerFactory.getLogger(V4CommandServiceListener.class);
    private final CommandService<C, R, S> service;
    private final ServiceAdapter<S> adapter;
    private final V4ServiceContext<S> serviceContext;
    private final Serialiser<C> commandSerialiser;
    private final Serialiser<R> responseSerialiser;

    public V4CommandServiceListener(
            CommandService<C, R, S> service,
            Serialiser<C> commandSerialiser,
            Serialiser<R> responseSerialiser,
            ServiceAdapter<S> adapter,
            V4ServiceContext<S> serviceContext) {
        super();
        this.service = service;
        this.adapter = adapter;
        this.commandSerialiser = commandSerialiser;
        this.responseSerialiser = responseSerialiser;
        this.serviceContext = serviceContext;
    }

    @Override
    public void onMessage(MessageSource source, CommandHeader reqHeader, InputStream input) {
        try {
            // Decoding happens before the callback is built, so a malformed payload is only
            // logged; the service never sees the request and nothing is sent back to the source.
            C message = commandSerialiser.read(input);
            com.dortaria.diffusion.command.receiver.CommandService.ServiceCallback<R> callback = new V4ServiceCallback(serviceContext.getRecipient(source), reqHeader);
            service.onRequest(serviceContext.getSession(source), message, callback);
        } catch (IOException e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("'{}' : Received a malformed service request from the server", this, e);
            }
        }
    }

    /**
     * Bound to a single request: the recipient and request header captured at construction are
     * what let the reply go back to the sender of that command.
     */
    private final class V4ServiceCallback extends AbstractServiceCallback<R> {
        private final com.dortaria.diffusion.v4.adapters.ServiceAdapter.Recipient recipient;
        private final CommandHeader requestHeader;

        V4ServiceCallback(com.dortaria.diffusion.v4.adapters.ServiceAdapter.Recipient recipient, CommandHeader  requestHeader) {
            this.recipient = recipient;
            this.requestHeader = requestHeader;
        }


        @Override
        public void onRespond(R response) {
            // The header is derived from the stored request header, then the response is written
            // with responseSerialiser and sent to the captured recipient.
            final CommandHeader header = this.requestHeader.createResponseHeader();
            adapter.sendTopicMessage(recipient, header, responseSerialiser, response);
        }

        @Override
        public void onFail(CommandError error) {
            // A failure is reported with an error header derived from the same request header,
            // with the CommandError as the payload.
            final CommandHeader header = this.requestHeader.createErrorHeader();
            adapter.sendError(this.recipient, header, error);
        }
    }
}
